package com.mivaria.operate.standin;

import com.mivaria.operate.support.network.Request;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the platform server, the SDK's backend: a small HTTP server on 127.0.0.1 that the
 * setting Request.PLATFORM_URL_PROPERTY points the SDK's https://*.api-host.example URLs at. It
 * serves the config and the downloadable resource files that its owner sets, answers the player
 * poll with the kick-off its owner sets for that uid, and keeps every track report it receives.
 */
public class PlatformServer {
    /** The config served to games, as its owner sets it. */
    public final JSONObject config = new JSONObject();
    /** The track reports received, their params each. */
    public final List<Map<String, String>> tracks = new CopyOnWriteArrayList<>();
    /** The downloadable resource files it holds, by path under /dlr/. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Kick-off notices for the poll, by uid, as its owner sets them; each is answered once. */
    public final Map<String, JSONObject> kickoffs = new ConcurrentHashMap<>();

    private final HttpServer server;

    private PlatformServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sdk-config", exchange -> answer(exchange, () -> config(params(exchange))));
        server.createContext("/report-track", exchange -> answer(exchange, () -> track(params(exchange))));
        server.createContext("/user-poll", exchange -> answer(exchange, () -> poll(params(exchange))));
        server.createContext("/dlr/", exchange -> {
            byte[] file = files.get(exchange.getRequestURI().getPath().substring("/dlr/".length()));
            exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file == null ? new byte[0] : file);
            }
        });
    }

    /**
     * Starts a server on an ephemeral port and points the SDK at it.
     */
    public static PlatformServer start() throws IOException {
        PlatformServer platform = new PlatformServer();
        platform.server.start();
        System.setProperty(Request.PLATFORM_URL_PROPERTY, "http://127.0.0.1:" + platform.server.getAddress().getPort());
        return platform;
    }

    public void stop() {
        System.clearProperty(Request.PLATFORM_URL_PROPERTY);
        server.stop(0);
    }

    private JSONObject config(Map<String, String> params) throws JSONException {
        if (params.get("gid") == null || params.get("gid").isEmpty()) {
            return new JSONObject().put("code", 1).put("message", "gid required");
        }
        return new JSONObject().put("code", 0).put("result", config);
    }

    private JSONObject track(Map<String, String> params) throws JSONException {
        if (params.get("event_type") == null) {
            return new JSONObject().put("code", 1).put("message", "event_type required");
        }
        tracks.add(params);
        return new JSONObject().put("code", 0).put("result", new JSONObject().put("received", tracks.size()));
    }

    private JSONObject poll(Map<String, String> params) throws JSONException {
        String uid = params.get("uid");
        if (uid == null || uid.isEmpty() || params.get("access_token") == null || params.get("access_token").isEmpty()) {
            return new JSONObject().put("code", 1).put("message", "uid and access_token required");
        }
        JSONObject kickoff = kickoffs.remove(uid);
        return new JSONObject().put("code", 0).put("result", kickoff == null ? new JSONObject() : new JSONObject().put("kickoff", kickoff));
    }

    private static Map<String, String> params(HttpExchange exchange) {
        Map<String, String> params = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private interface Handler {
        JSONObject handle() throws JSONException;
    }

    private static void answer(HttpExchange exchange, Handler handler) throws IOException {
        byte[] bytes;
        try {
            bytes = handler.handle().toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
