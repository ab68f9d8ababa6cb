/*
 * Clears the participant list's selection when the cancel button is tapped.
 */
package com.jalmebex.sympla.adapter;

import android.view.View;

/**
 * This listener clears the selection.
 */
class ClearSelectionListener implements View.OnClickListener {

    final ParticipantsAdapter adapter;

    ClearSelectionListener(final ParticipantsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(final View v) {
        this.adapter.selectedId = -1;
        // Resetting selectedId alone changes nothing on screen; this makes bindView run again so
        // the row drops its action buttons.
        adapter.notifyDataSetChanged();
    }
}
