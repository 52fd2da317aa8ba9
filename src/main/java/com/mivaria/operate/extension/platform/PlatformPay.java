/*
 * Runs a payment requested from JS and reports to a Listener. pay validates the order, passes it
 * to the channel implementation and reports the first result through onPayFinished. A code 2
 * result registers lifecycle callbacks, so resumes of the paying activity run an order inquiry
 * whose outcome goes to onPayStatus. This continues until a code 0 inquiry, release or the next
 * pay removes the callbacks. State lives in fields, so one instance follows one order at a time,
 * and each pay resets it.
 */
package com.mivaria.operate.extension.platform;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.recharge.channel.AbsPayImpl;
import com.mivaria.operate.recharge.inquiry.Inquiry;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.component.ActivityLifecycle;
import com.mivaria.operate.support.component.webview.AlWebView;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Js 下单。
 *
 */
public class PlatformPay {

    /**
     * Order parsed from the latest pay call's JSON; notifyResult and inquireOrder read it again.
     */
    public PlatformOrder order;
    /**
     * Null after a pay call whose order fails validation.
     */
    public Listener resultListener;

    /**
     * Non-null only while an inquiry-on-resume registration is active.
     */
    public ActivityLifecycle lifecycleCallback;

    // 订单补查
    public boolean inquiring;

    // 支付结果码
    public int lastCode;

    /**
     * Resets state before each order and drops any lifecycle callback left from a previous one. A
     * nonzero validate() result is passed to a toast, and the listener is not called.
     */
    public void pay(Activity activity, String orderJsonStr, Listener listener) {
        AlLog.v("[FAB] receive js pay request: %s", orderJsonStr);

        order = new PlatformOrder(orderJsonStr);
        inquiring = false;
        lastCode = -1;
        unregisterLifecycle(activity);
        resultListener = null;

        AlLog.v("[FAB] create order from js args: %s", order);

        int nativeErrRes;

        if ((nativeErrRes = order.validate()) == 0) {
            resultListener = listener;

            // If no implementation exists for the channel and type, the listener gets code 3 with
            // the no-channel message.
            AbsPayImpl payImpl = AbsPayImpl.create(order.getPayChannel(), order.getPayType());

            String orderId = order.getOrderId();
            if (payImpl != null) {
                payImpl.pay(activity, order, result -> {
                    int code = result.code();

                    resultListener.onPayFinished(result.success(), code, result.message(), orderId);

                    // Code 2 leaves lastCode at -1, so the first resume after registration runs an
                    // inquiry. Other codes are stored and no inquiry is scheduled.
                    if (code == 2) {
                        // 补查订单
                        registerLifecycle(activity);
                    } else {
                        lastCode = code;
                    }
                });
            } else {
                resultListener.onPayFinished(false, 3,
                        Res.getString(Res.string("thee_ope_pay_status_failed_details_no_channel")),
                        orderId);
            }
        } else {
            ActivityExt.toast(nativeErrRes);
        }
    }

    /**
     * Removes the lifecycle callback so it does not keep inquiring after the caller is done with
     * this activity.
     */
    public void release(Activity activity) {
        unregisterLifecycle(activity);
    }

    public final void notifyResult(boolean success, int code, String message) {
        resultListener.onPayStatus(success, code, message, order.getOrderId());
    }

    /**
     * The inquiring flag drops repeat calls until the current inquiry answers; every answer
     * dismisses the progress dialog and clears the flag. Code 0 reports success and stops further
     * inquiries, code 2 reports processing, and any other code reports failure with the inquiry's
     * message.
     */
    public final void inquireOrder(Activity activity) {
        if (inquiring) {
            return;
        }
        inquiring = true;
        final ProgressDialog dialog = ProgressDialog.show(activity, Res.string("thee_ope_pay_inquiring"));
        final AlListener listener = wrapperResult -> {
            AlLog.v("///////------: %s", wrapperResult);
            int code = wrapperResult.code();
            lastCode = code;

            switch (code) {
                case 0:
                    notifyResult(true, 0,
                            Res.getString(Res.string("thee_ope_pay_status_success_subject")));
                    unregisterLifecycle(activity);
                    break;

                case 2:
                    notifyResult(true, 2,
                            Res.getString(Res.string("thee_ope_pay_status_processing_subject")));
                    break;

                default:
                    notifyResult(false, code, wrapperResult.message());
                    break;
            }
            dialog.dismiss();
            inquiring = false;
        };
        new Inquiry(order.getOrderId(), order.getPayChannel(), listener).start();
    }

    /**
     * Reacts only to resumes of the activity that paid, and does nothing while lastCode is 0.
     */
    public final void registerLifecycle(Activity activity) {
        lifecycleCallback = new ActivityLifecycle() {

            @Override
            public void onActivityResumed(Activity target) {
                super.onActivityResumed(target);

                if (activity == target) {
                    if (lastCode != 0) inquireOrder(target);
                }
            }

        };
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallback);
    }

    /**
     * Does nothing when no callback is registered; otherwise it unregisters the callback and
     * clears the field.
     */
    public final void unregisterLifecycle(Activity activity) {
        if (lifecycleCallback != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallback);
            lifecycleCallback = null;
        }
    }

    /**
     * Each event becomes a JSON object with success, code, message and orderId, passed to the
     * named JS function. A null web view or an empty callback name drops the event, and a JSON
     * error is ignored.
     */
    public static Listener createJsListener(final AlWebView webView,
                                            final String finishedCallback, final String statusCallback) {
        return new Listener() {
            @Override
            public void onPayFinished(boolean success, int code, String msg, String orderId) {
                this.dispatch(finishedCallback, success, code, msg, orderId);
            }

            @Override
            public void onPayStatus(boolean success, int code, String msg, String orderId) {
                this.dispatch(statusCallback, success, code, msg, orderId);
            }

            public final void dispatch(String callback, boolean success, int code, String msg, String orderId) {
                if (webView == null || TextUtils.isEmpty(callback)) return;

                JSONStringer stringer = new JSONStringer();
                try {
                    String arg = stringer.object()
                            .key("success").value(success)
                            .key("code").value(code)
                            .key("message").value(msg)
                            .key("orderId").value(orderId)
                            .endObject()
                            .toString();
                    webView.invokeJsMethod(callback, arg);
                } catch (JSONException ignored) {
                }
            }
        };
    }

    /**
     * onPayFinished carries the first result from the pay channel; onPayStatus carries the inquiry
     * results that follow a resume.
     */
    public interface Listener {

        void onPayFinished(boolean success, int code, String msg, String orderId);

        void onPayStatus(boolean success, int code, String msg, String orderId);

    }

}
