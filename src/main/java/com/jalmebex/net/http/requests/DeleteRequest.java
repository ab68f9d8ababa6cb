/*
 * An HttpRequest fixed to DELETE, sent with no body through fetchResponse.
 */
package com.jalmebex.net.http.requests;

import com.jalmebex.net.http.HttpRequest;

public class DeleteRequest extends HttpRequest {

    public DeleteRequest(String url) {
        super(url, "DELETE");
    }
}
