package com.jalmebex.sympla;

import android.content.DialogInterface;
import android.database.Cursor;

import com.jalmebex.sympla.adapter.ParticipantsAdapter;
import com.jalmebex.sympla.data.DatabaseManager;

import java.util.HashSet;

class FilterApplyClickListener implements android.content.DialogInterface.OnClickListener {

    final ParticipantsActivity activity;

    FilterApplyClickListener(ParticipantsActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        synchronized (activity.filterLock) {
            activity.filters = new HashSet<String>(activity.tempFilters);
            Cursor c;
            if (activity.searchField.isShown()) {
                c =
                        DatabaseManager.queryTickets(activity.eventId, activity.searchField.getText()
                                .toString(), activity.filters);
            } else {
                c = DatabaseManager.queryByFilters(activity.eventId, activity.filters);
            }
            ParticipantsAdapter a =
                    new ParticipantsAdapter(activity.context, c, activity.eventId, activity.filters,
                            activity.filterLock, activity.syncManager);
            activity.participantsList.setAdapter(a);
            activity.updateFilterCount(activity.filters.size());
            DatabaseManager.setFilters(activity.eventId, activity.filters);
        }
    }
}
