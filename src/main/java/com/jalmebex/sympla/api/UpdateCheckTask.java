/*
 * Background task that asks the remote update-info API whether a replacement app should be
 * offered. It returns true only when the returned JSON has offer_update set, and false if the task
 * was cancelled first or the connection fails.
 */
package com.jalmebex.sympla.api;

import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.jalmebex.net.http.ConnectionException;
import com.jalmebex.sympla.logging.Logger;

import org.json.JSONObject;

public class UpdateCheckTask extends AsyncTask<PackageManager, Void, Boolean> {

    @Override
    protected Boolean doInBackground(PackageManager... pm) {
        return isUpdateOffered( pm );
    }


    protected Boolean isUpdateOffered( PackageManager... pm ) {
        JSONObject info;

        // Returns early, with no network call, once the task is cancelled.
        if (isCancelled()) {
                return false;
        }

        try {
            info = SymplaApi.fetchUpdateInfo();

            // A missing offer_update key counts as false.
            boolean offerUpdate = info.optBoolean( "offer_update", false );
                Logger.logMessage("Remote new-replacement-app-available API returned " + offerUpdate);
            return offerUpdate;
            } catch (ConnectionException ce) {
                    Logger.logException("Calling the new-replacement-app-available API failed", ce);
                    return false;
        }
    }

}
