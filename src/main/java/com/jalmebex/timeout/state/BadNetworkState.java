package com.jalmebex.timeout.state;

/**
 * State used while the network performance is not good. It uses a fixed timeout
 * and moves back to the good state after enough consecutive successes.
 */
class BadNetworkState implements NetworkState {

    /** Reference to "this network state" owner */
    private StateListener owner;

    /** keeps a counter of consecutive successes for the current network state */
    private int successCount;

    /** Defines how many consecutive times a connection will need to succeed
     * to transition to the new desired state */
    private static int successThreshold = 2;

    /**
     * Creates a BadNetworkState object connected to a state listener
     *
     * @param owner
     */
    BadNetworkState(StateListener owner) {
        this.owner = owner;
    }

    @Override
    public void recordFailure() {
        // reset the success count
        this.successCount = 0;
    }

    @Override
    public void recordSuccess() {
        // Example: success, failure, success, success returns to good only on the fourth report,
        // since a failure restarts the count.
        this.successCount += 1;
        if (this.successCount >= successThreshold) {
            this.successCount = 0;
            this.owner.setState(new GoodNetworkState(this.owner));
        }
    }

    @Override
    public int getTimeout() {
        // Fixed value, independent of the configured delay used in the good state.
        return 3000;
    }

    @Override
    public String getName() {
        return "Bad";
    }

}
