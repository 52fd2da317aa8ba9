/*
 * Drives TransmitBusiness under Robolectric against a local HTTPS echo server. Each test starts a
 * fresh gateway with a one-day self-signed key, points the JVM-wide default HTTPS socket factory
 * at it, and fakes a ready SIM on a connected mobile network. Requests reach transmit as JSON text
 * with method, url, headers and params. Results are asserted right after transmit returns, so the
 * callback must already have run. The tests check what reaches the gateway, the code each
 * unsendable request gets, and the outcome when the network granted has no cellular transport.
 */
package com.cmic.gen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class TransmitBusinessTest {
    /**
     * Robolectric's application; its system services are shadows the tests can set.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpsServer gateway;
    private SSLSocketFactory defaultFactory;

    /** A gateway on 127.0.0.1 with a key made now, trusted by this test only; it echoes what it got. */
    @Before
    public void startGateway() throws Exception {
        // nanoTime keeps each run's keystore name unique, and the file is removed when the JVM
        // exits.
        File store = new File(System.getProperty("java.io.tmpdir"), "gw" + System.nanoTime() + ".p12");
        store.deleteOnExit();
        // Runs the JDK's own keytool. The subject and the IP SAN both name the loopback address
        // the gateway listens on, so hostname checks on the IP URL pass.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret1", "-alias", "gw",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "1")
                .redirectErrorStream(true).start();
        // Waiting for exit also ensures the keystore file is complete before it is loaded.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "secret1".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, "secret1".toCharArray());
        // The one keystore serves as both the server's key and the client's trust anchor, so the
        // self-signed certificate is trusted by this context only.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        // Port 0 lets the system choose a free port, which transmit reads back through
        // getAddress().getPort().
        gateway = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.setHttpsConfigurator(new HttpsConfigurator(ssl));
        gateway.createContext("/gw", exchange -> {
            Headers got = exchange.getRequestHeaders();
            // Echoes, space-separated: method, raw query (null when none), body text, the traceId
            // header, and whether the sdkData and sdkSecret headers are non-empty. A missing
            // header returns null from getFirst and throws inside the handler.
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + " " + got.getFirst("traceId")
                    + " " + !got.getFirst("sdkData").isEmpty() + " " + !got.getFirst("sdkSecret").isEmpty()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        gateway.start();
        // The default factory is JVM-wide, so it is saved here and restored in @After to keep
        // other tests unaffected.
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        // A ready SIM and an active mobile connection are the baseline.
        // requestsThatCannotBeSentGetTheirCodes takes them away one at a time.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void stopGateway() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        gateway.stop(0);
    }

    private String transmit(String method) throws Exception {
        return transmit(method, "138");
    }

    private String transmit(String method, String phone) throws Exception {
        // The shape transmit parses: a lowercase method, a gateway URL, headers, and params.
        String request = new JSONObject().put("method", method)
                .put("url", "https://127.0.0.1:" + gateway.getAddress().getPort() + "/gw")
                .put("headers", new JSONObject().put("traceId", "t1").put("appId", "a1"))
                .put("params", new JSONObject().put("phone", phone)).toString();
        List<Object> result = new ArrayList<>();
        new TransmitBusiness(app, new RequestInfo()).transmit(3000, request, (code, headers, body) -> {
            result.add(code);
            result.add(body);
        });
        // Every call must report the echo handler's 200 before its body is returned.
        assertEquals(200, result.get(0));
        return (String) result.get(1);
    }

    @Test
    public void transmitSendsToGatewayAndHandsBackStatusAndBody() throws Exception {
        // For POST, the query is null and the params arrive as a JSON body. For GET, the params
        // become the query and the body is empty, hence two spaces. In both, traceId is forwarded
        // and both sdk headers are added.
        assertEquals("POST null {\"phone\":\"138\"} t1 true true", transmit("post"));
        assertEquals("GET phone=138  t1 true true", transmit("get"));
        // 1501 characters, 1500 of them three bytes in UTF-8, so the body exceeds 4500 bytes. The
        // prefix check confirms it arrives whole and decoded correctly.
        String wide = "1" + "号".repeat(1500);
        assertTrue(transmit("post", wide).startsWith("POST null {\"phone\":\"" + wide + "\"} "));
    }

    @Test
    public void requestsThatCannotBeSentGetTheirCodes() throws Exception {
        List<Integer> codes = new ArrayList<>();
        TransmitCallback callback = (code, headers, body) -> {
            codes.add(code);
            // No failure may carry a body.
            assertNull(body);
        };
        String request = new JSONObject().put("method", "get").put("url", "https://127.0.0.1:1/gw")
                .put("headers", new JSONObject()).toString();
        // Text that is not JSON at all.
        new TransmitBusiness(app, new RequestInfo()).transmit(3000, "{not json", callback);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // No active network; the URL's port is never reached.
        new TransmitBusiness(app, new RequestInfo()).transmit(3000, request, callback);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // The network is still gone and the SIM is now absent. The expected code differs from the
        // previous call's, so the SIM state decides it.
        new TransmitBusiness(app, new RequestInfo()).transmit(3000, request, callback);
        // Codes in call order: bad JSON, no network, absent SIM.
        assertEquals(List.of(102203, 102101, 200010), codes);
    }

    @Test
    public void aSwitchThatGrantsNoCellularNetworkFails() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Wi-Fi is active with mobile data on, so cellular has to be requested instead of found.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app.getSystemService(TelephonyManager.class)).setDataEnabled(true);
        List<Object> result = new ArrayList<>();
        String request = new JSONObject().put("method", "get").put("url", "https://127.0.0.1:1/gw").toString();
        // Exactly one callback is expected over the whole test.
        new TransmitBusiness(app, new RequestInfo()).transmit(3000, request, (code, headers, body) -> result.add(code));
        Network wifi = ShadowNetwork.newInstance(7);
        // Empty capabilities give network 7 no cellular transport.
        shadowOf(cm).setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance());
        // Simulates the system granting that network to every registered callback, including any
        // that transmit made.
        for (ConnectivityManager.NetworkCallback granted : shadowOf(cm).getNetworkCallbacks()) {
            granted.onAvailable(wifi);
        }
        assertEquals(List.of(102508), result);
    }
}
