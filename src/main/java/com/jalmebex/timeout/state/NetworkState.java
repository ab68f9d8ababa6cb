package com.jalmebex.timeout.state;

/**
 * Interface representing the state of the network, from the application's perspective
 */
public interface NetworkState {

    /**
     * Reports that a network call has either timed out, or failed for other reasons.
     * Implementations count these reports and may change the state.
     */
    public void recordFailure();

    /**
     * Reports that a network call has completed successfully.
     */
    public void recordSuccess();

    /**
     * Asks for the current connection timeout that should be respected by the application.
     *
     * @return ms timeout value
     */
    public int getTimeout();

    /**
     * Used for logging
     *
     * @return a short name of the state
     */
    public String getName();
}
