/*
 * Refreshes one event's details screen. onPreExecute caches the layouts and counts the event's
 * stored participants. doInBackground syncs participants, only if some are stored, and then
 * downloads the event info. showResult fills the activity from eventInfo and chooses the info view
 * or the error view. participantsCount is set before the background work starts; eventInfo is
 * written in the background and read in showResult. Elapsed time is published twice, and any value
 * over 850 ms calls activity.prepareUpdate. Any background exception is reported as
 * FILL_INFO_NO_CONNECTION.
 */
package com.jalmebex.sympla;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.LinearLayout;

import br.com.jalmebex.sympla.R;

import com.jalmebex.sympla.api.ParticipantsDownloadResult;
import com.jalmebex.sympla.model.EventInfo;
import com.jalmebex.sympla.data.DatabaseManager;
import com.jalmebex.sympla.logging.Logger;

import java.util.Set;

public class UpdateEventInfoTask extends AsyncTask<Void, Long, Integer> {
    final EventInfoActivity activity;

    /**
     * Null until a load succeeds. It stays null if the background work throws before loading, and
     * showResult then shows the error view.
     */
    private EventInfo eventInfo;
    /**
     * Set in onPreExecute. If counting throws, it stays 0, which the task treats as no
     * participants.
     */
    private int participantsCount;

    public UpdateEventInfoTask(EventInfoActivity eventInfoActivity) {
        this.activity = eventInfoActivity;
    }

    /**
     * With no participants stored it reads the plain event info; otherwise it reads the per-user
     * variant. It is called only on the no-connection paths, as the cached fallback.
     */
    private void loadEventInfo() {
        if (hasNoParticipants()) {
            eventInfo = DatabaseManager.getEventInfoById(activity.eventId);
        }
        else {
            eventInfo = DatabaseManager.getEventInfoByIdAndUser(activity.eventId);
        }
    }

    /**
     * The threshold is strictly greater than 850 ms: 851 triggers prepareUpdate, 850 does not. It is
     * called once per publishProgress, so it can fire twice in one run.
     */
    private void reportSlowSync(long syncDuration) {
        if (syncDuration > 850L) {
            activity.prepareUpdate();
        }
    }

    private void addNewestFiltersToDb(Set<String> newestFilters) {
        Logger.logMessage("addNewestFiltersToDb() will now update the DB with the newest filters: " + newestFilters);
        // The new ticket names are added to the filters of the loaded eventInfo, and that union is
        // saved for the event, so existing filters are kept.
        Set<String> allFilters = eventInfo.getFilters();
        allFilters.addAll(newestFilters);

        DatabaseManager.setFilters(activity.eventId, allFilters);
    }

    private boolean hasNoParticipants() {
        return participantsCount == 0;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            long beforeSync = System.currentTimeMillis();
            // gets the ticket names that were downloaded in the last participants sync into the DB.
            // We use it below check and update the Filters column for the event
            Set<String> beforeFilters = DatabaseManager.getTicketNameSet(activity.eventId);

            // Starts as invalid so a skipped sync still has a defined result; only a result code
            // of 1 is treated as no connection below.
            ParticipantsDownloadResult participantsSyncResult = ParticipantsDownloadResult.invalidResponse();
            if (hasNoParticipants()) {
                Logger.logMessage("Participants still haven't been downloaded into the DB. Not syncing. Setting 'invalid' as sync result.");
            }
            else {
                String lastUpdated = DatabaseManager.getLastUpdated(activity.eventId, activity.context);
                participantsSyncResult = DatabaseManager.syncParticipants(activity.eventId, lastUpdated);
            }

            // if we have no connection, informs it immediately
            if (participantsSyncResult.getResultCode() == 1) {
                loadEventInfo();
                Logger.logMessage("syncParticipantsIfDownloadedAnyOrReturnInvalid() discovered that we do not have any connection. Returning FILL_INFO_NO_CONNECTION.");
                return Constants.FILL_INFO_NO_CONNECTION;
            }
            // The first progress value is the time spent on the participants sync alone.
            publishProgress(System.currentTimeMillis() - beforeSync);
            // downloads the event info from the servers
            int downloadResult = DatabaseManager.fillEventInfo(activity.eventId);
            if (downloadResult == Constants.FILL_INFO_NO_CONNECTION) {
                loadEventInfo();
                Logger.logMessage("fillEventInfoFromWeb() discovered that we do not have any connection. Returning FILL_INFO_NO_CONNECTION.");
                return downloadResult;
            }
            // we have connection
            eventInfo = DatabaseManager.getEventInfoById(activity.eventId);
            // The second value is measured from the same beforeSync, so it includes the download.
            // For example, a 400 ms sync plus a 600 ms download publishes 400 then 1000, and
            // prepareUpdate fires only on the second.
            publishProgress(System.currentTimeMillis() - beforeSync);

            if (participantsSyncResult.hasParticipantsAffected()) {
                Set<String> afterFilters = DatabaseManager.getTicketNameSet(activity.eventId);
                // only if some new ticket name was added then we need to update the filters column of the row
                if (afterFilters.size() > beforeFilters.size() ) {
                    afterFilters.removeAll(beforeFilters);
                    addNewestFiltersToDb(afterFilters);
                }
                else {
                    Log.v("SYMPLA_CHECK_IN", "After syncing there was no need to update filters, the filters set remains the same.");
                }
            }

            return downloadResult;
        } catch (Exception e) {
            Logger.logException(String.format("Background fillEventInfoFromWeb(eventId = %d) operation failed due to an Exception.", activity.eventId), e);
            return Constants.FILL_INFO_NO_CONNECTION;
        }
    }

    @Override
    protected void onProgressUpdate(Long... ms) {
        publishSyncProgress(ms);
    }

    @Override
    protected void onPostExecute(Integer result) {
        showResult(result);
    }

    @Override
    public void onPreExecute() {
        try {
            if (activity.layoutLoading == null) {
                activity.layoutLoading = (LinearLayout) activity.findViewById(R.id.layoutLoading);
            }
            if (activity.layoutInfo == null) {
                activity.layoutInfo = (LinearLayout) activity.findViewById(R.id.layoutInfo);
            }
            if (activity.layoutInfoError == null) {
                activity.layoutInfoError = (LinearLayout) activity.findViewById(R.id.layoutInfoError);
            }
            if (activity.layoutConnectionError == null) {
                activity.layoutConnectionError = (LinearLayout) activity.findViewById(R.id.layoutConnectionError);
            }

            // The participants helper must exist before countParticipants can run.
            if (DatabaseManager.participantsHelper == null) {
                DatabaseManager.initParticipantsHelper(activity.context);
            }
            // Counted on the UI thread before doInBackground starts, so hasNoParticipants sees a
            // settled value.
            participantsCount = DatabaseManager.countParticipants(activity.eventId);
            Logger.logMessage("participantsCount == getTotalParticipantsInDB(" + activity.eventId + ") == " + participantsCount);
        } catch (Exception e) {
            Logger.logException("Encountered a problem during onPreExecute()", e);
        }
    }

    protected void showResult(Integer result) {
        // Both branches hand eventInfo to the activity, and the boolean is false only for
        // FILL_INFO_NO_CONNECTION. In either branch a null eventInfo leads to the error view.
        switch (result) {
            case Constants.FILL_INFO_NO_CONNECTION:
                activity.fillEventInfo(eventInfo, false);
                if (eventInfo != null) {
                    Log.d("SYMPLA_CHECK_IN", "EventInfoActivity$UpdateEventsInfo.onPostExecute(result = FILL_INFO_NO_CONNECTION). Will show cached event info now.");
                    activity.showInfoView();
                }
                // the event info failed to load and there is no cache. I have to show the error view
                else {
                    Log.w("SYMPLA_CHECK_IN", "EventInfoActivity$UpdateEventsInfo.onPostExecute(result = FILL_INFO_NO_CONNECTION). eventInfo == null, showing the error view.");
                    activity.showErrorView();
                }
                break;

            default:
                activity.fillEventInfo(eventInfo, true);
                if (eventInfo != null) {
                    Log.i("SYMPLA_CHECK_IN", "EventInfoActivity$UpdateEventsInfo.onPostExecute(result = FILL_INFO_OK). Will show event info now.");
                    activity.showInfoView();
                }
                // downloading the event info (from the servers) failed and there is no cache. I have to show the error view
                else {
                    Log.w("SYMPLA_CHECK_IN", "EventInfoActivity$UpdateEventsInfo.onPostExecute(result = FILL_INFO_OK). eventInfo == null, showing the error view.");
                    activity.showErrorView();
                }
        }
    }

    /**
     * Only the first value of each publishProgress call is used.
     */
    protected void publishSyncProgress(Long... ms) { reportSlowSync(ms[0]); }
}
