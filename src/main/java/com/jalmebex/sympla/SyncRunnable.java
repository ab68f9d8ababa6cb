/*
 * Starts a participants reload for the timer task's activity on the handler's thread; any
 * exception thrown while starting it is logged and not propagated out of run().
 */
package com.jalmebex.sympla;

import com.jalmebex.sympla.logging.Logger;

class SyncRunnable implements Runnable {

    final SyncTimerTask task;

    SyncRunnable(SyncTimerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            Logger.logMessage("Running task to Sync Participants every 1 minute.");
            new ParticipantsLoadTask(task.activity, false).execute();
        } catch (Exception e) {
            Logger.logException("getRefreshTask(): new Runnable.run() encountered an Exception, failed to update participants.", e);
        }
    }
}
