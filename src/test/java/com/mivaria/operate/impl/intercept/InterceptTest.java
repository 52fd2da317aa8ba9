/*
 * Shows the trial play intercept dialogs and checks their text, button actions, tracking and the
 * single onInterceptFinished callback. A dialog comes either from calling
 * ImplMain.API_TRIAL_PLAY_INTERCEPT with a model or from the platform's polled intercept after
 * login. intercept() sets the vending app config, starts the SDK, logs in, invokes the call and
 * returns the newest dialog. The callbacks collect in finished.
 */
package com.mivaria.operate.impl.intercept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivaria.operate.PlatformTest;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.main.ImplMain;
import com.mivaria.operate.impl.vending.action.VendingActionTest;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class InterceptTest extends PlatformTest {
    private final List<JSONObject> finished = new ArrayList<>();

    private Dialog intercept(String model) throws Exception {
        platform.config.put("vending_app", new JSONObject().put("download_url", "https://sdk.api-host.example/dlr/v.apk"));
        startSdk("intercept");
        OperateProvider.getInstance().getUserProvider().setLoginEntity(new LoginEntity("u1", "t1"));
        DLLImplApk.singleton().invoke(activity, ImplMain.API_TRIAL_PLAY_INTERCEPT, new JSONObject(model), finished::add);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, String id) {
        return ((TextView) dialog.findViewById(Res.id(id))).getText().toString();
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void buyDialogShowsThePlayerDispatchesAndClosesItselfAfter10s() throws Exception {
        Dialog buy = intercept("{type:'buy',name:'VIP',nickname:'Nick',server_name:'S1',money:'88',recharge_amount:'30',"
                + "buy_amount:'120',icon_text:'V',action:{action_type:'toast',action_args:{prompt:'go',min_box_version:20}}}");
        assertTrue(buy instanceof BuyDialog && buy.isShowing());
        assertEquals("Nick", text(buy, "thee_ope_impl_trial_play_tv_nick"));
        assertEquals("S1", text(buy, "thee_ope_impl_trial_play_tv_server"));
        assertEquals("88", text(buy, "thee_ope_impl_trial_play_tv_money"));
        // The button reads Get followed by the model's name.
        assertEquals("Get VIP", text(buy, "thee_ope_impl_trial_play_tv_btn"));
        assertEquals("\uffe530", text(buy, "thee_ope_impl_trial_play_tv_recharge"));
        // The progress is the recharge amount over the buy amount: 30 of 120 is 25.
        assertEquals(25, ((ProgressBar) buy.findViewById(Res.id("thee_ope_impl_trial_play_pb_recharge"))).getProgress());
        awaitTrack("trial_play_buy_show");

        // With no vending app installed, the toast action just shows its prompt.
        buy.findViewById(Res.id("thee_ope_impl_trial_play_tv_btn")).performClick();
        assertEquals("go", ShadowToast.getTextOfLatestToast());
        // One second passes before the next click. The vending app installed at version 10 is
        // below min_box_version 20, so the second click shows the update toast instead.
        idle(1);
        VendingActionTest.installVending(activity, 10);
        buy.findViewById(Res.id("thee_ope_impl_trial_play_tv_btn")).performClick();
        assertTrue(ShadowToast.showedToast(activity.getString(Res.string("thee_ope_impl_download_toast_update"))));
        assertEquals("buy_click", "VIP", awaitTrack("trial_play_buy_click").get("name"));

        // Nine more seconds, ten after showing, close the dialog and report onInterceptFinished
        // once.
        idle(9);
        assertFalse(buy.isShowing());
        assertEquals(1, finished.size());
        assertEquals("onInterceptFinished", finished.get(0).getString("methodName"));
    }

    @Test
    public void thePollsTrialPlayEndShowsTheIntercept() throws Exception {
        startSdk("intercept");
        // The platform holds an end intercept for u2, so logging in as u2 makes the poll show a
        // BenefitsDialog.
        platform.intercepts.put("u2", new JSONObject("{type:'end',name:'VIP',recharge_amount:'0'}"));
        OperateProvider.getInstance().getUserProvider().setLoginEntity(new LoginEntity("u2", "t2"));
        await(() -> ShadowDialog.getLatestDialog() instanceof BenefitsDialog && ShadowDialog.getLatestDialog().isShowing());
        OperateProvider.getInstance().getUserProvider().setLoginEntity(null);
    }

    @Test
    public void benefitsDialogClosesOnceFromItsBar() throws Exception {
        Dialog end = intercept("{type:'end',name:'VIP',subtitle:'Sub',recharge_amount:'0',action:{action_type:'toast',action_args:{prompt:'more'}}}");
        assertTrue(end instanceof BenefitsDialog);
        assertEquals("Sub", text(end, "thee_ope_impl_trial_play_edn_intercept_tv_sub"));
        end.findViewById(Res.id("thee_ope_impl_trial_play_edn_intercept_tv_btn")).performClick();
        assertEquals("more", ShadowToast.getTextOfLatestToast());

        // Clicking the progress bar closes the dialog, and idling ten seconds after that still
        // leaves one finished callback.
        end.findViewById(Res.id("thee_ope_impl_trial_play_edn_intercept_pb")).performClick();
        assertFalse(end.isShowing());
        idle(10);
        assertEquals(1, finished.size());
        awaitTrack("trial_play_end_show");
    }
}
