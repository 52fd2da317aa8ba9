/*
 * Tests for one-key login. The first test runs the whole flow: dialog click, then
 * GenLoginAuthActivity, then a logged-in player whose profile later reaches the vending app.
 * Others check that a config without cm_id is rejected with code 180, how CmPreLoginStatus reads a
 * result code and its expiry, and that CmPreLoginStatusProvider caches a result until invalidated.
 * simReady runs before every test, so one-key is offered unless a test changes the SIM. oneKey()
 * is public and static because BaseLoginDialogTest builds its dialog from it too.
 */
package com.mivaria.operate.account.onekey.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;

import com.cmic.gen.sdk.view.GenLoginAuthActivity;
import com.mivaria.operate.PlatformTest;
import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.dialog.BaseLoginDialog;
import com.mivaria.operate.account.dialog.OneKeyLoginEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.vending.action.VendingActionTest;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.Res;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

public class CmLoginImplTest extends PlatformTest {
    private ShadowTelephonyManager telephony;

    /**
     * Puts the SIM into a ready state with an operator before each test.
     * preLoginIsKeptUntilInvalidated later switches it to absent to show that the cached result
     * survives the change.
     */
    @Before
    public void simReady() {
        telephony = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setSimOperator("46000");
    }

    /**
     * A complete one-key entry. cm_api points at ApiProvider.BASE_URL, so the login request
     * reaches the test platform, whose platform.logins the first test reads.
     */
    public static JSONObject oneKey() throws Exception {
        return new JSONObject().put("type", "onekey").put("cm_id", "300011").put("cm_key", "k1")
                .put("cm_api", ApiProvider.BASE_URL + "login-onekey").put("service_name", "cm")
                .put("client_id", "c1").put("channel", "ch1");
    }

    /**
     * One-key is listed before "phone". The player is logged out first so each test opens the
     * dialog from a logged-out state.
     */
    private Dialog login(JSONObject oneKey) throws Exception {
        platform.loginDialog.put("accept_protocol", new JSONObject().put("text", "terms"))
                .put("enter", new JSONArray().put(oneKey).put(new JSONObject().put("type", "phone")));
        startSdk("cm");
        ApiAccount.logout();
        TheeOperate.login(activity);
        await(() -> ShadowDialog.getLatestDialog() instanceof BaseLoginDialog);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void oneKeyLoginLogsThePlatformsPlayerIn() throws Exception {
        List<Object> statuses = new ArrayList<>();
        Observer observer = (o, arg) -> statuses.add(arg);
        platform.profile.put("nickname", "Nick").put("show_phone", "138****0000").put("icon", "https://example.org/n.png");
        Dialog dialog = login(oneKey());
        // The observer is added only after the dialog is open, so the assertion below sees exactly
        // the status change from the one-key login.
        OperateProvider.getInstance().addObserver(observer);
        try {
            // Clicking starts the auth activity by intent. Robolectric does not launch it, so the
            // test builds it from the next started intent and clicks android.R.id.button1 to
            // confirm.
            dialog.findViewById(Res.id("thee_login_onekey")).performClick();
            GenLoginAuthActivity auth = Robolectric.buildActivity(GenLoginAuthActivity.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
            auth.findViewById(android.R.id.button1).performClick();
            await(TheeOperate::isLogin);

            // The logged-in uid must be the one in the platform's first login answer.
            assertEquals(platform.logins.get(0).getString("uid"),
                    OperateProvider.getInstance().getUserProvider().getLoginEntity().getUid());
            assertEquals(List.of(UserProvider.LoginStatus.onLogin), statuses);
            // A successful login closes the dialog and finishes the auth activity.
            assertFalse(dialog.isShowing());
            assertTrue(auth.isFinishing());

            // Back in the game, the vending app is told the player's profile from the login answer.
            game.pause().resume();
            VendingActionTest.installVending(activity, 10);
            // Dispatching the 'app' action with the vending route starts an activity. Its extras
            // carry the nickname, masked phone and icon that platform.profile returned at login.
            DLLImplApk.singleton().invoke(activity, "dispatchProtocol",
                    new JSONObject("{action_type:'app',action_args:{action:'" + AlChecker.VENDING_ROUTE_ACTION + "'}}"), null);
            await(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent vending = shadowOf(activity).getNextStartedActivity();
            assertEquals("Nick", vending.getStringExtra("user_nick"));
            assertEquals("138****0000", vending.getStringExtra("show_phone"));
            assertEquals("https://example.org/n.png", vending.getStringExtra("user_icon"));
        } finally {
            OperateProvider.getInstance().removeObserver(observer);
        }
    }

    @Test
    public void configWithoutOperatorIdGets180AndNoLogin() throws Exception {
        // Without cm_id the one-key view is GONE. When initWithConfig is given the same entry
        // directly, it reports code 180 through its callback.
        JSONObject entry = oneKey();
        entry.remove("cm_id");
        Dialog dialog = login(entry);
        assertEquals(View.GONE, dialog.findViewById(Res.id("thee_login_onekey")).getVisibility());

        // A one-element array lets the lambda store the callback code.
        long[] code = {0};
        CmLoginImpl impl = new CmLoginImpl("g1", "cm");
        impl.initWithConfig(new OneKeyLoginEntity(entry), (c, message) -> code[0] = c);
        assertEquals(180, code[0]);
    }

    @Test
    public void preLoginStatusCodesAndExpiry() throws Exception {
        // 103000 with no scripExpiresIn counts as available, and expiredAt is about now plus
        // DEFAULT_EXPIRE_MS. The 5000 ms allows for time passing in the test. A negative expiry,
        // another result code, or null JSON all make the status unavailable.
        CmPreLoginStatus ok = CmPreLoginStatus.fromJson(new JSONObject().put("resultCode", 103000));
        assertTrue(ok.isAvailable());
        assertTrue(ok.expiredAt - System.currentTimeMillis() > CmPreLoginStatus.DEFAULT_EXPIRE_MS - 5000);
        assertFalse(CmPreLoginStatus.fromJson(new JSONObject().put("resultCode", 103000).put("scripExpiresIn", -1)).isAvailable());
        assertFalse(CmPreLoginStatus.fromJson(new JSONObject().put("resultCode", 200010).put("scripExpiresIn", 60000)).isAvailable());
        assertFalse(CmPreLoginStatus.fromJson(null).isAvailable());
    }

    @Test
    public void preLoginIsKeptUntilInvalidated() throws Exception {
        startSdk("pre");
        // The first check gives 0. The second also gives 0 even though the SIM is now absent,
        // because the cached result is reused. Only after invalidate() does a fresh check run and
        // return 200010.
        CmPreLoginStatusProvider provider = new CmPreLoginStatusProvider();
        provider.init("cm", new OneKeyLoginEntity(oneKey()), (code, message) -> { });
        List<Integer> codes = new ArrayList<>();
        provider.check(result -> codes.add(result.code()));
        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        provider.check(result -> codes.add(result.code()));
        provider.invalidate();
        provider.check(result -> codes.add(result.code()));
        assertEquals(List.of(0, 0, 200010), codes);
    }
}
