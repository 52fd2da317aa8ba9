/*
 * Drives the web dialog through the AlWebClient that HtmlDialog puts on its WebView, calling the
 * client's callbacks directly instead of loading real pages. setUp initialises AlContext with
 * options that tests later change, shows the dialog on a Robolectric activity, and reads the
 * WebView and its client back out of the dialog. The tests check which URLs start other apps,
 * start a download or stay in the view; how interceptors consume URLs; when the error view shows
 * and what it says; and how SSL errors follow ignoreSslError. Timeouts are driven by idling the
 * main looper, not by waiting.
 */
package com.mivaria.operate.support.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.webview.AlWebClient;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.download.WebkitDownloader;
import com.mivaria.operate.support.component.webview.UrlInterceptor;
import com.mivaria.operate.support.network.NetworkContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HtmlDialogTest {
    /**
     * Used as the dialog's start URL and as the URL of the main-frame error requests, so its
     * failure entry in the recovery list is this URL plus the error code.
     */
    private static final String PAGE = "https://sdk.api-host.example/page";

    private Application app;
    /**
     * Kept so a test can flip ignoreSslError after the dialog is built; the client is therefore
     * expected to read the option at each error, not once at setup.
     */
    private TheeOptions options;
    private HtmlDialog dialog;
    private WebView view;
    private AlWebClient client;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        options = new TheeOptions("g1", true);
        AlContext.init(app, options);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The layout named here must hold the WebView id and the error view ids the tests look up,
        // or findViewById returns null and the tests fail.
        dialog = new HtmlDialog(activity, PAGE, 2, new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_component_general_html_fragment")));
        dialog.show();
        // webView is searched by id for the actual WebView, and the client is read back from its
        // shadow because the dialog, not the test, installs it.
        view = dialog.webView.findViewById(Res.id("thee_native_webview"));
        client = (AlWebClient) shadowOf(view).getWebViewClient();
    }

    /**
     * Asserts the client consumes the URL, then pops the next started activity from the shadow's
     * queue, which is null if nothing was launched.
     */
    private Intent startedBy(String url) {
        assertTrue(client.shouldOverrideUrlLoading(view, url));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void showsPageAndHandsAppLinksOn() {
        assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());

        // sms: is rewritten to smsto: with SENDTO so the number goes to a messaging app; tel:
        // becomes DIAL, which only opens the dialer.
        Intent sms = startedBy("sms:10086");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("smsto:10086"), sms.getData());
        assertEquals(Intent.ACTION_DIAL, startedBy("tel:10086").getAction());
        assertEquals(Intent.ACTION_SENDTO, startedBy("mailto:a@b.example").getAction());
        // A custom scheme goes out with an explicit package set on the intent.
        assertEquals("com.tencent.mm", startedBy("weixin://dl/business").getPackage());
        // The sdk_external=true query flag sends even an https link out of the WebView as
        // ACTION_VIEW, and the test requires NEW_TASK on that intent.
        Intent external = startedBy("https://x.example/a?sdk_external=true");
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertTrue((external.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        String apk = "https://x.example/game.apk";
        // Before the click the projection for the apk URL is NONE; after it the URL is consumed,
        // exactly one DownloadManager request for that URI exists, and the projection follows that
        // request's status, shown by setting RUNNING on the shadow and reading it back.
        assertEquals(UrlProjection.NONE, WebkitDownloader.getProjection(apk).status());
        assertTrue(client.shouldOverrideUrlLoading(view, apk));
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        ShadowDownloadManager.ShadowRequest download = shadowOf(shadowOf(dm).getRequest(0));
        assertEquals(Uri.parse(apk), download.getUri());
        download.setStatus(DownloadManager.STATUS_RUNNING);
        assertEquals(DownloadManager.STATUS_RUNNING, WebkitDownloader.getProjection(apk).status());

        // A plain https URL is not consumed, so the WebView loads it itself and nothing is
        // launched.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://x.example/plain"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void interceptorConsumesUrlOnce() {
        // test decides whether the interceptor applies and intercept whether it consumes the URL.
        // The second pay URL matches test yet is not overridden and the counter stays at 1, so an
        // interceptor is used for one URL only.
        int[] intercepted = {0};
        client.addUrlInterceptor(new UrlInterceptor() {
            @Override
            public boolean test(String url) {
                return url.startsWith("https://pay.example/");
            }

            @Override
            public boolean intercept(WebView v, String url) {
                intercepted[0]++;
                return true;
            }
        });
        assertFalse(client.shouldOverrideUrlLoading(view, "https://other.example/"));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://pay.example/done"));
        assertFalse(client.shouldOverrideUrlLoading(view, "https://pay.example/again"));
        assertEquals(1, intercepted[0]);
    }

    @Test
    public void loadErrorShowsErrorViewAndIsReported() {
        // Only a main-frame error with code -6 shows the error view: -2 on the main frame and -6
        // on a sub-resource both leave it GONE, so a failed image does not hide the page.
        View error = dialog.findViewById(Res.id("thee_webview_error_view_container"));
        client.onReceivedError(view, request(PAGE, true), error(-2, "net::ERR_TIMED_OUT"));
        assertEquals("ignored error", View.GONE, error.getVisibility());
        client.onReceivedError(view, request(PAGE + "/logo.png", false), error(-6, "net::ERR_CONNECTION_REFUSED"));
        assertEquals("sub-resource error", View.GONE, error.getVisibility());

        client.onReceivedError(view, request(PAGE, true), error(-6, "net::ERR_CONNECTION_REFUSED"));
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(app.getString(Res.string("thee_network_error_normal")), message());
        // The failure is recorded as URL, space, code, e.g. PAGE + " -6".
        assertTrue(NetworkContext.recovery().failures.contains(PAGE + " -6"));

        // The close button on the error view dismisses the whole dialog.
        dialog.findViewById(Res.id("thee_webview_error_view_close")).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pageThatDoesNotFinishInTimeIsReported() {
        View error = dialog.findViewById(Res.id("thee_webview_error_view_container"));
        // A page that starts and finishes is left alone after 46 seconds; one that starts without
        // finishing shows the timeout message by then, so the limit is at most 46 seconds and
        // onPageFinished cancels it.
        client.onPageStarted(view, "https://x.example/fast", null);
        client.onPageFinished(view, "https://x.example/fast");
        // Idling the main looper for 46 seconds runs any delayed task posted at onPageStarted
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        assertEquals(View.GONE, error.getVisibility());

        client.onPageStarted(view, "https://x.example/slow", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(app.getString(Res.string("thee_network_error_timeout")), message());
    }

    @Test
    public void sslErrorProceedsOrAsksAsOptionsSay() {
        boolean[] proceeded = {false};
        // Only proceed is overridden, and a null SslError is passed, so neither path may need the
        // error's details.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        };
        options.ignoreSslError = true;
        client.onReceivedSslError(view, handler, null);
        assertTrue(proceeded[0]);

        proceeded[0] = false;
        options.ignoreSslError = false;
        // With the option off the client does not proceed at once but shows an AlertDialog; its
        // positive button proceeds, and the looper is idled so work posted by the click runs
        // before the check.
        client.onReceivedSslError(view, handler, null);
        assertFalse(proceeded[0]);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(proceeded[0]);
    }

    private String message() {
        return ((TextView) dialog.findViewById(Res.id("thee_webview_error_view_message"))).getText().toString();
    }

    /**
     * Minimal fakes for the two WebKit interfaces: only the URL, the main-frame flag and the error
     * code and description vary, the rest return fixed values.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private static WebResourceError error(int code, String description) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return description; }
        };
    }
}
