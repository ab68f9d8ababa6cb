package com.jalmebex.net.http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetRequest extends HttpRequest {

    public GetRequest(String url) {
        super(url, "GET");
    }

    public void execute() {
        fetchResponse();
    }

    /**
     * Null when the body is not a JSON object.
     */
    public JSONObject fetchJsonObject() {
        try {
            return new JSONObject(fetchResponse());
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Null when the body is not a JSON array.
     */
    public JSONArray fetchJsonArray() {
        try {
            return new JSONArray(fetchResponse());
        } catch (JSONException e) {
            return null;
        }
    }
}
