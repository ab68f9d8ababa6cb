/*
 * Declining the replacement dialog clears the shared ParentActivity.sFirstRun flag and dismisses
 * the dialog, with no other action.
 */
package com.jalmebex.sympla;

import android.content.DialogInterface;

class ReplacementDialogNegativeListener implements DialogInterface.OnClickListener {

    final ParentActivity activity;

    ReplacementDialogNegativeListener(ParentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ParentActivity.sFirstRun = false;
        dialog.dismiss();
    }
}
