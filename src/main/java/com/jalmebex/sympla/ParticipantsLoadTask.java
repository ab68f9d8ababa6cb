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
    private int savedVisibility;

    public ParticipantsLoadTask(ParticipantsActivity activity, boolean initialLoad) {
        super();
        this.activity = activity;
        this.initialLoad = initialLoad;
        activity.taskQueue.offer(this);
    }

    protected ParticipantsDownloadResult loadParticipants(Void ... args) {
        ParticipantsDownloadResult result = null;
        if (initialLoad) {
            result = DatabaseManager.getParticipantById(activity.eventId);
            synchronized (activity.filterLock) {
                EventInfo info = DatabaseManager.getEventInfoById(activity.eventId);
                activity.filters = info.getFilters();
                if (activity.filters == null) {
                    Logger.logMessage("UpdateTask.doInBackground(). filters == null. Filling for the first time.");
                    activity.filters = DatabaseManager.getTicketNameSet(activity.eventId);
                    activity.knownTicketNames = new HashSet<String>(activity.filters);
                    DatabaseManager.setFilters(activity.eventId, activity.filters);
                    activity.filterCount = activity.filters.size();
                    activity.tempFilters.addAll(activity.filters);
                }
            }
        } else {
            result = DatabaseManager.getTicket(activity.eventId, DatabaseManager.getValueById(activity.eventId, activity.context));
            activity.syncManager.dispatch(result);
        }
        Logger.logMessage("Exiting UpdateTask.doInBackground(). filters = " +
                activity.filters + ", tempFilters = " + activity.tempFilters + ". Returning " +
                result);
        return result;
    }

    protected void applyResult(ParticipantsDownloadResult result) {

        ParticipantsAdapter a = (ParticipantsAdapter)activity.participantsList.getAdapter();
        final boolean hadToBuildNewAdapter = a == null;
        if (hadToBuildNewAdapter || needsAdapterRebuild()) {
            activity.saveScrollPosition(activity.participantsList.getFirstVisiblePosition());
            Cursor c = DatabaseManager.queryByFilters(activity.eventId, activity.filters);
            a =
                    new ParticipantsAdapter(activity.context, c, activity.eventId, 
                            activity.filters, activity.filterLock, activity.syncManager);
            if (activity.searchField.isShown()) {
                a.setSearchText(activity.searchField.getText().toString());
            }
            activity.participantsList.setAdapter(a);
            c.close();
        }

        final int numfilters = activity.filters == null ? 0 : activity.filters.size();
        activity.updateFilterCount(numfilters);
        switch (result.getResultCode()) {
            case 2:
                Logger.logMessage("onPostExecute(): Warning. The result of getting " +
                        "the participants in background is INVALID_RESPONSE. Look into this.");
            case -1:
            case 1:
                activity.emptyView.setText(R.string.error_participants);
                a.refresh();
                break;
            case 0:
                activity.emptyView.setText(R.string.empty_participants);
                activity.participantsList.setEmptyView(activity.emptyView);
                a.refresh();
                activity.setParticipantsAvailable(a.getParticipantCount() > 0);
                break;
            default:
                break;
        }
        if (initialLoad) {
            activity.loadingView.setVisibility(View.GONE);
            activity.contentView.setVisibility(View.VISIBLE);
            activity.headerView.setVisibility(savedVisibility);
            activity.refreshProgress.setVisibility(View.GONE);
        } else {
            activity.refreshProgress.setVisibility(View.GONE);
            activity.onRefreshFinished();
        }
    }

    protected boolean needsAdapterRebuild() {
        return true;
    }

    @Override
    protected Object doInBackground(Object[] args) {
        return loadParticipants((Void[])args);
    }

    @Override
    protected void onPostExecute(Object result) {
        applyResult((ParticipantsDownloadResult)result);
    }

    @Override
    protected void onPreExecute() {
        try {
            if (initialLoad) {
                activity.loadingView.setVisibility(View.VISIBLE);
                activity.contentView.setVisibility(View.GONE);
                savedVisibility = activity.headerView.getVisibility();
                activity.headerView.setVisibility(View.GONE);
                activity.refreshProgress.setVisibility(View.GONE);
            } else {
                activity.refreshProgress.setVisibility(View.VISIBLE);
            }
            ParticipantsAdapter adapter = (ParticipantsAdapter)activity.participantsList.getAdapter();
            if (adapter == null) {
                if (DatabaseManager.ticketsHelper == null) {
                    DatabaseManager.initTicketsHelper(activity.context);
                }
                Cursor c = DatabaseManager.queryByFilters(activity.eventId, activity.filters);
                adapter = new ParticipantsAdapter(activity.context, c, activity.eventId, 
                        activity.filters, activity.filterLock, activity.syncManager);
                if (activity.searchField.isShown()) {
                    adapter.setSearchText(activity.searchField.getText().toString());
                }
                if (c.getCount() > 0) {
                    activity.participantsList.setAdapter(adapter);
                }
            }
        } catch (Exception e) {
            Logger.logException("UpdateTask async task's onPreExecute() method " +
                    "encountered an Exception and exited.", e);
        }
    }
}
