/*
 * Opens the event info screen for a tapped row of the events list. The adapter's row id is passed
 * as a long under the "eventId" extra, so the row ids must be event ids.
 */
package com.jalmebex.sympla;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

public class EventItemClickListener implements AdapterView.OnItemClickListener {

    final EventsActivity activity;

    public EventItemClickListener(EventsActivity eventsActivity) {
        this.activity = eventsActivity;
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        Intent intent = new Intent(activity.context, EventInfoActivity.class);
        intent.putExtra("eventId", id);
        activity.context.startActivity(intent);
    }
}
