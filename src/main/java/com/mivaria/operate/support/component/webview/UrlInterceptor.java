/*
 * Pairs a filter with a handler, so one object answers both whether a URL is its own and whether
 * it consumed it.
 */
package com.mivaria.operate.support.component.webview;

import android.webkit.WebView;

/**
 * Takes over the URLs it selects: test picks a URL, intercept handles it and says if it consumed it.
 */
public interface UrlInterceptor {
    boolean test(String url);

    boolean intercept(WebView view, String url);
}
