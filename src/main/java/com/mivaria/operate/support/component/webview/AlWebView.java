/*
 * Wraps a WebView, with JavaScript and DOM storage turned on, in a FrameLayout, and lays a thin
 * progress bar over it. Loading goes through AlWebClient, which is handed this view. Progress goes
 * through an inner WebChromeClient that drives the bar according to progressStyle. Callers load
 * pages with loadUrl, which also records entryUrl. They reach the page both ways:
 * addJavascriptInterface exposes Java objects to scripts, and invokeJsMethod calls a script
 * function from any thread.
 */
package com.mivaria.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.download.WebkitDownloader;

import org.json.JSONObject;

/**
 * A WebView with the SDK's client, a loading bar and error reporting.
 */
public class AlWebView extends FrameLayout {
    /** The entry URL; its history is cleared once it has loaded. */
    public String entryUrl;
    /** Told when a page fails to load. */
    public OnUrlErrorListener urlErrorListener;
    /** Downloads .apk links; null means a new WebkitDownloader. */
    public WebkitDownloader downloader;

    private final WebView webView;
    private final ProgressBar progressBar;
    /**
     * Starts at 0, so no bar shows until setProgressStyle(1) is called. It is read on every
     * progress callback, so a change applies from the next one.
     */
    private int progressStyle;

    public interface OnUrlErrorListener {
        void onUrlError(String failingUrl, String errorText);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        webView.setId(Res.id("thee_native_webview"));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new AlWebClient(context, this));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The anonymous client reads progressBar through the outer instance when a
                // callback fires, so assigning the field later in the constructor is fine.
                progressBar.setProgress(newProgress);
                // The bar takes every value even while hidden. Example: with style 1, progress 40
                // shows it and 100 hides it; with style 0 it stays hidden throughout.
                progressBar.setVisibility(progressStyle == 1 && newProgress < 100 ? VISIBLE : GONE);
            }
        });
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setVisibility(GONE);
        // Added after the WebView so the FrameLayout draws it on top; with no gravity set, it sits
        // at the top edge and is Res.dip2px(3) tall.
        addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Res.dip2px(3)));
    }

    /**
     * Style 1 shows a bar at the top while a page loads; 0 shows none.
     */
    public void setProgressStyle(int style) {
        progressStyle = style;
    }

    public void loadUrl(String url) {
        entryUrl = url;
        webView.loadUrl(url);
    }

    public void stopLoading() {
        webView.stopLoading();
    }

    @SuppressLint("JavascriptInterface")
    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    /**
     * Calls fn in the page with the JSON text as its string argument, on the main thread.
     */
    public void invokeJsMethod(String fn, String jsonArg) {
        // JSONObject.quote turns the text into a JavaScript string literal, so fn receives a
        // string, not an object: fn cb with {"a":1} runs cb("{\"a\":1}"). Posting to the main
        // handler keeps the WebView call on the UI thread whichever thread calls this.
        AlContext.mainHandler.post(() -> webView.evaluateJavascript(fn + "(" + JSONObject.quote(jsonArg) + ")", null));
    }
}
