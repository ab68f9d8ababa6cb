/*
 * Stand-in for the crash-reporting service client, which is not served here: it only writes what
 * it is given to logcat.
 */
package com.a.a;

import android.content.Context;
import android.util.Log;

public class d {

    private static final String TAG = "CrashReporting";

    /** Starts the client. */
    public static void a(Context context) {
        Log.i(TAG, "started for " + context.getPackageName());
    }

    /** Logs a message at the given priority. */
    public static void a(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    /** Reports a caught exception. */
    public static void a(Throwable throwable) {
        Log.w(TAG, "logged exception", throwable);
    }

    /** Sets the user identifier. */
    public static void c(String userIdentifier) {
        Log.i(TAG, "user identifier " + userIdentifier);
    }

    /** Sets the user e-mail. */
    public static void d(String userEmail) {
        Log.i(TAG, "user e-mail " + userEmail);
    }
}
