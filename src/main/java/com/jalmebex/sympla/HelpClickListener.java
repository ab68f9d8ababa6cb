/*
 * Opens the help screen when its view is clicked, starting it from the events activity's context
 * with no extras.
 */
package com.jalmebex.sympla;

import android.content.Intent;
import android.view.View;

class HelpClickListener implements View.OnClickListener {
    final EventsActivity activity;
    HelpClickListener(EventsActivity eventsActivity) {
        activity = eventsActivity;
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent(activity.context, HelpActivity.class);
        activity.context.startActivity(i);
    }
}
