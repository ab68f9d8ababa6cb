/*
 * Opens ParticipantsActivity for the activity's current event and passes the event id and
 * ticketsSold count as extras.
 */
package com.jalmebex.sympla;

import android.content.Intent;
import android.view.View;

class EventInfoParticipantsClickListener implements View.OnClickListener {

    final EventInfoActivity activity;

    EventInfoParticipantsClickListener(EventInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The button is made non-clickable before the launch, so further taps are ignored for as
        // long as it stays that way.
        activity.showParticipantsButton.setClickable(false);
        Intent i =
                new Intent(
                        activity.context, ParticipantsActivity.class);
        i.putExtra("eventId", activity.eventId);
        i.putExtra("ticketsSold", activity.ticketsSold);
        activity.context.startActivity(i);
    }

}
