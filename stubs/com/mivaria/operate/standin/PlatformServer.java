package com.mivaria.operate.standin;

import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.security.Sign;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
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
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the platform server, the SDK's backend: a small HTTP server on 127.0.0.1 that the
 * setting Request.PLATFORM_URL_PROPERTY points the SDK's https://*.api-host.example URLs at. It
 * answers each endpoint from the request and the state its owner sets (the README lists them).
 */
public class PlatformServer {
    /** The config served to games, as its owner sets it. */
    public final JSONObject config = new JSONObject();
    /** The track reports received, their params each. */
    public final List<Map<String, String>> tracks = new CopyOnWriteArrayList<>();
    /** The downloadable resource files it holds, by path under /dlr/. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The heartbeats received, their params each. */
    public final List<Map<String, String>> heartbeats = new CopyOnWriteArrayList<>();
    /** The code of heartbeat answers for a logged-in player. */
    public volatile int heartbeatCode = 200;
    /** The seconds until the next heartbeat that answers give. */
    public volatile int heartbeatInterval = 60;
    /** More of the answers' result, as its owner sets it: tips, style, bubble, age. */
    public final JSONObject heartbeatResult = new JSONObject();
    /** Answers go unsigned, or signed with a wrong secret. */
    public volatile boolean heartbeatUnsigned;
    public volatile boolean heartbeatWrongSign;
    /** The gift bubble each player is given, by uid. */
    public final Map<String, JSONObject> bubbles = new ConcurrentHashMap<>();

    /**
     * The game tool config served to a logged-in player; a speed-up save goes into its
     * "speedup_config", the clicker's schemes and settings into its "clicker_config".
     */
    public final JSONObject toolConfig = new JSONObject();
    /** Kick-off notices for the poll, by uid, as its owner sets them; each is answered once. */
    public final Map<String, JSONObject> kickoffs = new ConcurrentHashMap<>();
    /** Trial-play intercepts for the poll, by uid, as its owner sets them; each is answered once. */
    public final Map<String, JSONObject> intercepts = new ConcurrentHashMap<>();
    /** The login dialog config served to games, as its owner sets it. */
    public final JSONObject loginDialog = new JSONObject();
    /** The players it logged in: uid and token each, with the profile. */
    public final List<JSONObject> logins = new CopyOnWriteArrayList<>();
    /** The profile (nickname, show_phone, icon) that one-key logins answer, as its owner sets it. */
    public final JSONObject profile = new JSONObject();

    /** The orders placed, by order id, with the status inquiries answer: 2 awaiting payment; its owner sets 0 when paid. */
    public final Map<String, Integer> orders = new ConcurrentHashMap<>();
    /** The codes the next order placements answer, in turn, as its owner sets them (8999 captcha, 9000 abnormal purchase); 200 when none. */
    public final Queue<Integer> orderCodes = new ConcurrentLinkedQueue<>();

    private final HttpServer server;

    private PlatformServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sdk-config", exchange -> answer(exchange, () -> config(params(exchange))));
        // The login dialog config is served as the config is, with the same check.
        server.createContext("/login-dialog", exchange -> answer(exchange, () -> {
            JSONObject answer = config(params(exchange));
            return answer.has("result") ? answer.put("result", loginDialog) : answer;
        }));
        server.createContext("/login-onekey", exchange -> {
            Map<String, String> params = form(exchange);
            answer(exchange, () -> loginOneKey(params));
        });
        server.createContext("/report-track", exchange -> answer(exchange, () -> track(params(exchange))));
        server.createContext("/heartbeat", exchange -> answer(exchange, () -> heartbeat(params(exchange))));
        server.createContext("/benefits-bubble", exchange -> answer(exchange, () -> bubble(params(exchange))));
        server.createContext("/platform-code", exchange -> answer(exchange, () -> code(params(exchange))));
        server.createContext("/redirect", exchange -> {
            exchange.getResponseHeaders().add("Location", params(exchange).get("to"));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/tool-config", exchange -> answer(exchange, () -> toolConfig(params(exchange))));
        postContext("/tool-speedupSave", this::speedupSave);
        server.createContext("/user-poll", exchange -> answer(exchange, () -> poll(params(exchange))));
        postContext("/tool-clickerSave", this::clickerSave);
        postContext("/tool-clickerDel", this::clickerDel);
        postContext("/tool-clickerSaveGlobalConfig", this::clickerSaveGlobalConfig);
        postContext("/tool-clickerExecReport", this::clickerExecReport);
        server.createContext("/trade-placeOrder", exchange -> {
            String token = exchange.getRequestHeaders().getFirst("MTOKEN");
            Map<String, String> params = form(exchange);
            answer(exchange, () -> placeOrder(token, params));
        });
        server.createContext("/trade-inquiry", exchange -> answer(exchange, () -> inquiry(params(exchange))));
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

    /**
     * Checks the sign over accessToken, appSign, channel, clientId, packageName and service (md5 of
     * their values joined with "&"); the uid follows from the operator token.
     */
    private JSONObject loginOneKey(Map<String, String> params) throws JSONException {
        StringBuilder signed = new StringBuilder();
        for (String key : new String[]{"accessToken", "appSign", "channel", "clientId", "packageName", "service"}) {
            signed.append(signed.length() > 0 ? "&" : "").append(params.get(key));
        }
        if (params.get("accessToken") == null || !Sign.md5(signed.toString()).equals(params.get("sign"))) {
            return new JSONObject().put("code", 2).put("message", "bad sign");
        }
        String uid = Sign.md5(params.get("accessToken")).substring(0, 12);
        JSONObject player = new JSONObject(profile.toString()).put("uid", uid).put("token", Sign.md5(uid + params.get("sign")));
        logins.add(player);
        return new JSONObject().put("code", 0).put("result", player);
    }

    private JSONObject track(Map<String, String> params) throws JSONException {
        if (params.get("event_type") == null) {
            return new JSONObject().put("code", 1).put("message", "event_type required");
        }
        tracks.add(params);
        return new JSONObject().put("code", 0).put("result", new JSONObject().put("received", tracks.size()));
    }

    /**
     * A player's heartbeat: without uid and access token the token is refused (402); a refresh
     * (empty token) gets a new heartbeat token, later heartbeats keep theirs.
     */
    private JSONObject heartbeat(Map<String, String> params) throws JSONException {
        String uid = params.getOrDefault("uid", "");
        String accessToken = params.getOrDefault("access_token", "");
        String token = params.getOrDefault("token", "");
        int code = uid.isEmpty() || accessToken.isEmpty() ? 402 : heartbeatCode;
        JSONObject result = new JSONObject(heartbeatResult.toString()).put("code", code)
                .put("duration", heartbeatInterval)
                .put("token", token.isEmpty() ? Sign.md5(uid + accessToken + heartbeats.size()) : token);
        JSONObject json = new JSONObject().put("code", code).put("message", code == 402 ? "login required" : "ok")
                .put("result", result);
        JSONObject anti = config.optJSONObject("anti");
        String secret = anti == null ? "" : anti.optString("secret");
        if (!heartbeatUnsigned) {
            json.put("sign", Sign.md5(json + secret + (heartbeatWrongSign ? "-wrong" : "")));
        }
        heartbeats.add(params);
        return json;
    }

    private JSONObject bubble(Map<String, String> params) throws JSONException {
        JSONObject bubble = bubbles.get(String.valueOf(params.get("uid")));
        if (bubble == null) {
            return new JSONObject().put("code", 1).put("message", "no bubble");
        }
        return new JSONObject().put("code", 0).put("result", bubble);
    }

    /** A logged-in player's code: md5(gid + uid). */
    private JSONObject code(Map<String, String> params) throws JSONException {
        String uid = params.get("uid");
        if (uid == null || uid.isEmpty()) {
            return new JSONObject().put("code", 1).put("message", "login required");
        }
        return new JSONObject().put("code", 0).put("result", new JSONObject().put("a_code", Sign.md5(params.get("gid") + uid)));
    }

    private JSONObject toolConfig(Map<String, String> params) throws JSONException {
        JSONObject refused = uidRequired(params);
        if (refused != null) {
            return refused;
        }
        return new JSONObject().put("code", 0).put("result", toolConfig);
    }

    private JSONObject speedupSave(Map<String, String> fields) throws JSONException {
        JSONObject refused = uidRequired(fields);
        if (refused != null) {
            return refused;
        }
        JSONObject speedup = toolConfig.optJSONObject("speedup_config");
        if (speedup == null) {
            toolConfig.put("speedup_config", speedup = new JSONObject());
        }
        for (Map.Entry<String, String> field : fields.entrySet()) {
            speedup.put(field.getKey(), field.getValue());
        }
        return new JSONObject().put("code", 0).put("result", speedup);
    }

    private JSONObject poll(Map<String, String> params) throws JSONException {
        String uid = params.get("uid");
        if (uid == null || uid.isEmpty() || params.get("access_token") == null || params.get("access_token").isEmpty()) {
            return new JSONObject().put("code", 1).put("message", "uid and access_token required");
        }
        return new JSONObject().put("code", 0).put("result", new JSONObject().putOpt("kickoff", kickoffs.remove(uid))
                .putOpt("trial_play_intercept", intercepts.remove(uid)));
    }

    /** The tool config's "clicker_config" with its "schemes", made when missing. */
    private JSONObject clicker() throws JSONException {
        JSONObject clicker = toolConfig.optJSONObject("clicker_config");
        if (clicker == null) {
            toolConfig.put("clicker_config", clicker = new JSONObject());
        }
        if (clicker.optJSONArray("schemes") == null) {
            clicker.put("schemes", new JSONArray());
        }
        return clicker;
    }

    /** The index of the scheme with this id in "schemes", -1 when there is none. */
    private int schemeIndex(int id) throws JSONException {
        JSONArray schemes = clicker().getJSONArray("schemes");
        for (int i = 0; i < schemes.length(); i++) {
            if (schemes.getJSONObject(i).optInt("id") == id) {
                return i;
            }
        }
        return -1;
    }

    private static JSONObject uidRequired(Map<String, String> fields) throws JSONException {
        boolean missing = fields.get("uid") == null || fields.get("uid").isEmpty();
        return missing ? new JSONObject().put("code", 1).put("message", "uid required") : null;
    }

    /** Keeps the posted scheme, replacing the one of its id; one without an id gets the next id. */
    private JSONObject clickerSave(Map<String, String> fields) throws JSONException {
        JSONObject refused = uidRequired(fields);
        if (refused != null) {
            return refused;
        }
        JSONArray schemes = clicker().getJSONArray("schemes");
        JSONObject scheme = new JSONObject(fields);
        int id = scheme.optInt("id");
        if (id <= 0) {
            for (int i = 0; i < schemes.length(); i++) {
                id = Math.max(id, schemes.getJSONObject(i).optInt("id"));
            }
            scheme.put("id", ++id);
        }
        int index = schemeIndex(id);
        schemes.put(index < 0 ? schemes.length() : index, scheme);
        return new JSONObject().put("code", 0).put("result", scheme);
    }

    private JSONObject clickerDel(Map<String, String> fields) throws JSONException {
        JSONObject refused = uidRequired(fields);
        if (refused != null) {
            return refused;
        }
        int index = schemeIndex(Integer.parseInt(fields.getOrDefault("id", "0")));
        if (index >= 0) {
            clicker().getJSONArray("schemes").remove(index);
        }
        return new JSONObject().put("code", 0).put("result", new JSONObject().put("deleted", index >= 0));
    }

    private JSONObject clickerSaveGlobalConfig(Map<String, String> fields) throws JSONException {
        JSONObject refused = uidRequired(fields);
        if (refused != null) {
            return refused;
        }
        JSONObject clicker = clicker().put("spot_kept", Integer.parseInt(fields.get("spot_kept")))
                .put("pretend_mode", Integer.parseInt(fields.get("pretend_mode")));
        String spotExt = fields.get("spot_ext");
        clicker.put("spot_ext", spotExt.startsWith("{") ? new JSONObject(spotExt) : spotExt);
        return new JSONObject().put("code", 0).put("result", clicker);
    }

    /** Counts a run of a kept scheme into its exec_count. */
    private JSONObject clickerExecReport(Map<String, String> fields) throws JSONException {
        int index = schemeIndex(Integer.parseInt(fields.getOrDefault("id", "0")));
        if (uidRequired(fields) != null || index < 0) {
            return new JSONObject().put("code", 1).put("message", "no such scheme");
        }
        JSONObject scheme = clicker().getJSONArray("schemes").getJSONObject(index);
        scheme.put("exec_count", scheme.optInt("exec_count") + 1);
        return new JSONObject().put("code", 0).put("result", scheme);
    }

    private interface FormHandler {
        JSONObject handle(Map<String, String> fields) throws JSONException;
    }

    /** An endpoint answering a posted form. */
    private void postContext(String path, FormHandler handler) {
        server.createContext(path, exchange -> {
            Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(exchange, () -> handler.handle(body));
        });
    }

    /**
     * A logged-in player's order is placed under the order_id it asks for; the answer's "sdk" and
     * its "data" are JSON strings.
     */
    private JSONObject placeOrder(String token, Map<String, String> params) throws JSONException {
        String orderId = params.getOrDefault("order_id", "");
        Integer next = orderCodes.poll();
        int code = token == null || token.isEmpty() ? 401 : next == null ? 200 : next;
        JSONObject data = new JSONObject();
        if (code == 200 && !orderId.isEmpty()) {
            orders.putIfAbsent(orderId, 2);
            data.put("order_id", orderId);
        } else if (code == 9000) {
            data.put("tips", "Order " + orderId + " was stopped as an abnormal purchase");
        }
        JSONObject sdk = new JSONObject().put("code", code).put("data", data.toString())
                .put("msg", code == 200 ? "ok" : code == 401 ? "login required" : "refused");
        return new JSONObject().put("code", 0).put("result", new JSONObject().put("sdk", sdk.toString()));
    }

    /** An order's status as the answer's code. */
    private JSONObject inquiry(Map<String, String> params) throws JSONException {
        Integer status = orders.get(String.valueOf(params.get("order_id")));
        return status == null ? new JSONObject().put("code", 3).put("message", "no such order")
                : new JSONObject().put("code", status).put("message", status == 0 ? "paid" : "awaiting payment");
    }

    private static Map<String, String> params(HttpExchange exchange) {
        return form(exchange.getRequestURI().getRawQuery());
    }

    /** The query's params and the form body's together. */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        return params;
    }

    private static Map<String, String> form(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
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
