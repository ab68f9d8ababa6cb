/*
 * Starts a new SendLogTask for the help screen on each click; the single empty argument is ignored
 * by the task's doInBackground.
 */
package com.jalmebex.sympla;

import android.view.View;

public class SendLogClickListener implements View.OnClickListener {

    final HelpActivity activity;

    public SendLogClickListener(HelpActivity helpActivity) {
        this.activity = helpActivity;
    }

    @Override
    public void onClick(View v) {
        SendLogTask sendLogTask = new SendLogTask(activity);
        sendLogTask.execute("");
    }
}
