/*
 * Shows a web-page payment sheet for one order and links that page to native payment and
 * order-inquiry code. open builds and shows the dialog. initWebView exposes PayNativeApi and a
 * BasicJsInterface to the page. The page's pay call loads the request into the shared ApiRecharge
 * order model, runs the channel implementation and returns the result through a stored JavaScript
 * callback. When a channel reports status 2, the time is recorded and a lifecycle listener is
 * registered, so that resuming the activity, or refocusing the dialog more than 2 seconds later,
 * calls inquire. Dismissing the dialog removes the retain dialog, the lifecycle listener, the
 * recharge state, the floating button and the login observer.
 */
package com.mivaria.operate.recharge;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.component.web.BasicJsInterface;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.channel.AbsPayImpl;
import com.mivaria.operate.recharge.inquiry.Inquiry;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.report.LogEvent;
import com.mivaria.operate.report.dist.DistReporter;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedJSON;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.HtmlDialog;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.component.ActivityLifecycle;

import java.math.BigDecimal;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 支付对话框
 */
public class PayDialog extends HtmlDialog implements Observer {

    /**
     * The order passed to open; order() serialises it for the page.
     */
    public final TheeOrder order;
    public final Activity activity;

    /**
     * Created on first use by showRetainDialog and set back to null by dismissRetainDialog, so at
     * most one is referenced at a time.
     */
    public PayRetainDialog retainDialog;

    /**
     * -1 means there is no usable pay result yet; it is also set when a channel message contains
     * "3011".
     */
    public static final int NO_STATUS = -1;

    /**
     * Set just before an Inquiry starts and cleared at the end of its listener, so repeated focus,
     * resume or refresh calls don't start overlapping inquiries.
     */
    public boolean inquiring;
    /**
     * Last code from a pay or inquiry result: 2 enables the refocus inquiry, and 0 stops the
     * resume inquiry.
     */
    public int payStatus = NO_STATUS;
    /**
     * Wall-clock millis when a channel returned status 2; 0 means that has not happened.
     */
    public long payTime;
    public ActivityLifecycle activityLifecycle;

    public final PayNativeApi nativeApi = new PayNativeApi();
    public BasicJsInterface jsInterface;

    /**
     * Static, so every PayDialog instance shares one recharge state; the dismiss listener resets
     * it.
     */
    public static final ApiRecharge apiRecharge = ApiRecharge.getInstance();

    /**
     * Shows the floating button under the PAY_DIALOG source; the dismiss listener hides that same
     * source.
     */
    public static void open(Activity activity, String requestUrl, TheeOrder order) {
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .cancelable(true)
                .transition(Res.style("Thee.Operate.Pay.Dialog.Anim"))
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .layout(Res.layout("thee_ope_pay_order_dialog"));

        PayDialog payDialog = new PayDialog(activity, requestUrl, order, builder);

        payDialog.show();

        OperateProvider.getInstance().getFabController().show(FabController.ShowSource.PAY_DIALOG);
    }

    /**
     * Registers with OperateProvider as an observer so update can close the dialog; the dismiss
     * listener removes the registration again.
     */
    public PayDialog(Activity ctx, String requestUrl, TheeOrder order, Builder builder) {
        super(ctx, requestUrl, 2, builder);
        this.order = order;
        activity = ctx;

        // Closes the retain dialog first and unregisters the lifecycle callback, so a later resume
        // of the activity can't start an inquiry for a closed dialog.
        setOnDismissListener(dialog -> {
            dismissRetainDialog();
            unregisterLifecycle();

            apiRecharge.reset();

            OperateProvider.getInstance().getFabController().hide(FabController.ShowSource.PAY_DIALOG);
            OperateProvider.getInstance().removeObserver(this);
        });

        setCanceledOnTouchOutside(false);

        OperateProvider.getInstance().addObserver(this);
    }

    @Override
    public void initWebView() {
        // Hardware acceleration is enabled and webView is assigned before super.initWebView runs.
        ActivityExt.enableHardwareAcceleration(getWindow());

        webView = findViewById(Res.id("thee_webview_parent"));
        webView.setProgressStyle(1);

        super.initWebView();

        // Kept across repeated initWebView calls, so the page keeps one basicNativeApi object.
        if (jsInterface == null) {
            jsInterface = new BasicJsInterface(activity, webView);
        }
        addJavascriptInterface(jsInterface, "basicNativeApi");

        // The page reaches the pay bridge under the name "payNativeApi".
        addJavascriptInterface(nativeApi, PayNativeApi.exposedName);
    }

    @Override
    public void show() {
        // Size and gravity are set after super.show. Example: in portrait with a 1920 px screen
        // height, the sheet is 1440 px tall and at the bottom; in landscape with a 2400 px screen
        // width, it is 1200 px wide at the end edge.
        super.show();

        Window window = getWindow();

        if (window != null) {
            if (TheeOperate.getOptions().isPortrait()) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, Res.screenHeight() * 3 / 4);
                window.setGravity(Gravity.BOTTOM);
            } else {
                window.setLayout(Res.screenWidth() / 2, ViewGroup.LayoutParams.MATCH_PARENT);
                window.setGravity(Gravity.END);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When the load-error view is visible, back closes the dialog directly. Otherwise the page
        // first gets "e_back_pressed" and the dialog closes only if handleEvent returns false.
        View error = findViewById(Res.id("thee_webview_error_view_container"));

        if (error != null && error.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        } else {
            if (jsInterface != null) {
                if (!jsInterface.handleEvent("e_back_pressed")) {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus change, gained or lost.
        hideVirtualNavigation();

        // activityLifecycle is non-null only after a channel returned status 2.
        if (hasFocus && activityLifecycle != null) {
            AlLog.v("[PAY] PayDialog focused, payStatus: %s", payStatus);

            long now = System.currentTimeMillis();
            // 暂定2s之内退到后台并且还回到当前界面的，不做处理；2s之外退到后台再回到当前界面的，进行loading后再查单.
            if (payTime > 0 && now - payTime > 2000 && payStatus == 2) {// 支付回来 && 后台回来 && 2s左右 &&处理中
                // Example: with payTime 10000, a refocus at 12500 inquires (2500 > 2000), while a
                // refocus at 11500 does nothing.
                inquire(activity);
            }
        }
    }

    private void hideVirtualNavigation() {
        // Navigation is hidden only in landscape; when options are null, nothing is hidden.
        TheeOptions options = TheeOperate.getOptions();
        if (options != null && !options.isPortrait()) {
            ActivityExt.hideVirtualNavigation(getWindow());
        }
    }

    /**
     * Registers the callback once, on the first status 2. The identity check on the resumed
     * activity ignores other activities, and any payStatus except 0 triggers an inquiry.
     */
    public void registerLifecycle() {
        final Activity context = activity;
        if (activityLifecycle == null) {
            activityLifecycle = new ActivityLifecycle() {
                @Override
                public void onActivityResumed(Activity activity) {
                    super.onActivityResumed(activity);
                    if (context == activity && payStatus != 0) {
                        inquire(activity);
                    }
                }
            };
            activity.getApplication().registerActivityLifecycleCallbacks(activityLifecycle);
        }
    }

    public void unregisterLifecycle() {
        if (activityLifecycle != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(activityLifecycle);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Any notification from OperateProvider sets recharge status 5 with the login-changed
        // message, then dismisses, which runs the full teardown.
        apiRecharge.status().code(5)
                .messageRes(Res.string("thee_ope_pay_status_abort_login_status_changed"));
        dismiss();
    }

    /**
     * Does nothing while an inquiry is running or when recharge is inactive. In the listener,
     * inactive recharge gives code 3 with the broken-state message; 0 succeeds; 2 is sent as
     * success=true with the processing text; any other code fails with the result message. The
     * progress dialog is closed and the flag cleared on every path.
     */
    public final void inquire(Activity activity) {
        if (!inquiring) {
            if (apiRecharge.isActive()) {
                inquiring = true;
                final ProgressDialog progressDialog = ProgressDialog.show(activity, Res.string("thee_ope_pay_inquiring"));
                AlListener<AlResult<?>> listener = result -> {
                    AlLog.v("[PAY] ///////------: %s", result);
                    LogEvent.log("[PAY] ///////------: %s", result);
                    if (apiRecharge.isActive()) {
                        int status = result.code();
                        apiRecharge.status().code(status).message(result.message());
                        if (status == 0) {
                            payStatus = status;
                            nativeApi.onInquiryResult(true, 0, Res.getString(Res.string("thee_ope_pay_status_success_subject")));
                        } else if (status != 2) {
                            payStatus = status;
                            nativeApi.onInquiryResult(false, status, result.message());
                        } else {
                            payStatus = 2;
                            nativeApi.onInquiryResult(true, 2, Res.getString(Res.string("thee_ope_pay_status_processing_subject")));
                        }
                    } else {
                        payStatus = 3;
                        nativeApi.onInquiryResult(false, 3, Res.getString(Res.string("thee_error_broken_state")));
                    }

                    progressDialog.dismiss();
                    inquiring = false;
                };
                // Queries by the order id and channel held in the shared order model, which pay
                // filled in.
                new Inquiry(apiRecharge.orderModel().orderId(), apiRecharge.orderModel().channel(), listener).start();
            }
        }
    }

    public static ApiRecharge getRecharge() {
        return apiRecharge;
    }

    /**
     * JavaScript-interface methods are called on a WebView background thread, which is why the
     * methods that touch views or dialogs post to the UI thread.
     */
    public class PayNativeApi {

        static final String exposedName = "payNativeApi";

        /**
         * Stored by pay; while null, onResult sends nothing for that kind of result.
         */
        String payCallback;
        String inquiryCallback;

        @JavascriptInterface
        public void pay(String reqJsonStr, String callback, String inquiryCallback) {
            AlLog.v("[PAY] receive js pay request: %s, %s", reqJsonStr, callback, inquiryCallback);
            LogEvent.log("[PAY] receive js pay request: %s, %s", reqJsonStr, callback, inquiryCallback);
            // A failed validate returns a nonzero string resource id; that id is toasted and no
            // callback is stored or invoked.
            activity.runOnUiThread(() -> {
                OrderModel om = getRecharge().orderModel();
                om.parse(reqJsonStr);
                AlLog.v("[PAY] parse js pay request: %s", om);
                LogEvent.log("[PAY] parse js pay request: %s", om);
                int errRes = om.validate();
                if (errRes != 0) {
                    ActivityExt.toast(errRes);
                    return;
                }

                // Status is set to -1 before the channel runs, so stale codes from an earlier
                // attempt are cleared.
                getRecharge().status().code(-1);

                payCallback = callback;
                this.inquiryCallback = inquiryCallback;

                dismissRetainDialog();

                // With no implementation for the channel, the page gets failure code 3 through the
                // pay callback.
                AbsPayImpl payImpl = AbsPayImpl.of(om.channel());
                if (payImpl != null) {
                    payImpl.pay(activity, om, result -> {

                        // The page callback is sent before the shared status and payStatus are
                        // updated.
                        onPayResult(result);
                        String message = result.message();
                        apiRecharge.status().code(result.code()).message(message);

                        // Status 2 records the time and registers the resume listener for later
                        // inquiry.
                        if (result.code() == 2) {

                            payStatus = 2;
                            payTime = System.currentTimeMillis();
                            registerLifecycle();
                        } else {
                            // A message containing "3011" sets payStatus to NO_STATUS and recharge
                            // status to -2; any other code is copied into payStatus.
                            if (message.indexOf("3011") > -1) {
                                payStatus = NO_STATUS;
                                apiRecharge.status().code(-2);
                            } else {
                                payStatus = result.code();
                            }
                        }
                    });
                } else {
                    onPayResult(false, 3,
                            Res.getString(Res.string("thee_ope_pay_status_failed_details_no_channel")));
                }
            });
        }

        @JavascriptInterface
        public void refresh() {
            // Goes through inquire, so the same in-flight and active checks apply.
            inquire(activity);
        }

        @JavascriptInterface
        public void dismiss() {
            PayDialog.this.dismiss();
        }

        @JavascriptInterface
        public String order() throws JSONException {
            JSONStringer jsonStringer = new JSONStringer();
            // The amount goes through String.valueOf into BigDecimal, and the regex removes a
            // matched character followed by trailing zeros: "6.0" becomes "6".
            BigDecimal bd = new BigDecimal(String.valueOf(order.money()));
            jsonStringer.object()
                    .key("money").value(String.valueOf(bd).replaceAll(".0+$", ""))
                    .key("mark").value(order.mark())
                    .key("commodity").value(order.commodity())
                    .key("serverId").value(order.serverId())
                    .key("serverName").value(order.serverName())
                    .key("roleId").value(order.roleId())
                    .key("roleName").value(order.roleName())
                    .key("roleLevel").value(order.roleLevel())
                    .endObject();
            return jsonStringer.toString();
        }

        @JavascriptInterface
        public String memoChannel() {
            // Returns the channel remembered by PayPref for the page to preselect.
            return PayPref.memoChannel();
        }

        @JavascriptInterface
        public void onPayFinished(String channel, String statusJsonStr) throws JSONException {
            // Overwrites the channel on the shared model before reporting; optInt gives 0 when
            // "code" is missing, and malformed JSON throws JSONException.
            OrderModel o = getRecharge().orderModel();
            o.setChannel(channel);

            DistReporter.report(o, new JSONObject(statusJsonStr).optInt("code"));
        }

        /**
         * Drops the result when recharge is no longer active or there is no webView. Otherwise it
         * calls the named JavaScript function with {success, code, message, orderId}.
         */
        private void onResult(String callback, boolean success, int status, String message) {
            if (callback != null) {
                if (!getRecharge().isActive() || webView == null) {
                    return;
                }
                String chainedJsonStr = new ChainedJSON()
                        .put("success", success)
                        .put("code", status)
                        .put("message", message)
                        .put("orderId", getRecharge().orderModel().orderId())
                        .toString();
                webView.invokeJsMethod(callback, chainedJsonStr);
            }
        }

        private void onPayResult(AlResult<?> result) {
            onPayResult(result.success(), result.code(), result.message());
        }

        private void onPayResult(boolean success, int status, String message) {
            onResult(payCallback, success, status, message);
        }

        /**
         * Unlike pay results, inquiry results are also reported to DistReporter, but only for
         * status 0.
         */
        private void onInquiryResult(boolean success, int status, String message) {
            onResult(inquiryCallback, success, status, message);

            if (status == 0) {
                DistReporter.report(ApiRecharge.getInstance().orderModel(), status);
            }
        }

        @JavascriptInterface
        public void clearHistory() {
            activity.runOnUiThread(() -> {
                // The inner WebView is looked up by id on the UI thread; clearing is skipped if it
                // isn't found.
                WebView nativeWebView = webView.findViewById(Res.id("thee_native_webview"));
                if (nativeWebView != null) {
                    nativeWebView.clearHistory();
                }
            });
        }

        @JavascriptInterface
        public void showRetainDialog(String requestUrl) {

            activity.runOnUiThread(() -> {
                AlLog.v("[PAY] show retain dialog: ‘%s’， pay status", requestUrl, payStatus);
                // An existing instance is shown again with the URL it was created with; an empty
                // URL only shows a toast.
                if (!TextUtils.isEmpty(requestUrl)) {
                    if (retainDialog == null) {
                        AlLog.v("[PAY] create pay retain dialog");
                        retainDialog = new PayRetainDialog(activity, requestUrl);
                    }
                    retainDialog.show();
                } else {
                    ActivityExt.toast(Res.string("thee_ope_pay_status_failed_details_e_data"));
                }
            });

        }
    }

    public final void dismissRetainDialog() {
        // The field is copied and then set to null, so calls after the first one find null and do
        // nothing.
        final PayRetainDialog retainDialog = this.retainDialog;
        if (retainDialog != null) {
            retainDialog.dismiss();
            this.retainDialog = null;
        }
    }

    /**
     * Overlay page opened from the payment page. Its bridge lets the user leave payment entirely
     * or return to it.
     */
    public class PayRetainDialog extends HtmlDialog {

        public PayRetainDialog(Activity ctx, String requestUrl) {
            super(ctx, requestUrl, 2,
                    new Builder().cancelable(true)
                            .theme(Res.style("Thee.Operate.Pay.Retain.Dialog"))
                            .width(Res.dimen("thee_dialog_width_large"))
                            .transition(Res.style("Thee.Operate.Pay.Dialog.Anim"))
                            .layout(Res.layout("thee_ope_component_general_html_fragment")));

            // However the overlay closes, the outer reference is cleared, so the next
            // showRetainDialog builds a new one.
            setOnDismissListener(dialog -> PayDialog.this.dismissRetainDialog());

            setCanceledOnTouchOutside(false);
        }

        @Override
        public void initWebView() {
            // Makes the container, the wrapper view and the inner WebView transparent before
            // super.initWebView loads content.
            ViewGroup webviewContainer = findViewById(Res.id("thee_webview_body_container"));

            if (webviewContainer != null) {
                webviewContainer.setBackgroundColor(Color.TRANSPARENT);
            }

            webView = findViewById(Res.id("thee_webview_parent"));
            webView.setProgressStyle(1);
            webView.setBackgroundColor(Color.TRANSPARENT);

            WebView nativeWebView = webView.findViewById(Res.id("thee_native_webview"));
            nativeWebView.setBackgroundColor(Color.TRANSPARENT);

            super.initWebView();

            // A page-side dismiss also runs this dialog's back handling, which closes the payment
            // dialog too when the error view is showing.
            BasicJsInterface jsInterface = new BasicJsInterface(activity, webView) {
                @Override
                public void dismiss() {
                    super.dismiss();
                    PayRetainDialog.this.onBackPressed();
                }
            };
            addJavascriptInterface(jsInterface, "basicNativeApi");

            addJavascriptInterface(new PayRetainNativeApi(), PayRetainNativeApi.exposedName);
        }

        @Override
        public void onBackPressed() {
            View error = findViewById(Res.id("thee_webview_error_view_container"));

            // If the page failed to load, backing out of the overlay also closes the payment
            // dialog.
            if (error != null && error.getVisibility() == View.VISIBLE) {
                super.onBackPressed();
                PayDialog.this.dismiss();
            } else {
                super.onBackPressed();
            }
        }

        @Override
        public void show() {
            super.show();

            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                // 90% by 80% of the screen: on 1080×1920 that is 972×1536 px.
                params.width = Res.screenWidth() * 9 / 10;
                params.height = Res.screenHeight() * 4 / 5;
                window.setAttributes(params);
            }
        }

        @Override
        public void onUrlError(String errorUrl, String failingUrl) {
            super.onUrlError(errorUrl, failingUrl);

            // The close button on the error view dismisses only this overlay, not the payment
            // dialog.
            View closeView = contentView.findViewById(Res.id("thee_webview_error_view_close"));
            if (closeView != null) {
                closeView.setOnClickListener(v -> dismiss());
            }
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // Uses the outer dialog's rule, so navigation is hidden only in landscape.
            PayDialog.this.hideVirtualNavigation();
        }
    }

    /**
     * leaveNow closes both dialogs on the UI thread; goonPay closes only the overlay, leaving the
     * payment page open.
     */
    public class PayRetainNativeApi {
        static final String exposedName = "payRetainNativeApi";

        @JavascriptInterface
        public void leaveNow() {
            activity.runOnUiThread(() -> {
                dismissRetainDialog();
                PayDialog.this.dismiss();
            });
        }

        @JavascriptInterface
        public void goonPay() {
            activity.runOnUiThread(() -> {
                AlLog.v("[PAY] dismiss retain dialog");
                dismissRetainDialog();
            });
        }
    }
}
