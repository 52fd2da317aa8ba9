/*
 * Wraps a WebView's navigation callbacks so that special links are routed outside the page,
 * main-frame load failures and timeouts reach the owning AlWebView's urlErrorListener, and HTTP
 * and load errors are reported through NetworkContext. A URL passes through
 * shouldOverrideUrlLoading, then onPageStarted (which arms the TimeoutWatcher), then
 * onPageFinished (which disarms it); registered UrlInterceptors get a turn at each of these points
 * and on errors. The client and its watcher share mLoadingUrl, the watcher's url and
 * mInterceptorConsumed. destruct() nulls mWebView, so no callback may run after it.
 */
package com.mivaria.operate.support.component.webview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.download.WebkitDownloader;
import com.mivaria.operate.support.network.NetworkContext;

public class AlWebClient extends WebViewClient {
    /**
     * Timeout for one page load, 45 * 1000 = 45000 ms, measured from onPageStarted.
     */
    private static final long TIMEOUT_LOADING_DEFAULT = 45 * 1000;
    /**
     * While true, ignoreError drops the listed connection-level failures, so they are neither
     * reported nor passed to urlErrorListener.
     */
    boolean mIgnoreReceivedError = true;
    private AlWebView mWebView;
    private Context mContext;
    /**
     * Replaced, not appended, by each addUrlInterceptor call.
     */
    private UrlInterceptor[] mInterceptors;
    private TimeoutWatcher mTimeoutWatcher;
    private String mLoadingUrl;
    /**
     * Set once an interceptor's intercept() returns true; after that, tryInterceptors skips every
     * interceptor until addUrlInterceptor resets it.
     */
    private boolean mInterceptorConsumed;

    public AlWebClient(Context context, AlWebView webView) {
        mWebView = webView;
        mContext = context;
        mTimeoutWatcher = new TimeoutWatcher();
    }

    public void addUrlInterceptor(UrlInterceptor... interceptors) {
        mInterceptors = interceptors;
        mInterceptorConsumed = false;
    }

    /**
     * Cancels any pending timeout so the watcher cannot run later against the nulled mWebView.
     */
    public void destruct() {
        mInterceptors = null;
        if (mTimeoutWatcher != null) {
            mTimeoutWatcher.cancel();
            mTimeoutWatcher = null;
        }
        mWebView = null;
        mContext = null;
    }

    private void handleReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Interceptors are tried first, so a matching interceptor takes over even an error that
        // would otherwise be ignored; ignored errors return before anything is reported.
        if (tryInterceptors(view, failingUrl) || ignoreError(description)) {
            return;
        }

        // report
        NetworkContext.recovery().reportWebView(failingUrl, errorCode);

        if (mWebView.urlErrorListener != null) {
            // The page is replaced by a blank one before the listener is told, so the browser's
            // own error page is not left on screen.
            view.loadUrl("about:blank");
            mWebView.urlErrorListener.onUrlError(failingUrl, interpretError(description));
        }
    }

    private boolean ignoreError(String description) {
        if (mIgnoreReceivedError) {
            // Matches only the exact description text; for example "net::ERR_TIMED_OUT" is
            // ignored, while "net::ERR_INTERNET_DISCONNECTED" falls through and is reported.
            return description.equals("net::ERR_FAILED") || description.equals("net::ERR_NAME_NOT_RESOLVED")
                    || description.equals("net::ERR_CONNECTION_ABORTED") || description.equals("net::ERR_TIMED_OUT")
                    || description.equals("net::ERR_CONNECTION_CLOSED") || description.equals("net::ERR_UNKNOWN_URL_SCHEME")
                    || description.equals("net::ERR_TUNNEL_CONNECTION_FAILED");
        }
        return false;
    }

    private String interpretError(String description) {
        // A missing connection is checked first, so it yields the no-connection message whatever
        // the description says.
        if (!AlChecker.isNetworkValid()) {
            return Res.getString(Res.string("thee_network_error_no_connection"));
        } else if (description.toUpperCase().contains("INTERNET_DISCONNECTED")) {
            return Res.getString(Res.string("thee_network_error_no_connection"));
        } else if (description.toUpperCase().contains("TIMED_OUT")) {
            return Res.getString(Res.string("thee_network_error_timeout"));
        } else {
            return Res.getString(Res.string("thee_network_error_normal"));
        }
    }

    private boolean tryApkUrl(WebView view, String url) {
        // Only the path ending decides; a link like ".../app.apk?x=1" does not end with ".apk" and
        // loads normally.
        if (url.endsWith(".apk")) {
            view.stopLoading();
            // start to download apk by mWebView.downloader or a new WebkitDownloader
            if (mWebView.downloader != null) {
                mWebView.downloader.startDownload(url);
            } else {
                new WebkitDownloader().startDownload(url);
            }
            return true;
        }
        return false;
    }

    private boolean tryExternalUrl(String url) {
        // Any URL carrying this query flag is handed to the system as a view intent instead of
        // being loaded in the page.
        if (url.contains("sdk_external=true")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            WebviewContext.handleIntent(intent);
            return true;
        }
        return false;
    }

    private boolean tryMailScheme(String url) {
        // Needs at least one colon with text after it: "mailto:a@b" splits into two parts and
        // matches, while a bare "mailto" does not.
        if (url.startsWith("mailto") && url.split(":").length >= 2) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            WebviewContext.handleIntent(intent);
            return true;
        }
        return false;
    }

    private boolean tryInterceptors(WebView view, String url) {
        if (mInterceptors != null && mInterceptors.length > 0 && !mInterceptorConsumed) {
            for (UrlInterceptor interceptor : mInterceptors) {
                // The first interceptor whose test accepts the URL wins; later ones are not asked.
                if (interceptor != null && interceptor.test(url)) {
                    view.stopLoading();

                    // Cancelling stops a timeout error from firing for a load the interceptor has
                    // taken over.
                    if (mTimeoutWatcher != null) {
                        mTimeoutWatcher.cancel();
                    }

                    mInterceptorConsumed = interceptor.intercept(view, url);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean trySmsScheme(String url) {
        if (url.startsWith("sms") && url.split(":").length >= 2) {
            // Only the part between the first and second colon is kept, so "sms:123" becomes
            // "smsto:123".
            String phone = url.split(":")[1];
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
            smsIntent.setData(Uri.parse("smsto:" + phone));
            WebviewContext.handleIntent(smsIntent);
            return true;
        }
        return false;
    }

    private boolean tryTelScheme(String url) {
        if (url.startsWith("tel") && url.split(":").length >= 2) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            WebviewContext.handleIntent(intent);
            return true;
        }
        return false;
    }

    private boolean tryWechatScheme(String url) {
        if (url.startsWith("weixin") && url.split(":").length >= 2) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // On devices where Device.isOhNext() is false, the intent is pinned to a fixed package
            // so no app chooser appears.
            if (!Device.isOhNext()) {
                intent.setPackage("com.tencent.mm");
            }
            WebviewContext.handleIntent(intent);
            return true;
        }
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        AlLog.v("++++++  onPageFinished: %s", url);

        WebSettings ws = view.getSettings();
        // Re-enables automatic image loading in case it was turned off before this load.
        if (!ws.getLoadsImagesAutomatically()) {
            ws.setLoadsImagesAutomatically(true);
        }
        if (mTimeoutWatcher != null) {
            // Clearing the watched URL makes a pending timeout find no match in run() and do
            // nothing.
            mTimeoutWatcher.url = "";
        }

        view.requestFocus();

        // Clearing history on the entry URL makes it the oldest entry, so going back cannot leave
        // the entry page.
        if (url.equals(mWebView.entryUrl)) {
            view.clearHistory();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        AlLog.v(">>>>>>  onPageStarted : %s", url);
        mLoadingUrl = url;
        // An interceptor that matches here stops the load, and no timeout is started for it.
        if (tryInterceptors(view, url)) {
            return;
        }
        // start timeout watcher
        if (mTimeoutWatcher != null) {
            mTimeoutWatcher.startWatch(url);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only main-frame failures count; failures of sub-resources such as images are skipped.
        // Below API 23 the other overload handles errors instead, so each error is handled once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request.isForMainFrame()) {
            String badUrl = request.getUrl().toString();
            String description = error.getDescription().toString();
            int errCode = error.getErrorCode();
            AlLog.v("======  onReceivedError: %s, %s, %d", description, badUrl, errCode);
            handleReceivedError(view, errCode, description, badUrl);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            AlLog.v("-----  onReceivedError: %s, %s, %d", description, failingUrl, errorCode);
            handleReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        String url = request.getUrl().toString();
        int statusCode = errorResponse.getStatusCode();
        AlLog.v("======  onReceivedHttpError: %s, %s, %s", url, request.getRequestHeaders(), statusCode);
        // HTTP status errors are only reported and never reach urlErrorListener.
        NetworkContext.recovery().reportHttp(url, statusCode);
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
        // When the option is set, the load proceeds without asking; otherwise a dialog lets the
        // user proceed or cancel.
        if (AlContext.options().ignoreSslError) {
            handler.proceed();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(Res.string("thee_webview_ssl_error_title"))
                    .setMessage(Res.string("thee_webview_ssl_error_message"))
                    .setPositiveButton(Res.string("thee_action_goon"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.proceed();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(Res.string("thee_action_cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (Device.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String url = request.getUrl().toString();
            AlLog.v("++++++  shouldOverrideUrlLoading: %s", url);
            // Checks run in this order and stop at the first true; "sms" is tested before "tel",
            // so a URL that starts with both is handled as SMS. Returning true keeps the WebView
            // from loading the URL.
            return trySmsScheme(url) || tryTelScheme(url) || tryMailScheme(url) || tryWechatScheme(url) || tryExternalUrl(url) || tryApkUrl(view, url) || tryInterceptors(view, url) || super.shouldOverrideUrlLoading(view, request);
        } else {
            return super.shouldOverrideUrlLoading(view, request);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        AlLog.v("******  shouldOverrideUrlLoading: %s", url);
        // Older entry point with the same check chain as the request-based overload.
        return trySmsScheme(url) || tryTelScheme(url) || tryMailScheme(url) || tryWechatScheme(url) || tryExternalUrl(url) || tryApkUrl(view, url) || tryInterceptors(view, url) || super.shouldOverrideUrlLoading(view, url);
    }

    public class TimeoutWatcher implements Runnable {

        public final Handler handler = new Handler(Looper.getMainLooper());
        public String url;

        private TimeoutWatcher() {
        }

        @Override
        public void run() {
            // Fires only if the page that started watching is still the one loading; a newer
            // onPageStarted or an onPageFinished changes one of these values and suppresses the
            // error.
            if (!TextUtils.isEmpty(url) && url.equals(mLoadingUrl)) {
                if (mWebView.urlErrorListener != null) {
                    mWebView.stopLoading();
                    mWebView.urlErrorListener.onUrlError(url, Res.getString(Res.string("thee_network_error_timeout")));
                }
            }
        }

        public void cancel() {
            url = "";
            // A null token removes every callback on this handler, including any pending run of
            // this watcher.
            handler.removeCallbacksAndMessages(null);
        }

        public void startWatch(String url) {
            // Drops the timer left by a previous load, so only one timeout is pending at a time.
            handler.removeCallbacks(this);
            this.url = url;
            handler.postDelayed(this, TIMEOUT_LOADING_DEFAULT);
        }

    }
}
