/*
 * Each click starts a new non-initial load task, because an AsyncTask instance can be executed
 * only once.
 */
package com.jalmebex.sympla;

import android.view.View;

class ParticipantsRefreshClickListener implements View.OnClickListener {

    final ParticipantsActivity activity;

    ParticipantsRefreshClickListener(ParticipantsActivity callingActivity) {
        activity = callingActivity;
    }

    @Override
    public void onClick(View v) {
        new ParticipantsLoadTask(activity, false).execute();
    }
}
