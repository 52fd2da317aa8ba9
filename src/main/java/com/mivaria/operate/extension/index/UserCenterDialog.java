package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.mivaria.operate.component.web.BasicJsInterface;
import com.mivaria.operate.extension.platform.PlatformPay;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.HtmlDialog;
import com.mivaria.operate.support.network.Request;

/**
 * The user center: the platform's page on a tab, over the game, laid out and closed through
 * UserCenterNewHandler. A placeholder pane stands over the page until it has loaded.
 */
public class UserCenterDialog extends HtmlDialog {
    private boolean reusable = true;
    public BasicJsInterface jsInterface;
    public final PlatformPay platformPay = new PlatformPay();
    public final BroadcastReceiver closeReceiver;
    public final UserCenterNewHandler.CustomDisplayListener displayListener = new UserCenterNewHandler.CustomDisplayListener() {
        @Override
        public void onDisplayChanged(int displayId) {
            UserCenterNewHandler.needRefresh = true;
            UserCenterNewHandler.adjustDialogLayout(UserCenterDialog.this);
            UserCenterNewHandler.applyNotchCutout(getWindow());
        }
    };

    public UserCenterDialog(Activity activity, String tab) {
        super(activity, Request.get().api(ApiProvider.userCenterApi()).params(OperateProvider.getInstance().getCommonParams())
                .params("tab", tab == null ? "" : tab).url(), 0, new Builder()
                .theme(Res.style("Thee.Operate.UserCenter"))
                .layout(Res.layout("thee_ope_user_center_dialog")));
        setOwnerActivity(activity);
        closeReceiver = UserCenterNewHandler.registerCloseReceiver(activity, this);
        UserCenterNewHandler.registerDisplayListener(activity, displayListener);
    }

    /**
     * The bridge and the load watcher are set before the page loads.
     */
    @Override
    public void initWebView() {
        webView = findViewById(Res.id("thee_webview_parent"));
        jsInterface = new BasicJsInterface(getOwnerActivity(), webView) {
            @Override
            public void dismiss() {
                super.dismiss();
                UserCenterNewHandler.closeUserCenter(getOwnerActivity());
            }

            /**
             * The page pays an order: finishedCallback gets the pay result, statusCallback each later inquiry's.
             */
            @JavascriptInterface
            public void pay(String orderJson, String finishedCallback, String statusCallback) {
                activity.runOnUiThread(() -> platformPay.pay(activity, orderJson,
                        PlatformPay.createJsListener(webView, finishedCallback, statusCallback)));
            }
        };
        addJavascriptInterface(jsInterface, "basicNativeApi");
        ((WebView) webView.findViewById(Res.id("thee_native_webview"))).setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    UserCenterNewHandler.setPlaceholderVisibility(UserCenterDialog.this, View.GONE);
                }
            }
        });
        super.initWebView();
    }

    @Override
    public void onShowContent() {
        super.onShowContent();
        UserCenterNewHandler.setupImmersiveWindow(getWindow());
        UserCenterNewHandler.adjustDialogLayout(this);
        UserCenterNewHandler.setPlaceholderVisibility(this, View.VISIBLE);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        UserCenterNewHandler.applyNotchCutout(getWindow());
    }

    @Override
    public void show() {
        super.show();
        EventId.EventAttribute.startTime = System.currentTimeMillis();
    }

    @Override
    public void onBackPressed() {
        UserCenterNewHandler.closeUserCenter(getOwnerActivity());
    }

    public boolean isReusable() {
        return reusable;
    }

    public void setReusable(boolean reusable) {
        this.reusable = reusable;
    }

    public void release() {
        platformPay.release(getOwnerActivity());
        UserCenterNewHandler.unregisterCloseReceiver(getOwnerActivity(), closeReceiver);
        UserCenterNewHandler.unregisterDisplayListener(getOwnerActivity(), displayListener);
    }
}
