/*
 * Tests Request against a local HttpServer, so every call makes a real HTTP round trip. The server
 * answers any /api/N path with a JSON envelope whose code is N and whose result echoes the method,
 * raw query, form body and MTOKEN header, letting a test see exactly what Request sent. await
 * polls a reference while idling the main looper, because results are delivered on the main
 * thread. The tests cover success parsing and resending, envelope, HTTP and connection failures,
 * the system property that redirects platform hosts, and JSONLint's rules.
 */
package com.mivaria.operate.support.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.toolbox.JSONLint;
import com.mivaria.operate.support.network.toolbox.JSONModel;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    private HttpServer server;
    private String base;

    /** Answers /api/code/N with envelope code N; its result echoes the query and form body. */
    @Before
    public void setUp() throws Exception {
        AlContext.init(RuntimeEnvironment.getApplication(), new TheeOptions("g1", true));
        // Port 0 lets the system pick a free port, read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", exchange -> {
            // For /api/7 the split gives "", "api", "7", so path[2] is the code; every test URL
            // must end in a number after /api/.
            String[] path = exchange.getRequestURI().getPath().split("/");
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int code = Integer.parseInt(path[2]);
            byte[] out;
            try {
                out = new JSONObject().put("code", code).put("message", "code " + code)
                    .put("result", new JSONObject().put("query", exchange.getRequestURI().getRawQuery())
                            .put("form", form).put("method", exchange.getRequestMethod())
                            .put("token", exchange.getRequestHeaders().getFirst("MTOKEN")))
                    .toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // Codes of 500 and up are also sent as the HTTP status, e.g. 503 gives status 503;
            // lower codes travel with 200 so only the envelope carries them.
            exchange.sendResponseHeaders(code >= 500 ? code : 200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // The property is global to the JVM, so it is cleared after each test to keep the host
        // rewrite out of the others.
        System.clearProperty(Request.PLATFORM_URL_PROPERTY);
        server.stop(0);
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, idling the main looper each round so
     * callbacks posted there run; returns null if nothing arrived.
     */
    private static <T> AlResult<T> await(AtomicReference<AlResult<T>> ref) throws InterruptedException {
        for (int i = 0; i < 500 && ref.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ref.get();
    }

    @Test
    public void successParsesResultIntoModelOnMainThread() throws Exception {
        AtomicReference<AlResult<JSONModel>> ref = new AtomicReference<>();
        AtomicReference<Thread> thread = new AtomicReference<>();
        // The space in the query value must arrive as + and the & in the form field as %26, which
        // the echoed raw strings let the test check.
        Request request = Request.post().api(base + "/api/0").params("gid", "g 1").header("MTOKEN", "t1")
                .body(Map.of("name", "a&b"));
        request.execute(JSONModel.class, result -> {
            thread.set(Thread.currentThread());
            ref.set(result);
        });
        AlResult<JSONModel> result = await(ref);
        assertTrue(result.success());
        // The callback must run on the main looper's thread, not on the thread that did the
        // network work.
        assertEquals(Looper.getMainLooper().getThread(), thread.get());
        JSONObject json = result.data().json();
        assertEquals("POST", json.getString("method"));
        assertEquals("gid=g+1", json.getString("query"));
        assertEquals("name=a%26b", json.getString("form"));
        assertEquals("t1", json.getString("token"));

        // The same Request is executed twice, so executing must leave it reusable.
        ref.set(null);
        request.execute(JSONModel.class, ref::set);
        assertTrue("a request can be sent again", await(ref).success());
    }

    @Test
    public void serverAndNetworkErrorsFail() throws Exception {
        AtomicReference<AlResult<JSONModel>> ref = new AtomicReference<>();
        // Code 7 with HTTP 200 is an application failure: success is false but it is not a network
        // error, the envelope's code and message come through, and data is null.
        Request.get().api(base + "/api/7").execute(JSONModel.class, ref::set);
        AlResult<JSONModel> refused = await(ref);
        assertFalse(refused.success());
        assertFalse(refused.isNetworkError());
        assertEquals(7, refused.code());
        assertEquals("code 7", refused.message());
        assertNull(refused.data());

        AtomicReference<AlResult<Response>> raw = new AtomicReference<>();
        // execute without a model type yields the raw Response; the result code is 503, the value
        // both the status and the envelope carry.
        Request.get().api(base + "/api/503").execute(raw::set);
        AlResult<Response> unavailable = await(raw);
        assertFalse(unavailable.success());
        assertEquals(503, unavailable.code());

        int closedPort;
        // Binding port 0 and closing the socket leaves a port with nothing listening, so the
        // connection is refused and the result is a network error with no data.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        raw.set(null);
        Request.get().api("http://127.0.0.1:" + closedPort + "/api/0").execute(raw::set);
        AlResult<Response> offline = await(raw);
        assertTrue(offline.isNetworkError());
        assertFalse(offline.success());
        assertNull(offline.data());
    }

    @Test
    public void settingPointsPlatformHostsAtAnotherBase() throws Exception {
        System.setProperty(Request.PLATFORM_URL_PROPERTY, base);
        assertEquals(base + "/api/0?a=1", Request.get().api("https://fcm.api-host.example/api/0").params("a", "1").url());
        assertEquals("https://other.example/api/0", Request.get().api("https://other.example/api/0").url());

        AtomicReference<AlResult<Response>> ref = new AtomicReference<>();
        // A request to the other platform host reaches the local server, shown by code 0 in the
        // raw body.
        Request.get().api("https://sdk.api-host.example/api/0").execute(ref::set);
        assertEquals(0, await(ref).data().json().getInt("code"));
    }

    @Test
    public void jsonLintNeedsEveryRule() throws Exception {
        // same(0, "code") accepts the number 0 and the string "0" alike; notEmpty rejects a
        // missing key, an empty object, an empty array and null but accepts a non-empty string;
        // and on(null) is false.
        JSONLint lint = new JSONLint().same(0, "code").notEmpty("result");
        assertTrue(lint.on(new JSONObject("{\"code\":0,\"result\":{\"a\":1}}")));
        assertTrue(lint.on(new JSONObject("{\"code\":\"0\",\"result\":\"x\"}")));
        assertFalse(lint.on(new JSONObject("{\"code\":1,\"result\":{\"a\":1}}")));
        assertFalse(lint.on(new JSONObject("{\"result\":{\"a\":1}}")));
        assertFalse(lint.on(new JSONObject("{\"code\":0,\"result\":{}}")));
        assertFalse(lint.on(new JSONObject("{\"code\":0,\"result\":[]}")));
        assertFalse(lint.on(new JSONObject("{\"code\":0,\"result\":null}")));
        assertFalse(lint.on(null));
    }
}
