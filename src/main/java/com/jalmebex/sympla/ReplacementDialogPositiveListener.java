/*
 * Accepting the replacement dialog calls openReplacementAppStore on the parent activity, then
 * clears ParentActivity.sFirstRun and dismisses the dialog.
 */
package com.jalmebex.sympla;

import android.content.DialogInterface;

class ReplacementDialogPositiveListener implements DialogInterface.OnClickListener {

    final ParentActivity activity;

    ReplacementDialogPositiveListener(ParentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.openReplacementAppStore();
        ParentActivity.sFirstRun = false;
        dialog.dismiss();
    }
}
