package com.jalmebex.util.network;

/**
 * Whether the device is online, as the last connectivity broadcast said. Connected until one says
 * otherwise.
 */
public class NetworkUtils {

    private static volatile boolean connected = true;

    public static void setConnected(boolean isConnected) {
        connected = isConnected;
    }

    public static boolean isConnected() {
        return connected;
    }
}
