/*
 * Marks the tapped participant row as selected in the list's adapter and then redraws the list.
 */
package com.jalmebex.sympla;

import android.view.View;
import android.widget.AdapterView;

import com.jalmebex.sympla.adapter.ParticipantsAdapter;

class ParticipantItemClickListener implements AdapterView.OnItemClickListener {

    final ParticipantsActivity activity;

    ParticipantItemClickListener(ParticipantsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        ParticipantsAdapter a = (ParticipantsAdapter)activity.participantsList.getAdapter();
        // Relies on the list's adapter being a ParticipantsAdapter, and narrows the row id from
        // long to int.
        a.setSelectedId((int)id);

        // Refresh the list to show the change.
        a.notifyDataSetChanged();
    }
}
