/*
 * Loads url into an AlWebView once the dialog's content exists. onShowContent calls initWebView,
 * which picks the web view, registers this dialog as its url error listener and loads the page. On
 * an error, onUrlError shows the layout's error container with the message and a close button.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.webview.AlWebView;

/**
 * A dialog showing a web page; a page that fails to load is replaced by an error view.
 */
public class HtmlDialog extends AbsDialog implements AlWebView.OnUrlErrorListener {
    public AlWebView webView;
    public final String url;
    public final int mode;

    public HtmlDialog(Activity activity, String url, int mode, Builder builder) {
        super(activity, builder);
        this.url = url;
        this.mode = mode;
    }

    @Override
    public void onShowContent() {
        super.onShowContent();
        initWebView();
    }

    /**
     * Sets up the web view (the layout's thee_webview_parent, unless a subclass chose one) and
     * loads the url.
     */
    public void initWebView() {
        if (webView == null) {
            webView = findViewById(Res.id("thee_webview_parent"));
        }
        // Set before loadUrl so that an error on the very first load is reported.
        webView.urlErrorListener = this;
        webView.loadUrl(url);
    }

    public void addJavascriptInterface(Object object, String name) {
        // Only valid once webView is set, which happens inside initWebView or in a subclass's
        // override before it.
        webView.addJavascriptInterface(object, name);
    }

    @Override
    public void onUrlError(String url, String message) {
        View error = contentView.findViewById(Res.id("thee_webview_error_view_container"));
        error.setVisibility(View.VISIBLE);
        ((TextView) contentView.findViewById(Res.id("thee_webview_error_view_message"))).setText(message);
        // Close goes through onBackPressed, which cancels the dialog only when it is cancelable.
        contentView.findViewById(Res.id("thee_webview_error_view_close")).setOnClickListener(v -> onBackPressed());
    }
}
