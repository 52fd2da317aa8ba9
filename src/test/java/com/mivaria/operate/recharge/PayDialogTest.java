/*
 * Tests the payment web dialog's native bridge. Each test opens a PayDialog for a 6.0 order in a
 * fresh activity, calls nativeApi.pay or order as the page would, and reads the argument of the
 * page's callback with awaitPage. PaySdk.answerNext sets what the payment SDK returns next, and
 * platform.orders sets the order state the server reports. The activity controller drives the
 * pause and resume that trigger an inquiry.
 */
package com.mivaria.operate.recharge;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.mivaria.operate.PlatformTest;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.standin.PaySdk;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PayDialogTest extends PlatformTest {
    /**
     * Kept so the test can pause and resume the activity that owns the dialog.
     */
    private ActivityController<Activity> game;
    private PayDialog dialog;

    @Before
    public void open() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup();
        activity = game.get();
        startSdk("pay");
        PayDialog.open(activity, "https://sdk.api-host.example/pay",
                new TheeOrder(6.0, "m", "Gems", "s1", "One", "r1", "Role", "10"));
        dialog = (PayDialog) ShadowDialog.getLatestDialog();
    }

    /** The argument of the page's callback fn, once the page's last call is to it. */
    private JSONObject awaitPage(String fn) throws Exception {
        return awaitPage(dialog.findViewById(Res.id("thee_native_webview")), fn);
    }

    private void pay(String channel) {
        // The JSON names the order and the channel; onPay and onInquiry are the page functions
        // that receive the pay result and the inquiry result.
        dialog.nativeApi.pay("{\"order_id\":\"o1\",\"channel\":\"" + channel + "\"}", "onPay", "onInquiry");
    }

    @Test
    public void payAnswersThePageAndAPendingPaymentInquiresOnResume() throws Exception {
        pay("billing");
        JSONObject unpaid = awaitPage("onPay");
        // With no answer queued, the payment comes back unpaid, code 3, with the order id echoed.
        assertEquals(3, unpaid.getInt("code"));
        assertEquals("o1", unpaid.getString("orderId"));

        PaySdk.answerNext(PaySdk.PAID);
        pay("billing");
        assertEquals(true, awaitPage("onPay").getBoolean("success"));
        // A paid billing result is remembered as the channel.
        assertEquals("billing", dialog.nativeApi.memoChannel());

        PaySdk.answerNext(PaySdk.PENDING);
        pay("billing");
        assertEquals(2, awaitPage("onPay").getInt("code"));
        // With order o1 set to state 0, the inquiry made when the activity resumes after the
        // pending payment answers onInquiry with code 0 and is tracked as dist_pay.
        platform.orders.put("o1", 0);
        game.pause().resume();
        assertEquals(0, awaitPage("onInquiry").getInt("code"));
        assertEquals("0", new JSONObject(awaitTrack("dist_pay").get("data")).getString("code"));
    }

    @Test
    public void orderFieldsBadRequestsAndALoginChange() throws Exception {
        JSONObject order = new JSONObject(dialog.nativeApi.order());
        // The 6.0 amount is sent as "6", with no decimal part.
        assertEquals("6", order.getString("money"));
        assertEquals("10", order.getString("roleLevel"));

        // Without an order_id, the request is rejected with the bad-data toast.
        dialog.nativeApi.pay("{\"channel\":\"billing\"}", "onPay", "onInquiry");
        assertEquals(Res.getString(Res.string("thee_ope_pay_status_failed_details_e_data")), ShadowToast.getTextOfLatestToast());
        // An unknown channel answers the page with the no-channel message.
        pay("other");
        assertEquals(Res.getString(Res.string("thee_ope_pay_status_failed_details_no_channel")), awaitPage("onPay").getString("message"));

        // A login change while the dialog is open sets the recharge status to 5 and closes the
        // dialog.
        OperateProvider.getInstance().getUserProvider().setLoginEntity(new LoginEntity("u1", "t1"));
        assertEquals(5, PayDialog.getRecharge().status().code);
        await(() -> !dialog.isShowing() && !PayDialog.getRecharge().isActive());
    }
}
