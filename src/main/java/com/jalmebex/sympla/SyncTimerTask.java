/*
 * Timer callback that hands the sync work to the activity's handler, so the reload starts on that
 * handler's thread rather than the timer thread.
 */
package com.jalmebex.sympla;

import java.util.TimerTask;

class SyncTimerTask extends TimerTask {

    final ParticipantsActivity activity;

    SyncTimerTask(ParticipantsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.handler.post(new SyncRunnable(this));
    }
}
