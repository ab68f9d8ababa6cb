package com.jalmebex.common.settings;

/**
 * The request timeout chosen by the organiser, in ms.
 */
public class DelayConfig {

    private static volatile int delay = 5000;

    public static void setDelay(int ms) {
        delay = ms;
    }

    public static int getTimeout() {
        return delay;
    }
}
