package com.jalmebex.sympla;

import android.content.DialogInterface;

import java.util.HashSet;

class FilterResetClickListener implements DialogInterface.OnClickListener {

    final ParticipantsActivity activity;

    FilterResetClickListener(ParticipantsActivity activity) {
        this.activity = activity;
    }
    
    /**
     * Resets the filter panel contents to the
     * state it was in before the user modified the
     * filters.
     * 
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        synchronized (activity.lock) {
            activity.savedFilters = new HashSet<String>(activity.selectedFilters);
        }
    }
}
