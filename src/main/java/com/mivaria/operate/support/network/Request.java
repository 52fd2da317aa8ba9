/*
 * Builds an HTTP call fluently, works out its URL, and runs it on AlContext's executor, handing
 * the outcome back through the main handler. url() applies the platform override property and
 * appends the encoded query. Method opens the connection with headers and timeouts. send writes a
 * form body for POST and reads the whole reply into a Response. The typed execute adds a
 * ResponseModel on top that judges the JSON body and parses its result object.
 */
package com.mivaria.operate.support.network;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP request, sent off the main thread; its listener is called on the main thread. A request
 * can be executed again.
 */
public class Request {
    /**
     * Used for both the connect and the read timeout, so a request can wait up to 15 s for each.
     */
    static final int TIMEOUT_MS = 15 * 1000;
    /**
     * The setting that points the platform's hosts (*.api-host.example) at another base URL, such
     * as http://127.0.0.1:PORT.
     */
    public static final String PLATFORM_URL_PROPERTY = "operate.platform.url";
    private static final String PLATFORM_HOST = ".api-host.example";

    final Method method;
    final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> body = new LinkedHashMap<>();
    private String api;

    /**
     * Private; requests start from get(), post() or head().
     */
    private Request(Method method) {
        this.method = method;
    }

    public static Request get() {
        return new Request(Method.GET);
    }

    public static Request post() {
        return new Request(Method.POST);
    }

    public static Request head() {
        return new Request(Method.HEAD);
    }

    /**
     * Must be set before url() or execute, since url() dereferences it.
     */
    public Request api(String url) {
        api = url;
        return this;
    }

    /**
     * A repeated key replaces its value but keeps its first position in the query.
     */
    public Request params(String key, String value) {
        params.put(key, value);
        return this;
    }

    public Request params(Map<String, String> map) {
        params.putAll(map);
        return this;
    }

    public Request header(String key, String value) {
        headers.put(key, value);
        return this;
    }

    /**
     * Sent only for POST; send ignores it for GET and HEAD.
     */
    public Request body(Map<String, String> fields) {
        body.putAll(fields);
        return this;
    }

    /**
     * The URL to send to: the api with its query, with the platform's host replaced as the setting
     * says.
     */
    public String url() {
        String url = api;
        String platform = System.getProperty(PLATFORM_URL_PROPERTY);
        // hostEnd is the first slash after the scheme, so base is scheme plus host and port.
        // Without "://" the search starts at index 2.
        int hostEnd = url.indexOf('/', url.indexOf("://") + 3);
        String base = hostEnd < 0 ? url : url.substring(0, hostEnd);
        if (platform != null && base.endsWith(PLATFORM_HOST)) {
            url = platform + url.substring(base.length());
        }
        if (params.isEmpty()) {
            return url;
        }
        // Appends with & when the api already has a query: api list?a=1 with param b=2 becomes
        // list?a=1&b=2.
        return url + (url.contains("?") ? "&" : "?") + encode(params);
    }

    public void commit() {
        // Fire and forget: the outcome is dropped.
        execute(result -> {
        });
    }

    public void execute(AlListener<Response> listener) {
        AlContext.executor().execute(() -> {
            AlResult<Response> result;
            try {
                Response response = send();
                // Any 2xx status succeeds with code 0 and carries the Response.
                if (response.status / 100 == 2) {
                    result = new AlResult<>(0, true, "", response);
                } else {
                    // Other statuses fail with the status as code and no body passed on: 404 gives
                    // code 404, message "HTTP 404".
                    result = new AlResult<>(response.status, false, "HTTP " + response.status);
                }
            } catch (IOException e) {
                // Timeouts, refused connections and unknown hosts all arrive here and become
                // NETWORK_ERROR.
                AlLog.e(e, "[NETWORK] %s %s failed", method, api);
                result = new AlResult<>(AlResult.NETWORK_ERROR, false, Res.string("thee_network_error_normal"));
            }
            // An effectively final copy, as the posted lambda requires.
            AlResult<Response> finalResult = result;
            AlContext.mainHandler.post(() -> listener.onFinished(finalResult));
        });
    }

    /**
     * Builds T from the response: a body that T finds successful is parsed from its "result".
     */
    public <T extends ResponseModel> void execute(Class<T> clazz, AlListener<T> listener) {
        // This wrapper runs in the main-thread callback, so the model is built and the listener
        // called on the main thread.
        execute(result -> {
            if (!result.success()) {
                listener.onFinished(new AlResult<>(result));
                return;
            }
            JSONObject json = result.data().json();
            T model;
            try {
                // T needs a no-argument constructor. Without one, the exception is thrown on the
                // main thread and the listener is not called.
                model = clazz.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
            // json is null for a non-JSON body. The model sees the HTTP status and the whole body,
            // and parse gets only "result", which may be null.
            if (json != null && model.isSuccess(result.data().status, json)) {
                model.parse(json.optJSONObject("result"));
                listener.onFinished(new AlResult<>(json.optInt("code"), true, json.optString("message"), model));
            } else if (json != null) {
                // The failure code comes from the body's "code", falling back to the HTTP status:
                // {"code":5,"message":"m"} gives code 5, message m.
                listener.onFinished(new AlResult<>(json.optInt("code", result.data().status), false, json.optString("message")));
            } else {
                // A 2xx reply whose body is not a JSON object ends here.
                listener.onFinished(new AlResult<>(result.data().status, false, "illegal response"));
            }
        });
    }

    private Response send() throws IOException {
        HttpURLConnection conn = method.openConnection(this);
        try {
            if (method == Method.POST) {
                // doOutput must be enabled before getOutputStream. Closing the stream completes
                // the body before the response is read.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(encode(body).getBytes(StandardCharsets.UTF_8));
                }
            }
            // Sends the request if it has not been sent and blocks until the status line arrives.
            int status = conn.getResponseCode();
            // getInputStream throws for 4xx and 5xx, so those bodies are read from the error
            // stream. That stream can be null, which leaves the body empty.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    // Reads until read returns 0 or -1.
                    for (int n; (n = stream.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                }
            }
            return new Response(status, bytes.toString("UTF-8"));
        } finally {
            // Runs on every path, including read failures, releasing the connection.
            conn.disconnect();
        }
    }

    /**
     * Keys and values are URL-encoded as UTF-8 in map order, and a null value becomes empty: {a:"x
     * y", b:null} gives a=x+y&b=. An empty map gives "".
     */
    private static String encode(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                String value = entry.getValue() == null ? "" : entry.getValue();
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
