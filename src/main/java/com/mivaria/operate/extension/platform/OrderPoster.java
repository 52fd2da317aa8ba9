/*
 * Places a platform order and turns the response into a result for the listener. placeOrder stores
 * the POST request in the request field and then postOrder runs it, so placeOrder must come first.
 * A captcha response shows a captcha and, for any captcha result other than 1, runs the same
 * stored request again. An abnormal-purchase response shows its dialog and reports failure at
 * once, without waiting for the dialog.
 */
package com.mivaria.operate.extension.platform;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.aga.PayAgaDialog;
import com.mivaria.operate.recharge.order.OrderCaptcha;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单请求提交、响应处理。
 *
 */
class OrderPoster {

    // 接口错误码
    public static final int CODE_OK = 200; // 成功
    public static final int CODE_CAPTCHA = 8999; // 需要验证码
    public static final int CODE_AGA = 9000; // 异常购买行为

    // [POST] 创建订单
    public static final String PLACE_ORDER_URL = ApiProvider.BASE_URL + "trade-placeOrder";

    /**
     * Built by placeOrder and reused unchanged by captcha retries; it is null before placeOrder
     * runs.
     */
    public Request request;

    public OrderPoster() {

    }

    /**
     * A transport failure passes the wrapper result on as it is. With code 200, the data object is
     * delivered only if it carries a non-empty order_id; otherwise the listener gets code 3 with
     * the illegal-response message. Unknown codes give code 3 with the server message.
     */
    public final void postOrder(Activity activity, PlatformOrder order, AlListener<JSONObject> listener) {
        request.execute(PostResult.class, wrapperResult -> {
            if (wrapperResult.success()) {
                PostResult result = wrapperResult.data();

                if (result.code == CODE_OK) {
                    if (result.hasOrderId()) {
                        listener.onFinished(new AlResult<>(AlResult.OK, result.data));
                    } else {
                        listener.onFinished(new AlResult<>(3, false,
                                Res.string("thee_ope_uc_pay_order_ext_response_illegal")));
                    }
                } else if (result.code == CODE_CAPTCHA) {
                    showCaptcha(activity, order, listener);
                } else if (result.code == CODE_AGA) {
                    showAgaPayment(activity, result.data, listener);
                } else {
                    listener.onFinished(new AlResult<>(3, false, result.message));
                }
            } else {
                listener.onFinished(new AlResult<>(wrapperResult));
            }
        });
    }

    /**
     * Captcha result 1 ends the order with code 1 and the evaded message. Any other result posts
     * again, which can show another captcha if the server asks for one again.
     */
    public final void showCaptcha(Activity activity, PlatformOrder order, AlListener<JSONObject> listener) {
        OrderCaptcha captcha = new OrderCaptcha(activity) {

            @Override
            public void onCaptchaResult(int resultCode) {
                if (resultCode == 1) {
                    listener.onFinished(new AlResult<JSONObject>(1, false,
                            Res.string("thee_ope_pay_captcha_msg_evaded")));
                    return;
                }
                postOrder(activity, order, listener);
            }

        };
        captcha.show();
    }

    public void placeOrder(Activity activity, PlatformOrder order, AlListener<JSONObject> listener) {
        // Merges the common params, then the order params (which win on equal keys), then the
        // client string into one body. The token header comes from the current login entity.
        HashMap params = OperateProvider.getInstance().getCommonParams();
        params.putAll(order.params);
        params.put("client", OperateProvider.getInstance().getEnvironment().getClientInfo().toClientString());

        request = Request.post()
                .header("MTOKEN", OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken())
                .api(PLACE_ORDER_URL)
                .body(params);

        postOrder(activity, order, listener);
    }

    /**
     * The listener gets CODE_AGA as its failure code while the dialog is still showing.
     */
    public final void showAgaPayment(Activity activity, JSONObject orderJson, AlListener<JSONObject> listener) {
        PayAgaDialog dialog = new PayAgaDialog(activity, orderJson);
        dialog.show();

        // just say to caller: pay failed
        listener.onFinished(new AlResult<>(CODE_AGA, false,
                Res.string("thee_ope_pay_status_failed_details_aga")));
    }

    /**
     * Filled by parse from the "sdk" field. isSuccess decides whether the wrapper result counts as
     * success, using JSONLint rules that require a code of 0 and a non-empty result.
     */
    public static class PostResult implements ResponseModel {

        public int code;
        public JSONObject data;
        public String message;

        /**
         * Empty when data is null or has no order_id.
         */
        public String getOrderId() {
            return data != null ? data.optString("order_id") : "";
        }

        public boolean hasOrderId() {
            return !TextUtils.isEmpty(getOrderId());
        }

        @Override
        public boolean isSuccess(int code, JSONObject body) {
            return new JSONLint().same(0, "code").notEmpty("result").on(body);
        }

        @Override
        public void parse(JSONObject object) {
            // "sdk" and its "data" are JSON strings parsed again. A parse error stops here and
            // leaves later fields unset, e.g. code stays 0 if "sdk" fails, data stays null if
            // "data" fails.
            String jsonSdk = object.optString("sdk");
            try {
                JSONObject sdk = new JSONObject(jsonSdk);

                this.code = sdk.optInt("code");

                // The message falls back from msg to err_msg, and then to the illegal-response
                // string resource.
                this.message = sdk.optString("msg", "");
                if (TextUtils.isEmpty(message)) {
                    this.message = sdk.optString("err_msg");
                }
                if (TextUtils.isEmpty(message))
                    this.message = Res.getString(Res.string("thee_ope_uc_pay_order_ext_response_illegal"));
                this.data = new JSONObject(sdk.optString("data"));
            } catch (JSONException ignored) {
            }
        }
    }

}
