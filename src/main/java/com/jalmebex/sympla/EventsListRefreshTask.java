/*
 * Syncs events in the background and then refreshes the events list on the UI thread.
 * doInBackground returns the status from DatabaseManager.syncEvents. onPostExecute requeries the
 * adapter with the current search text, or with all events when the text is empty, and sets the
 * empty label as the list's empty view when no rows remain. Afterwards it either swaps the full
 * loading screen for the list, restoring the search field visibility given by the caller, or hides
 * the smaller updating bar.
 */
package com.jalmebex.sympla;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import br.com.jalmebex.sympla.R;

import com.jalmebex.sympla.adapter.EventsAdapter;
import com.jalmebex.sympla.data.DatabaseManager;
import com.jalmebex.sympla.logging.Logger;

class EventsListRefreshTask extends AsyncTask<Void, Void, Integer> {

    final EventsActivity activity;
    final EventsAdapter adapter;
    final boolean showList;
    final int listVisibility;

    /**
     * visibilityFromBar is the search field visibility restored when showAfterUpdate is true;
     * otherwise it is not read.
     */
    EventsListRefreshTask(EventsActivity eventsActivity, EventsAdapter eventsAdapter, boolean showAfterUpdate, int visibilityFromBar) {
        activity = eventsActivity;
        adapter = eventsAdapter;
        showList = showAfterUpdate;
        listVisibility = visibilityFromBar;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        // The result is only compared with FILL_INFO_NO_CONNECTION in updateEventsList.
        return DatabaseManager.syncEvents();
    }

    @Override
    protected void onPostExecute(Integer result) {
        updateEventsList(result);
    }


    protected void updateEventsList(Integer result) {
        try {
            // If the activity was paused while the sync ran, this returns before touching any
            // views, so neither loading layout is hidden.
            if (activity.paused) {
                Logger.logMessage("onResume() launched a new AsyncTask and its onPostExecute() detected that the activity has already been paused. Exiting.");
                return;
            }
            Logger.logMessage("Updating list of events on the screen");
            if (activity.eventsList == null) {
                activity.eventsList = (ListView) activity.findViewById(R.id.eventsList);
            }
            final CharSequence enteredSearchValue = activity.searchText.getText().toString();
            if (enteredSearchValue != null && !enteredSearchValue.equals("")) {
                adapter.changeCursor(DatabaseManager.searchEvents(enteredSearchValue.toString()));
            } else {
                adapter.changeCursor(DatabaseManager.listEvents());
            }
            adapter.notifyDataSetChanged();
            if (adapter.getCount() <= 0) {
                activity.eventsList.setEmptyView(activity.emptyLabel);
            }

            switch (result) {
                case Constants.FILL_INFO_NO_CONNECTION:
                    Logger.logMessage("There was a connection error when trying to get information about events");
                    break;
            }
        } catch (Exception e) {
            Logger.logException("Error when trying to update list of events", e);
        }

        // This sits outside the try, so the loading indicator is cleared even when the refresh
        // above threw.
        if (showList) {
            activity.loadingLayout.setVisibility(View.GONE);
            activity.listLayout.setVisibility(View.VISIBLE);
            activity.searchText.setVisibility(listVisibility);
        }
        else {
            activity.updatingLayout.setVisibility(View.GONE);
        }
    }

}
