package com.jalmebex.sympla.adapter;

import android.os.AsyncTask;
import android.view.ViewGroup;

import com.jalmebex.sympla.api.SymplaApi;

/**
 * Runs the check-out off the main thread, then removes the spinner and reloads the list.
 */
class RemoveTask extends AsyncTask<ViewGroup, Void, ViewGroup> {

    final RemoveClickListener listener;
    // Taken at the tap: bindView retargets the listener when the row view is recycled.
    final long participantId;

    RemoveTask(RemoveClickListener listener) {
        this.listener = listener;
        this.participantId = listener.participantId;
    }

    protected ViewGroup performCheckOut(ViewGroup... list) {
        // The id came from an int column, so the narrowing cast keeps its value.
        SymplaApi.checkOutTicket(listener.adapter.eventId, (int) participantId);
        return list[0];
    }

    /**
     * Called from onPostExecute on the main thread, so it can touch views and the selection.
     */
    protected void onCheckOutFinished(final ViewGroup layout) {
        /*
        Remove the progress bar.
         */
        layout.removeView(layout.findViewWithTag("progressBar"));

        /*
        It's safe to clear up the selected participant ID when it is ourself.
         */
        if (participantId == listener.adapter.selectedId) {
            this.listener.adapter.selectedId = -1;
        }

        this.listener.adapter.updateAdapter();
    }

    @Override
    protected ViewGroup doInBackground(ViewGroup... params) {
        return performCheckOut(params);
    }

    @Override
    protected void onPostExecute(ViewGroup layout) {
        onCheckOutFinished(layout);
    }
}
