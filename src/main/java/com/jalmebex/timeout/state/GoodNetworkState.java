package com.jalmebex.timeout.state;

import com.jalmebex.common.settings.DelayConfig;

/**
 * When the network performance is good, the configured timeout is used
 */
public class GoodNetworkState implements NetworkState {

    /** Reference to "this network state" owner */
    private StateListener owner;

    /** keeps a counter of consecutive failures for the current network state */
    private int failureCount;

    /** Defines how many consecutive times a connection will need to fail
     * to transition to the new desired state */
    private static int failureThreshold = 2;

    /**
     * Creates a GoodNetworkState object connected to a state listener.
     *
     * @param owner
     */
    public GoodNetworkState(StateListener owner) {
        this.owner = owner;
    }

    @Override
    public void recordFailure() {
        // Two failures in a row with no success between them switch to bad. The new bad state
        // starts its own count at zero.
        this.failureCount += 1;
        if (this.failureCount >= failureThreshold) {
            this.failureCount = 0;
            // Network conditions are truly not good. We will therefore move
            // to the state Bad.
            this.owner.setState(new BadNetworkState(this.owner));
        }
    }

    @Override
    public void recordSuccess() {
        // reset the failure count
        this.failureCount = 0;
    }

    @Override
    public int getTimeout() {
        // Read on every call, so a changed configuration applies at once.
        return DelayConfig.getTimeout();
    }

    @Override
    public String getName() {
        return "Good";
    }

}
