/*
 * Drives a payment started from the user centre's page: the bridge call, order placement, the
 * payment result, and a status inquiry run on the game's next resume. The test platform's orders
 * map records each placed order's state. Its orderCodes queue makes the next order placement
 * answer with a given code, while PaySdk.answerNext sets the next payment result. Results reach
 * the page as calls to the named JS functions, read back with awaitPage.
 */
package com.mivaria.operate.extension.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.mivaria.operate.PlatformTest;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.aga.PayAgaDialog;
import com.mivaria.operate.recharge.order.OrderCaptcha;
import com.mivaria.operate.standin.PaySdk;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

public class PlatformPayTest extends PlatformTest {
    /**
     * A complete order; the invalid one used in the tests has only pay_channel.
     */
    private static final String ORDER = "{\"order_id\":\"p1\",\"pay_channel\":\"billing\",\"pay_type\":\"app\",\"money\":\"6\"}";
    private ActivityController<Activity> game;
    private UserCenterDialog center;

    @Before
    public void openUserCenter() throws Exception {
        // The game activity is built through a controller so that tests can pause and resume it,
        // and a resume is what triggers the inquiry.
        game = Robolectric.buildActivity(Activity.class).setup();
        activity = game.get();
        startSdk("platform-pay");
        OperateProvider.getInstance().getUserProvider().setLoginEntity(new LoginEntity("u1", "t1"));
        center = new UserCenterDialog(activity, "pay");
        center.show();
    }

    private static WebView page(android.app.Dialog dialog) {
        return dialog.findViewById(Res.id("thee_native_webview"));
    }

    /** The page calls the user centre's bridge, as its JS would. */
    private void pay(String order) throws Exception {
        // getMethod finds the bridge's public pay method by its signature, so the test calls the
        // same entry the page does.
        Method pay = center.jsInterface.getClass().getMethod("pay", String.class, String.class, String.class);
        pay.setAccessible(true);
        pay.invoke(center.jsInterface, order, "onFinished", "onStatus");
    }

    private JSONObject awaitPage(String fn) throws Exception {
        return awaitPage(page(center), fn);
    }

    @Test
    public void anOrderIsPlacedPaidAndInquiredOnResume() throws Exception {
        PaySdk.answerNext(PaySdk.PENDING);
        pay(ORDER);
        JSONObject finished = awaitPage("onFinished");
        // A pending payment finishes with code 2, and the platform stores state 2 for the order.
        assertEquals(2, finished.getInt("code"));
        assertEquals("p1", finished.getString("orderId"));
        assertEquals(2, (int) platform.orders.get("p1"));

        // Setting the order's state to 0 makes the inquiry after the resume report success with
        // code 0.
        platform.orders.put("p1", 0);
        game.pause().resume();
        JSONObject status = awaitPage("onStatus");
        assertTrue(status.getBoolean("success"));
        assertEquals(0, status.getInt("code"));
    }

    @Test
    public void anInvalidOrderOnlyToasts() throws Exception {
        pay("{\"pay_channel\":\"billing\"}");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Res.getString(Res.string("thee_ope_pay_status_failed_details_e_data")), ShadowToast.getTextOfLatestToast());
        // An invalid order never reaches the page or the platform: no JS is evaluated and no order
        // is stored.
        assertNull(shadowOf(page(center)).getLastEvaluatedJavascript());
        assertTrue(platform.orders.isEmpty());

        PaySdk.answerNext(PaySdk.PENDING);
        pay(ORDER);
        assertEquals(2, awaitPage("onFinished").getInt("code"));
        // An invalid call after a pending order drops that order's inquiry, so the resume shows no
        // ProgressDialog.
        pay("{\"pay_channel\":\"billing\"}");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        game.pause().resume();
        assertFalse("no inquiry for the order before", ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void aCaptchaResubmitsOrFailsWhenEvaded() throws Exception {
        // Code 8999 makes placement ask for a captcha; passing it with result 0 resubmits the
        // order, which finishes with code 3 and is stored.
        platform.orderCodes.add(8999);
        pay(ORDER);
        await(() -> ShadowDialog.getLatestDialog() instanceof OrderCaptcha);
        OrderCaptcha captcha = (OrderCaptcha) ShadowDialog.getLatestDialog();
        ((OrderCaptcha.CaptchaNativeApi) shadowOf(page(captcha)).getJavascriptInterface("captchaNativeApi")).onResult(0);
        assertEquals(3, awaitPage("onFinished").getInt("code"));
        assertTrue(platform.orders.containsKey("p1"));

        platform.orderCodes.add(8999);
        pay(ORDER);
        // The second captcha is a new dialog, and backing out of it fails the payment with code 1.
        await(() -> ShadowDialog.getLatestDialog() != captcha && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().onBackPressed();
        assertEquals(1, awaitPage("onFinished").getInt("code"));
    }

    @Test
    public void anAbnormalPurchaseShowsItsDialogAndFails() throws Exception {
        // Code 9000 shows the abnormal purchase dialog, reports 9000 to the page and stores no
        // order.
        platform.orderCodes.add(9000);
        pay(ORDER);
        assertEquals(9000, awaitPage("onFinished").getInt("code"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof PayAgaDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(platform.orders.isEmpty());
    }
}
