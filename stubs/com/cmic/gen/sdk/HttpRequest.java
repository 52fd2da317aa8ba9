package com.cmic.gen.sdk;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the operator SDK's gateway request: a GET carries its params in the query, other
 * methods send them as a JSON body; the app's package and signature go as headers.
 */
public class HttpRequest {
    private final String url;
    private final String method;
    private final Map<String, List<String>> headers;
    private final JSONObject body;

    public HttpRequest(String url, String method, Map<String, List<String>> headers, JSONObject body) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.body = body;
    }

    public void setAppPackage(String appPackage) {
        addHeader("appPackage", appPackage);
    }

    public void setAppSign(String appSign) {
        addHeader("appSign", appSign);
    }

    public void addHeader(String name, String value) {
        List<String> values = headers.get(name);
        if (values == null) {
            values = new ArrayList<>();
            headers.put(name, values);
        }
        values.add(value);
    }

    public String getUrl() {
        if (!"GET".equals(method) || body == null || body.length() == 0) {
            return url;
        }
        StringBuilder query = new StringBuilder(url).append(url.contains("?") ? '&' : '?');
        try {
            for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                query.append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(body.optString(key), "UTF-8")).append(keys.hasNext() ? "&" : "");
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return query.toString();
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public String getMethod() {
        return method;
    }

    public String getBody() {
        return body == null ? "" : body.toString();
    }
}
