/*
 * Shows the captcha page in a dialog and reports one result code when the dialog closes. The url
 * is built once, at construction, from the captcha api and the common params. The page's script
 * calls captchaNativeApi.onResult, which stores the code and dismisses the dialog. The dismiss
 * listener then passes resultCode to the subclass's onCaptchaResult.
 */
package com.mivaria.operate.recharge.order;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.HtmlDialog;
import com.mivaria.operate.support.network.Request;

/**
 * The platform's captcha page, asked for before it takes an order. The page hands its result to
 * captchaNativeApi.onResult and closes; closing it otherwise evades the captcha (1).
 */
public abstract class OrderCaptcha extends HtmlDialog {
    /**
     * Stays 1 unless the page reports a code, so a dialog closed any other way reports 1.
     */
    public int resultCode = 1;

    public OrderCaptcha(Activity activity) {
        super(activity, Request.get().api(ApiProvider.captchaApi()).params(OperateProvider.getInstance().getCommonParams()).url(),
                0, new Builder().layout(Res.layout("thee_ope_component_general_html_fragment")));
        // Every dismissal ends here, whether the page or the user closed the dialog.
        setOnDismissListener(dialog -> onCaptchaResult(resultCode));
    }

    public abstract void onCaptchaResult(int resultCode);

    @Override
    public void initWebView() {
        // Set before super.initWebView, whose null check then keeps this view. The interface must
        // be added before the load so the page can find it.
        webView = findViewById(Res.id("thee_webview_parent"));
        addJavascriptInterface(new CaptchaNativeApi(), "captchaNativeApi");
        super.initWebView();
    }

    public class CaptchaNativeApi {
        @JavascriptInterface
        public void onResult(int code) {
            resultCode = code;
            // JavascriptInterface methods run on a WebView background thread, so the dismiss is
            // posted to the main thread.
            AlContext.mainHandler.post(OrderCaptcha.this::dismiss);
        }
    }
}
