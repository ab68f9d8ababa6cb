package com.jalmebex.timeout.state;

/**
 * Interface representing a class that listens to state changes on the network performance
 */
public interface StateListener {

    /**
     * Report a change in the desired network state.
     *
     * @param newState
     */
    public void setState(NetworkState newState);

}
