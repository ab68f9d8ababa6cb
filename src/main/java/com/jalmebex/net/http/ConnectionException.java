package com.jalmebex.net.http;

/**
 * Thrown when a request cannot reach the server or gets no answer in time.
 */
public class ConnectionException extends RuntimeException {

    public ConnectionException() {
    }

    public ConnectionException(Throwable cause) {
        super(cause);
    }
}
