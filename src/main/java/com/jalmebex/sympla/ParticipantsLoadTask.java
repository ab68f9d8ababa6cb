/*
 * Loads participants for the activity's event in the background and then rebuilds the list from
 * the local database. An initial load downloads the full list and, when no filters are stored yet,
 * seeds the filter sets from all ticket names. A later load syncs changes since the last update
 * and passes the result to the activity's adapter callback. onPreExecute shows a loading or
 * updating indicator and may attach an adapter built from local data, and onPostExecute hands the
 * download result to applyResult. Filter sets shared with the dialogs are touched under the
 * activity's lock.
 */
package com.jalmebex.sympla;

import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;

import br.com.jalmebex.sympla.R;

import com.jalmebex.sympla.adapter.ParticipantsAdapter;
import com.jalmebex.sympla.api.ParticipantsDownloadResult;
import com.jalmebex.sympla.data.DatabaseManager;
import com.jalmebex.sympla.logging.Logger;
import com.jalmebex.sympla.model.EventInfo;

import java.util.HashSet;

class ParticipantsLoadTask extends AsyncTask {

    final ParticipantsActivity activity;
    private boolean initialLoad;
    /**
     * Holds the search bar visibility captured in onPreExecute for an initial load and restored in
     * applyResult. AsyncTask runs onPreExecute first, so the value is set before it is read.
     */
    private int savedVisibility;

    public ParticipantsLoadTask(ParticipantsActivity activity, boolean initialLoad) {
        this.activity = activity;
        this.initialLoad = initialLoad;
        // Each task adds itself to the activity's pendingTasks queue when constructed, before
        // execute is called.
        activity.pendingTasks.offer(this);
    }

    protected ParticipantsDownloadResult loadParticipants(Void ... args) {
        ParticipantsDownloadResult result = null;
        if (initialLoad) {
            result = DatabaseManager.downloadParticipants(activity.eventId);
            synchronized (activity.lock) {
                EventInfo info = DatabaseManager.getEventInfoById(activity.eventId);
                activity.selectedFilters = info.getFilters();
                // A null filter set means none was stored for this event yet. Every ticket name is
                // then selected and copied into allFilters and savedFilters.
                if (activity.selectedFilters == null) {
                    Logger.logMessage("UpdateTask.doInBackground(). filters == null. Filling for the first time.");
                    activity.selectedFilters = DatabaseManager.getTicketNameSet(activity.eventId);
                    activity.allFilters = new HashSet<String>(activity.selectedFilters);
                    DatabaseManager.setFilters(activity.eventId, activity.selectedFilters);
                    activity.filterCount = activity.selectedFilters.size();
                    activity.savedFilters.addAll(activity.selectedFilters);
                }
            }
        } else {
            // Syncs from the event's last update time, then calls the adapter callback here, on
            // the background thread.
            result = DatabaseManager.syncParticipants(activity.eventId, DatabaseManager.getLastUpdated(activity.eventId, activity.context));
            activity.adapterCallback.onResult(result);
        }
        Logger.logMessage("Exiting UpdateTask.doInBackground(). filters = " +
                activity.selectedFilters + ", tempFilters = " + activity.savedFilters + ". Returning " +
                result);
        return result;
    }

    protected void applyResult(ParticipantsDownloadResult result) {

        ParticipantsAdapter a = (ParticipantsAdapter)activity.participantsList.getAdapter();
        final boolean hadToBuildNewAdapter = a == null;
        // needsAdapterRebuild returns true in this class, so the adapter is always replaced. The
        // first visible position is saved before the swap.
        if (hadToBuildNewAdapter || needsAdapterRebuild()) {
            activity.saveListPosition(activity.participantsList.getFirstVisiblePosition());
            Cursor c = DatabaseManager.queryByFilters(activity.eventId, activity.selectedFilters);
            a =
                    new ParticipantsAdapter(activity.context, c, activity.eventId, 
                            activity.selectedFilters, activity.lock, activity.adapterCallback);
            if (activity.searchInput.isShown()) {
                a.setFilterText(activity.searchInput.getText().toString());
            }
            activity.participantsList.setAdapter(a);
            c.close();
        }

        // A null filter set counts as zero filters.
        final int numfilters = activity.selectedFilters == null ? 0 : activity.selectedFilters.size();
        activity.updateFilteredView(numfilters);
        switch (result.getResultCode()) {
            // Code 2 logs a warning and falls through to the same error text as -1 and 1. Code 0
            // sets the empty-list text and shows the QR code button only when the adapter has
            // items, and other codes change neither.
            case 2:
                Logger.logMessage("onPostExecute(): Warning. The result of getting " +
                        "the participants in background is INVALID_RESPONSE. Look into this.");
            case -1:
            case 1:
                activity.emptyLabel.setText(R.string.error_participants);
                a.updateAdapter();
                break;
            case 0:
                activity.emptyLabel.setText(R.string.empty_participants);
                activity.participantsList.setEmptyView(activity.emptyLabel);
                a.updateAdapter();
                activity.setQrCodeButtonVisible(a.countItems() > 0);
                break;
            default:
                break;
        }
        if (initialLoad) {
            activity.loadingLayout.setVisibility(View.GONE);
            activity.listLayout.setVisibility(View.VISIBLE);
            activity.searchLayout.setVisibility(savedVisibility);
            activity.updatingLayout.setVisibility(View.GONE);
        } else {
            activity.updatingLayout.setVisibility(View.GONE);
            activity.scrollListToLastSelection();
        }
    }

    /**
     * Hook for subclasses: returning false keeps an existing adapter and skips the requery.
     */
    protected boolean needsAdapterRebuild() {
        return true;
    }

    @Override
    protected Object doInBackground(Object[] args) {
        return loadParticipants();
    }

    @Override
    protected void onPostExecute(Object result) {
        applyResult((ParticipantsDownloadResult)result);
    }

    @Override
    protected void onPreExecute() {
        try {
            if (initialLoad) {
                activity.loadingLayout.setVisibility(View.VISIBLE);
                activity.listLayout.setVisibility(View.GONE);
                savedVisibility = activity.searchLayout.getVisibility();
                activity.searchLayout.setVisibility(View.GONE);
                activity.updatingLayout.setVisibility(View.GONE);
            } else {
                activity.updatingLayout.setVisibility(View.VISIBLE);
            }
            ParticipantsAdapter adapter = (ParticipantsAdapter)activity.participantsList.getAdapter();
            // With no adapter yet, one is built from local data but set only if the cursor has
            // rows. An empty local cache therefore leaves the list without an adapter until
            // applyResult builds one.
            if (adapter == null) {
                if (DatabaseManager.participantsHelper == null) {
                    DatabaseManager.initParticipantsHelper(activity.context);
                }
                Cursor c = DatabaseManager.queryByFilters(activity.eventId, activity.selectedFilters);
                adapter = new ParticipantsAdapter(activity.context, c, activity.eventId, 
                        activity.selectedFilters, activity.lock, activity.adapterCallback);
                if (activity.searchInput.isShown()) {
                    adapter.setFilterText(activity.searchInput.getText().toString());
                }
                if (c.getCount() > 0) {
                    activity.participantsList.setAdapter(adapter);
                }
            }
        } catch (Exception e) {
            // Exceptions are only logged, and the task still goes on to doInBackground.
            Logger.logException("UpdateTask async task's onPreExecute() method " +
                    "encountered an Exception and exited.", e);
        }
    }
}
