/*
 * Dialog button handler whose only effect is to close the clicked dialog, whatever button index it
 * receives.
 */
package com.jalmebex.sympla;

import android.content.DialogInterface;

class DialogDismissClickListener implements DialogInterface.OnClickListener {
    
    final EventInfoActivity activity;

    DialogDismissClickListener(EventInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
