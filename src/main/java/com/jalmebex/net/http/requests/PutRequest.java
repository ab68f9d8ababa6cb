/*
 * An HttpRequest fixed to PUT, sent with no body through fetchResponse.
 */
package com.jalmebex.net.http.requests;

import com.jalmebex.net.http.HttpRequest;

public class PutRequest extends HttpRequest {

    public PutRequest(String url) {
        super(url, "PUT");
    }
}
