/*
 * Confirms logout from a dialog: it ends the API session, restarts the login screen and finishes
 * this activity.
 */
package com.jalmebex.sympla;

import android.content.DialogInterface;
import android.content.Intent;

import com.jalmebex.sympla.api.SymplaApi;

class LogoutClickListener implements DialogInterface.OnClickListener {

    final EventInfoActivity activity;

    LogoutClickListener(EventInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SymplaApi.logout();
        Intent i = new Intent(activity.context, SymplaActivity.class);
        // CLEAR_TOP removes activities stacked above an existing instance of the target, and the
        // fromLogout extra marks this launch as coming from logout.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("fromLogout", true);
        activity.context.startActivity(i);
        activity.finish();
    }
}
