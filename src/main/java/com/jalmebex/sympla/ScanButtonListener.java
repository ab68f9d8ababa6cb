/*
 * Opens the camera capture screen when the scan button is tapped, passing the owning activity's
 * event ID and its selected filters as intent extras.
 */
package com.jalmebex.sympla;

import android.content.Intent;
import android.view.View;

import com.google.zxing.CameraCaptureActivity;

import java.io.Serializable;

class ScanButtonListener implements View.OnClickListener {

    final ParticipantsActivity activity;

    ScanButtonListener(ParticipantsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity.context, CameraCaptureActivity.class);

        // add the event ID and any selected filter to the intent
        intent.putExtra("eventId", activity.eventId);
        // The cast picks the Serializable overload of putExtra; if selectedFilters is not
        // Serializable at runtime, the cast throws ClassCastException.
        intent.putExtra("filters", (Serializable) activity.selectedFilters);

        activity.startActivity(intent);
    }
}
