/*
 * When its dialog button is clicked, it logs out through SymplaApi, then starts the main activity
 * with the fromLogout extra set, clearing activities above it, and finishes the events activity.
 */
package com.jalmebex.sympla;

import android.content.DialogInterface;
import android.content.Intent;

import com.jalmebex.sympla.api.SymplaApi;

class LogoutClickListener2 implements DialogInterface.OnClickListener {
    final EventsActivity activity;

    LogoutClickListener2(EventsActivity eventsActivity) {
        activity = eventsActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SymplaApi.logout();

        Intent i = new Intent(activity.context, SymplaActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("fromLogout", true);
        activity.context.startActivity(i);

        activity.finish();
    }
}
