/*
 * Applies the pending filter choices from the filter dialog: it copies them into the active set,
 * requeries participants and swaps in a new list adapter.
 */
package com.jalmebex.sympla;

import android.content.DialogInterface;
import android.database.Cursor;

import com.jalmebex.sympla.adapter.ParticipantsAdapter;
import com.jalmebex.sympla.data.DatabaseManager;

import java.util.HashSet;

class FilterApplyClickListener implements DialogInterface.OnClickListener {

    final ParticipantsActivity activity;

    FilterApplyClickListener(ParticipantsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Runs under the activity's lock, which the checkbox adapter and its listener also take
        // when they read or change savedFilters.
        synchronized (activity.lock) {
            // A fresh copy keeps later checkbox edits to savedFilters from changing the applied
            // set.
            activity.selectedFilters = new HashSet<String>(activity.savedFilters);
            Cursor c;
            // When the search box is visible, its current text narrows the query along with the
            // filters.
            if (activity.searchInput.isShown()) {
                c =
                        DatabaseManager.searchParticipants(activity.eventId, activity.searchInput.getText()
                                .toString(), activity.selectedFilters);
            } else {
                c = DatabaseManager.queryByFilters(activity.eventId, activity.selectedFilters);
            }
            ParticipantsAdapter a =
                    new ParticipantsAdapter(activity.context, c, activity.eventId, activity.selectedFilters,
                            activity.lock, activity.adapterCallback);
            activity.participantsList.setAdapter(a);
            activity.updateFilteredView(activity.selectedFilters.size());
            DatabaseManager.setFilters(activity.eventId, activity.selectedFilters);
        }
    }
}
