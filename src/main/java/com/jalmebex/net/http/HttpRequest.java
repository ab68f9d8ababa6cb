/*
 * Sends one request per call to send() through HttpURLConnection and returns the whole reply body
 * as a UTF-8 string. Subclasses fix the method in their constructor, and callers add headers
 * before sending. fetchResponse sends no body, while PostRequest passes an encoded form to send.
 * Any IOException, including a malformed URL, a refused connection or a timeout, is rethrown as
 * the unchecked ConnectionException.
 */
package com.jalmebex.net.http;

import com.jalmebex.timeout.SmartTimeout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request over HttpURLConnection. Its connect and read timeout is SmartTimeout's, and each
 * request tells SmartTimeout whether it got an answer. The body is read whatever the HTTP status.
 */
public abstract class HttpRequest {

    private final String url;
    private final String method;
    /**
     * Headers are sent in insertion order; adding the same name twice keeps only the later value.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    protected HttpRequest(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Sends the request with the given body (none when null) and returns the response body.
     */
    protected String send(byte[] body) {
        final SmartTimeout smartTimeout = SmartTimeout.getInstance();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // Both timeouts are read at the start of each send, so a new DelayConfig value or
            // SmartTimeout state applies from the next request on, as EventInfoTest checks with a
            // 3000 ms choice.
            connection.setConnectTimeout(smartTimeout.getNetworkStateTimeout());
            connection.setReadTimeout(smartTimeout.getNetworkStateTimeout());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            // For statuses 400 and up the error stream is read, so the caller still gets the
            // server's error body; that stream may be null, which the check below turns into an
            // empty string.
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    response.write(buffer, 0, count);
                }
                in.close();
            }
            // Reached for any status code, so a 404 or 500 reply counts as a success here; only an
            // IOException counts as a failure.
            smartTimeout.reportSuccess();
            return response.toString("UTF-8");
        } catch (IOException e) {
            smartTimeout.reportFailedConnection();
            throw new ConnectionException(e);
        } finally {
            // connection stays null when new URL or openConnection threw, hence the check before
            // disconnecting.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public String fetchResponse() {
        return send(null);
    }
}
