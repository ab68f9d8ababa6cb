package com.jalmebex.sympla.adapter;

import android.os.AsyncTask;
import android.view.ViewGroup;

import com.jalmebex.sympla.api.SymplaApi;

/**
 * Runs the check-in off the main thread, then removes the spinner and reloads the list.
 */
class CheckInTask extends AsyncTask<ViewGroup, Void, ViewGroup> {

    final CheckInClickListener listener;
    // Taken at the tap: bindView retargets the listener when the row view is recycled.
    final long participantId;
    final String ticketNumber;

    CheckInTask(CheckInClickListener listener) {
        this.listener = listener;
        this.participantId = listener.participantId;
        this.ticketNumber = listener.ticketNumber;
    }

    protected ViewGroup performCheckIn(ViewGroup... list) {
        // A new array of four null elements.
        final String[] info = new String[4];
        SymplaApi.checkInTicket(listener.adapter.eventId, ticketNumber, info, null, list[0].getContext(), listener.adapter.callback);
        // The layout passes through unchanged so that onPostExecute can remove its spinner.
        return list[0];
    }

    /**
     * Runs on the main thread. Another row may have been selected during the call, so only this
     * row's selection is cleared.
     */
    protected void onCheckInFinished(final ViewGroup layout) {
        /*
        Remove the progress bar.
         */
        layout.removeView(layout.findViewWithTag("progressBar"));

        /*
        It's safe to clear up the selected participant ID when it is ourself.
         */
        if (participantId == listener.adapter.selectedId) {
            this.listener.adapter.selectedId = -1;
        }

        this.listener.adapter.updateAdapter();
    }

    @Override
    protected ViewGroup doInBackground(ViewGroup... params) {
        return performCheckIn(params);
    }

    @Override
    protected void onPostExecute(ViewGroup layout) {
        onCheckInFinished(layout);
    }
}
