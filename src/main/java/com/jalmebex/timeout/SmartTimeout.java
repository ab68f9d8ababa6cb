/*
 * Keeps one shared network state that decides the connection timeout. It starts in the good state,
 * which uses the DelayConfig timeout. Two consecutive reported failures switch it to the bad state
 * with a fixed 3000 ms, and two consecutive successes there switch it back. Bandwidth updates of
 * moderate or better also force a fresh good state, and states call setState on this object to
 * replace themselves.
 */
package com.jalmebex.timeout;

import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionClassManager.ConnectionClassStateChangeListener;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.jalmebex.timeout.state.GoodNetworkState;
import com.jalmebex.timeout.state.NetworkState;
import com.jalmebex.timeout.state.StateListener;
import com.jalmebex.sympla.logging.Logger;

/**
 * Provides the connection timeout of the current network state. The state changes
 * on bandwidth updates and on reported connection failures and successes.
 */
public class SmartTimeout implements ConnectionClassStateChangeListener, StateListener {

    private static SmartTimeout instance;

    private NetworkState networkState;

    /** Singleton access **/
    private SmartTimeout() {
        Logger.logMessage("Initialized the SmartTimeout module");
        this.initState();
    }

    /** Singleton access **/
    public static synchronized SmartTimeout getInstance() {
        if (instance == null) {
            instance = new SmartTimeout();
            // register for updates on the bandwidth state
            ConnectionClassManager.getInstance().register(instance);
        }
        return instance;
    }

    private void initState() {
        this.networkState = new GoodNetworkState(this);
    }

    /**
     * Called when the bandwidth state changes.
     */
    @Override
    public void onBandwidthStateChange(ConnectionQuality state) {
        switch (state) {
            case EXCELLENT:
            case GOOD:
            case MODERATE:
                Logger.logMessage("SmartTimeout.onBandwidthStateChange(" + state.name() + ")");
                // A new good state starts with a zero failure count, even when the state was
                // already good.
                this.setState(new GoodNetworkState(this));
                break;

            // Poor quality alone never moves to the bad state; only failures reported through
            // reportFailedConnection do.
            case POOR:
                Logger.logMessage("SmartTimeout.onBandwidthStateChange(" + state.name() + ") ==> not taking any action at this moment");
                break;

            default:
                Logger.logMessage("SmartTimeout.onBandwidthStateChange(" + state.name() + ")");
                break;
        }
    }

    @Override
    public void setState(NetworkState state) {
        Logger.logMessage("SmartTimeout.transitionToState() will now set the network state to " + state.getClass().getSimpleName());
        this.networkState = state;
    }

    public void reportFailedConnection() {
        Logger.logMessage("SmartTimeout noted a failed connection attempt. Current network state: " + this.networkState.getName());
        this.networkState.recordFailure();
    }

    public void reportSuccess() {
        Logger.logMessage("SmartTimeout received a success report of an executed network action. Current network state: " + this.networkState.getName());
        this.networkState.recordSuccess();
    }

    /**
     * For example, after two failures in a row this returns 3000 until two successes in a row
     * restore the configured value.
     */
    public int getNetworkStateTimeout() {
        return this.networkState.getTimeout();
    }
}
