/*
 * Bridges a page's JavaScript to native code. registerEvent maps an event to a JS function and
 * handleEvent calls that function. close posts dismiss to the main thread. invoke sends a tool
 * call to DLLImplApk and turns each result into a JS call. JavascriptInterface methods run on a
 * WebView background thread, so they post to the main handler, and the handler map is concurrent.
 */
package com.mivaria.operate.component.web;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.component.webview.AlWebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's bridge for its web pages, exposed as "basicNativeApi". A page registers a JS function
 * for a native event (e.g. "e_back_pressed") and asks to be closed; dismiss() is that close, which
 * the owner of the page's window overrides to close it.
 */
public class BasicJsInterface {
    public final Activity activity;
    public final AlWebView webView;
    /**
     * Written by registerEvent on the JS thread and read by handleEvent on the caller's thread.
     * ConcurrentHashMap allows no null key, so a null event throws.
     */
    private final Map<String, String> handlers = new ConcurrentHashMap<>();

    public BasicJsInterface(Activity activity, AlWebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * The page's fn is called with the event's name when it happens; an empty fn drops it.
     */
    @JavascriptInterface
    public void registerEvent(String event, String fn) {
        // An empty or null fn removes the registration; that is how a page stops listening.
        if (fn == null || fn.isEmpty()) {
            handlers.remove(event);
        } else {
            handlers.put(event, fn);
        }
    }

    @JavascriptInterface
    public void close() {
        // Posted because this runs on the JS thread, while dismiss may close windows.
        AlContext.mainHandler.post(this::dismiss);
    }

    /**
     * The page asked to be closed; the bridge itself holds no window.
     */
    public void dismiss() {
    }

    /**
     * A tool call from the page (speed-up, clicker), run by the impl; each {methodName, args} it
     * calls back with is called in the page, args as JSON text.
     */
    @JavascriptInterface
    public void invoke(String api, String args) {
        AlContext.mainHandler.post(() -> {
            try {
                // args must be the text of a JSON object; anything else goes to the catch and the
                // page hears nothing. Each result's args goes through String.valueOf, so a missing
                // args reaches the page as the text null.
                DLLImplApk.singleton().invoke(activity, api, new JSONObject(args),
                        result -> webView.invokeJsMethod(result.optString("methodName"), String.valueOf(result.opt("args"))));
            } catch (JSONException e) {
                AlLog.e(e, "[JS] invoke %s: bad args %s", api, args);
            }
        });
    }

    /**
     * Hands a native event to the page's handler; false when the page registered none.
     */
    public boolean handleEvent(String event) {
        // Example: after registerEvent("e_back_pressed", "onBack"), handleEvent("e_back_pressed")
        // calls onBack("e_back_pressed") and returns true; an event with no registration returns
        // false.
        String fn = handlers.get(event);
        if (fn == null) {
            return false;
        }
        // Called synchronously on the caller's thread, so callers must already be on the thread
        // the web view requires.
        webView.invokeJsMethod(fn, event);
        return true;
    }
}
