/*
 * Tests the dialog shown when polling finds the logged-in player kicked off. kickedOff opens the
 * login dialog, registers a kickoff answer for u1, logs u1 in, and waits for the KickoffDialog.
 * The dialog hides the login dialog and counts its button down once a second. It logs out when the
 * count ends or when the button is pressed.
 */
package com.mivaria.operate.initialize.periodic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.mivaria.operate.PlatformTest;
import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.dialog.BaseLoginDialog;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.Res;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class KickoffDialogTest extends PlatformTest {

    /**
     * Opened before the kickoff so the first test can check that the kickoff dialog hides it.
     */
    private Dialog loginDialog;

    private KickoffDialog kickedOff(JSONObject kickoff) throws Exception {
        startSdk("kick");
        platform.loginDialog.put("enter", new JSONArray().put(new JSONObject().put("type", "phone")));
        TheeOperate.login(activity);
        await(() -> ShadowDialog.getLatestDialog() instanceof BaseLoginDialog);
        loginDialog = ShadowDialog.getLatestDialog();
        // Registered before login, because logging in starts the poll that reads this answer.
        platform.kickoffs.put("u1", kickoff);
        OperateProvider.getInstance().getUserProvider().setLoginEntity(new LoginEntity("u1", "t1"));
        await(() -> ShadowDialog.getLatestDialog() instanceof KickoffDialog);
        return (KickoffDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(KickoffDialog dialog, String id) {
        return ((TextView) dialog.findViewById(Res.id(id))).getText().toString();
    }

    @Test
    public void pollKicksOffCountsDownThenLogsOutAndOpensTheUserCenter() throws Exception {
        KickoffDialog dialog = kickedOff(new JSONObject().put("text", "Logged in elsewhere")
                .put("button", new JSONObject().put("text", "OK").put("countdown", 3).put("countdown_text", "OK (%d)")));
        assertFalse(loginDialog.isShowing());
        assertEquals("Logged in elsewhere", text(dialog, "thee_id_tv_title"));
        assertEquals("OK (3)", text(dialog, "thee_id_tv_positive"));

        // After 2.5 seconds two ticks have run, so the count of 3 shows 1 and the player is still
        // logged in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("OK (1)", text(dialog, "thee_id_tv_positive"));
        assertTrue(ApiAccount.isLoggedIn());
        // At 3.5 seconds the count has ended: the player is logged out, the dialog is closed and
        // the user center opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ApiAccount.isLoggedIn());
        assertFalse(dialog.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof UserCenterDialog);
    }

    @Test
    public void withoutButtonItOffersLoginAgainAndTheButtonLogsOutAtOnce() throws Exception {
        KickoffDialog dialog = kickedOff(new JSONObject().put("text", "Bye"));
        // Without a button config, the default text is formatted with a countdown of 10.
        assertEquals(Res.getString(Res.string("thee_ope_init_kickoff_action_fmt"), 10), text(dialog, "thee_id_tv_positive"));
        dialog.findViewById(Res.id("thee_id_tv_positive")).performClick();
        assertFalse(ApiAccount.isLoggedIn());
        assertFalse(dialog.isShowing());
        // The static visible flag is cleared only after the dialog has closed, so the test waits
        // for it.
        await(() -> !KickoffDialog.visible);
    }
}
