package com.jalmebex.sympla.adapter;

import android.view.View;
import android.widget.LinearLayout;

import br.com.jalmebex.sympla.R;

/**
 * bindView retargets participantId and ticketNumber to whichever participant is bound to this
 * listener's row.
 */
class CheckInClickListener implements View.OnClickListener {

    long participantId;
    String ticketNumber;
    final ParticipantsAdapter adapter;

    CheckInClickListener(ParticipantsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(final View v) {
        // The button's direct parent must be a LinearLayout that also holds the check icon, or the
        // cast fails.
        final LinearLayout layout = (LinearLayout) v.getParent();

        //Hide the check-in button and check icon so they don't overlap the progress bar.
        layout.findViewById(R.id.btnCheckIn).setVisibility(View.GONE);
        layout.findViewById(R.id.imgCheck).setVisibility(View.GONE);

        /*
        Add the progress bar view at the start of the list item's layout, using the context of the clicked view.
         */
        layout.addView(adapter.createProgressView(v.getContext(), R.color.tealGoogle300), 0);

        /*
        Send the layout, which is the top level parent of the list item to the async check-in task.
         */
        new CheckInTask(this).execute(layout);
    }
}
