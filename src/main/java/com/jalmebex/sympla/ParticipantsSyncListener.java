package com.jalmebex.sympla;

import com.jalmebex.sympla.api.ParticipantsCallback;
import com.jalmebex.sympla.api.ParticipantsDownloadResult;
import com.jalmebex.sympla.data.DatabaseManager;
import com.jalmebex.sympla.logging.Logger;

import java.util.HashSet;
import java.util.Set;

class ParticipantsSyncListener implements ParticipantsCallback {

    final ParticipantsActivity activity;

    ParticipantsSyncListener(ParticipantsActivity activity) {
        this.activity = activity;
    }

    /**
     * Actions that must occur when the result download has finished.
     */
    @Override
    public void onResult(ParticipantsDownloadResult result) {
        if (!result.hasParticipantsAffected()) {
            Logger.logMessage("ParticipantsActivity$OnSyncListener.onSync(). Did not obtain any new participants. Exiting early.");
        }
        // All ticket names currently stored for the event.
        Set<String> affectedTicketNameSet = DatabaseManager
                .getTicketNameSet(activity.eventId);
        synchronized (activity.lock) {
            // first remove all elements from the "update" set that
            // we already know about.
            affectedTicketNameSet.removeAll(activity.allFilters);
            // get any new ticket names found during the most recent database update
            // and update the filters set appropriately.
            if (affectedTicketNameSet.size() > 0) {
                activity.selectedFilters.addAll(affectedTicketNameSet);
                activity.allFilters.addAll(affectedTicketNameSet);
                activity.savedFilters = new HashSet<String>(activity.selectedFilters);
                activity.filterCount = activity.selectedFilters.size();
                DatabaseManager.setFilters(activity.eventId, activity.selectedFilters);
                Logger.logMessage("UpdateTask.doInBackground(). New filters = "
                        + affectedTicketNameSet);
            }
        }
    }
}
