/*
 * Checks in the background whether the replacement app should be offered, and shows the parent
 * activity's replacement dialog if so. The check stops early when the activity is paused, or when
 * the replacement app is already installed, which also clears ParentActivity.sFirstRun. Otherwise
 * it defers to UpdateCheckTask.isUpdateOffered.
 */
package com.jalmebex.sympla;

import android.content.pm.PackageManager;

import com.jalmebex.sympla.api.UpdateCheckTask;
import com.jalmebex.sympla.logging.Logger;

class ReplacementCheckTask extends UpdateCheckTask {
    final ReplacementCheckRunnable runnable;

    ReplacementCheckTask(ReplacementCheckRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    protected Boolean isUpdateOffered(PackageManager... packageManagers) {
        // if the activity has already stopped running we cancel any attempt to show the update dialog
        if (runnable.activity.paused) {
            return false;
        }
        else if (runnable.activity.isReplacementAppInstalled()) {
            Logger.logMessage("The new-replacement-app is already installed on device. Early exit. Will not check again during this app session");
            ParentActivity.sFirstRun = false;
            return false;
        }
        else {
            return super.isUpdateOffered(packageManagers);
        }
    }

    protected void onCheckResult(Boolean isNewerVersionCode) {
        // Paused is checked again because the activity may have paused while the background check
        // ran; a null result counts as no.
        if (!runnable.activity.paused &&
                isNewerVersionCode != null && isNewerVersionCode) {
            runnable.activity.showReplacementDialog();
        }
    }

    @Override
    protected Boolean doInBackground(PackageManager... packageManagers) {
        return isUpdateOffered(packageManagers);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onCheckResult(result);
    }
}
