/*
 * Makes sure the database helpers exist, syncs events in the background, then refreshes the events
 * list from the current search text. onPreExecute picks one of two indicators. With showLoading it
 * hides the list and the search field behind the full loading layout and remembers the field's
 * visibility in savedVisibility; otherwise it shows the smaller updating layout. showEvents undoes
 * whichever indicator was shown once the requery is done, but returns early without undoing it if
 * the activity was paused.
 */
package com.jalmebex.sympla;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import br.com.jalmebex.sympla.R;

import com.jalmebex.sympla.adapter.EventsAdapter;
import com.jalmebex.sympla.data.DatabaseManager;
import com.jalmebex.sympla.logging.Logger;

public class EventsUpdateTask extends AsyncTask<String, Void, Integer> {

    final EventsActivity activity;
    /**
     * onPreExecute and showEvents both read this flag to decide which indicator to show and later
     * hide, so it must not change between them.
     */
    boolean showLoading;
    /**
     * Written only in onPreExecute when showLoading is true, and read back in showEvents to
     * restore the search field.
     */
    int savedVisibility;

    public EventsUpdateTask(EventsActivity eventsActivity, boolean withLoading) {
        activity = eventsActivity;
        showLoading = withLoading;
    }

    /**
     * Each helper is created only if it is still null. All three must exist before syncEvents and
     * the queries in showEvents. The arguments are ignored.
     */
    protected Integer loadEventsInBackground(String... useless) {
        if (DatabaseManager.eventsHelper == null) {
            DatabaseManager.initEventsHelper(activity.context);
        }

        if (DatabaseManager.eventsInfoHelper == null) {
            DatabaseManager.initEventsInfoHelper(activity.context);
        }

        if (DatabaseManager.participantsHelper == null) {
            DatabaseManager.initParticipantsHelper(activity.context);
        }

        return DatabaseManager.syncEvents();
    }

    protected void showEvents(Integer result) {
        try {
            if (activity.paused) {
                Logger.logMessage("Entering EventsActivity$UpdateEvents.onPostExecute() but the activity has already been paused. Exiting.");
                return;
            }
            Logger.logMessage("Updating list of events on the screen");
            if (activity.eventsList == null) {
                activity.eventsList = (ListView) activity.findViewById(R.id.eventsList);
            }
            // The adapter is taken from the list itself, so the list must already have an
            // EventsAdapter set. Otherwise the cast or the null adapter throws, and the catch
            // below only logs it.
            EventsAdapter adapter = (EventsAdapter) activity.eventsList.getAdapter();
                final CharSequence enteredSearchValue = activity.searchText.getText().toString();
                if (enteredSearchValue != null && !enteredSearchValue.equals("")) {
                    adapter.changeCursor(DatabaseManager.searchEvents(enteredSearchValue.toString()));
                }
                else {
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

        // This sits outside the try, so the indicator is cleared even if the requery failed.
        if (showLoading) {
            activity.loadingLayout.setVisibility(View.GONE);
            activity.listLayout.setVisibility(View.VISIBLE);
            activity.searchText.setVisibility(savedVisibility);
        }
        else {
            activity.updatingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected Integer doInBackground(String ... useless) {
        return loadEventsInBackground(useless);
    }

    @Override
    protected void onPostExecute(Integer result) {
        showEvents(result);
    }

    @Override
    public void onPreExecute() {
        // Any exception while switching the indicator is swallowed, and the background work still
        // starts.
        try {
            if (showLoading) {
                activity.loadingLayout.setVisibility(View.VISIBLE);
                activity.listLayout.setVisibility(View.GONE);
                savedVisibility = activity.searchText.getVisibility();
                activity.searchText.setVisibility(View.GONE);
            }
            else {
                activity.updatingLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
    }
}
