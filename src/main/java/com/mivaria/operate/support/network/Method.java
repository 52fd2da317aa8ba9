/*
 * Names the three verbs and turns a Request into a configured HttpURLConnection, using the
 * constant's name as the HTTP method.
 */
package com.mivaria.operate.support.network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public enum Method {
    GET, POST, HEAD;

    /**
     * Opens the request's connection, not yet connected.
     */
    public HttpURLConnection openConnection(Request request) throws IOException {
        // request.url() already applies the platform override and the query string, so the
        // connection targets the final URL.
        HttpURLConnection conn = (HttpURLConnection) new URL(request.url()).openConnection();
        conn.setRequestMethod(name());
        conn.setConnectTimeout(Request.TIMEOUT_MS);
        conn.setReadTimeout(Request.TIMEOUT_MS);
        // Headers are set in the order they were added. In a POST, Request.send later sets
        // Content-Type, which replaces a same-named header.
        for (Map.Entry<String, String> header : request.headers.entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
        return conn;
    }
}
