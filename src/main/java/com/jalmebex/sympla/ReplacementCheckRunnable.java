/*
 * When run, it starts a new ReplacementCheckTask, which reaches the activity back through this
 * runnable.
 */
package com.jalmebex.sympla;

class ReplacementCheckRunnable implements Runnable {
    final ParentActivity activity;

    ReplacementCheckRunnable(ParentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        new ReplacementCheckTask(this).execute();
    }
}
