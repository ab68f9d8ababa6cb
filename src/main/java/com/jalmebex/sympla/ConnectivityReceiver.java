/*
 * On each broadcast it receives, it re-reads the active network from the system connectivity
 * service, stores connected or not in NetworkUtils and logs it. It then closes any dialog the
 * parent activity has open. The intent's contents are ignored; only the current network state
 * counts.
 */
package com.jalmebex.sympla;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalmebex.util.network.NetworkUtils;
import com.jalmebex.sympla.logging.Logger;

class ConnectivityReceiver extends BroadcastReceiver {
    final ParentActivity activity;

    ConnectivityReceiver(ParentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent noUseIntent) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network means no network at all, so it counts as disconnected, the same as
        // a network that exists but is not connected.
        boolean isConnected = (activeNetwork != null && activeNetwork.isConnected());

        Logger.logMessage("Checking if there is connection to INTERNET=[" + isConnected + "]");
        NetworkUtils.setConnected(isConnected);

        if (activity.hasOpenDialog()) {
            // if it has any dialog currently open, close it!
            activity.dismissOpenDialog();
        }
    }
}
