package com.jalmebex.sympla.adapter;

import android.view.View;
import android.widget.LinearLayout;

import br.com.jalmebex.sympla.R;

/**
 * Starts removal of the check-in for its row; bindView retargets participantId when views are
 * recycled.
 */
class RemoveClickListener implements View.OnClickListener {

    long participantId;
    final ParticipantsAdapter adapter;

    RemoveClickListener(final ParticipantsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(final View v) {
        /*
        v is the remove button; its parent is the list item's layout.
         */
        final LinearLayout layout = (LinearLayout) v.getParent();

        //Hide the remove button and check icon so they don't overlap the progress bar.
        layout.findViewById(R.id.btnRemove).setVisibility(View.GONE);
        layout.findViewById(R.id.imgCheck).setVisibility(View.GONE);
        // Index 0 places the spinner first in the row, where it stays until RemoveTask removes it.
        layout.addView(adapter.createProgressView(v.getContext(), R.color.lightRedSimilarToGoogle300), 0);

        /*
        Send the layout, which is the top level parent of the list item to the async remove task.
         */
        new RemoveTask(this).execute(layout);
    }
}
