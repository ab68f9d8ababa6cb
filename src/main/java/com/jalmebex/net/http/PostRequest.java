/*
 * Collects form parameters in insertion order, encodes them as a URL-encoded body, posts it
 * through HttpRequest.send and parses the reply as a JSON object.
 */
package com.jalmebex.net.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts its params as a form.
 */
public class PostRequest extends HttpRequest {

    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public PostRequest(String url) {
        super(url, "POST");
    }

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    public JSONObject fetchJsonObject() throws UnsupportedEncodingException, JSONException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            // Key and value are each URL-encoded in UTF-8, and pairs are joined with '&': a="x y"
            // and b="1&2" give a=x+y&b=1%262.
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        // With no params an empty body is still sent; a reply that is not a JSON object throws
        // JSONException rather than returning null.
        return new JSONObject(send(form.toString().getBytes("UTF-8")));
    }
}
