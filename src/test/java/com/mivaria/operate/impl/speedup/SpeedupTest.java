/*
 * Tests the speed-up controller end to end. Each test logs a player in with a given speed-up
 * config and waits until the tool config holder installs a new config. It then drives the public
 * API through DLLImplApk.invoke and checks three things: the native rate in SpeedupNative, the
 * answer sent to the callback, and the fields written back to platform.toolConfig. The controller
 * is a shared singleton, so its engineInited flag is reset before each test, and the login and
 * Build.SUPPORTED_ABIS are restored after. Later tests cover config defaults and the floating
 * minimal-mode ball, whose clicks and drags are replayed as touch events.
 */
package com.mivaria.operate.impl.speedup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static android.os.Looper.getMainLooper;

import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mivaria.operate.PlatformTest;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.provider.GameToolConf;
import com.mivaria.operate.provider.OperateProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SpeedupTest extends PlatformTest {
    /**
     * Filled by the callback passed to invoke, which may run off the test thread while await polls
     * it, hence a concurrent list.
     */
    private final List<JSONObject> results = new CopyOnWriteArrayList<>();
    /**
     * The singleton controller is shared by every test in the run, so state on it such as
     * engineInited and floatView outlives a single test.
     */
    private final Speedup speedup = GameTool.getInstance().getSpeedupController();
    /**
     * Captured once so that logout can put back the real ABI list after tests overwrite the static
     * field by reflection.
     */
    private final String[] abis = Build.SUPPORTED_ABIS;

    @Before
    public void startTools() throws Exception {
        // Cleared before login so that a true value can only come from this test's config and not
        // from an earlier test's engine setup.
        speedup.engineInited = false;
        startSdk("speedup");
    }

    @After
    public void logout() {
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", abis);
        // Clearing the login entity logs the player out; the first test calls this method directly
        // and expects the native rate back at 1 afterwards.
        OperateProvider.getInstance().getUserProvider().setLoginEntity(null);
    }

    /** Logs a player in, who gets this speed-up config, and waits for it to load. */
    private void login(Object speedupConfig) throws Exception {
        platform.toolConfig.put("speedup_config", speedupConfig);
        // Kept by reference so the wait below ends only once a different config object is
        // installed, not while the holder still has the previous one.
        GameToolConf before = GameTool.getInstance().getConfHolder().getConf();
        OperateProvider.getInstance().getUserProvider().setLoginEntity(new LoginEntity("u1", "t1"));
        await(() -> GameTool.getInstance().getConfHolder().getConf() != before);
    }

    private JSONObject invoke(String api, JSONObject args) throws Exception {
        // Cleared first so that get(0) is the answer to this call and not a leftover from an
        // earlier invoke.
        results.clear();
        DLLImplApk.singleton().invoke(activity, api, args, results::add);
        await(() -> !results.isEmpty());
        return results.get(0);
    }

    private static JSONObject callbacks() throws Exception {
        // The values name the callbacks: the answer's methodName is "ok" on success or "fail" on
        // failure, and its args carry the success flag, a code and a message.
        return new JSONObject().put("onSuccess", "ok").put("onFailure", "fail");
    }

    private void awaitSaved(String field, String value) throws Exception {
        // Polls the config saved back by the code, because saving can finish after the callback
        // has answered; a missing field reads as the empty string and keeps the wait going.
        await(() -> value.equals(platform.toolConfig.optJSONObject("speedup_config").optString(field)));
    }

    @Test
    public void speedupDrivesTheEngineAndSavesEachChange() throws Exception {
        login(new JSONObject().put("is_speed_up", "1").put("ext", new JSONObject().put("multiple", 2)));
        assertTrue(speedup.engineInited);

        JSONObject started = invoke("startSpeedup", callbacks().put("speedupRate", 2));
        assertEquals("ok", started.getString("methodName"));
        assertEquals("[true,0,\"Speed-up started\"]", started.getJSONArray("args").toString());
        // The asserted native rates fit (rate - 1) × multiple + 1. Here rate 2 with the ext
        // multiple 2 gives 3, and the stored rate 4 gives 7 below.
        assertEquals(3, SpeedupNative.rate, 0);
        awaitSaved("open", "1");
        // The requested rate is stored as a decimal string, so 2 is saved as "2.0".
        assertEquals("2.0", platform.toolConfig.getJSONObject("speedup_config").getString("rate"));

        assertEquals("ok", invoke("stopSpeedup", callbacks()).getString("methodName"));
        assertEquals(1, SpeedupNative.rate, 0);
        awaitSaved("open", "0");

        assertEquals("ok", invoke("changeRate", callbacks().put("speedupRate", 4)).getString("methodName"));
        // Changing the rate while stopped only stores it; the native rate stays at the neutral 1
        // until the next start.
        assertEquals(1, SpeedupNative.rate, 0);
        awaitSaved("speed_up_rate", "4.0");

        // No speedupRate is passed, so the start uses the rate stored by changeRate, 4, giving (4
        // - 1) × 2 + 1 = 7.
        invoke("startSpeedup", callbacks());
        assertEquals(7, SpeedupNative.rate, 0);
        logout();
        assertEquals(1, SpeedupNative.rate, 0);
    }

    @Test
    public void withoutConfigOrEngineTheFailureSaysWhy() throws Exception {
        // A JSON null config leaves no speed-up data, which the failure message reports.
        login(JSONObject.NULL);
        JSONObject failed = invoke("startSpeedup", callbacks().put("speedupRate", 2));
        assertEquals("fail", failed.getString("methodName"));
        assertEquals("[false,1,\"Could not start the speed-up: Speed-up data missing\"]", failed.getJSONArray("args").toString());

        // A named library with a hook type, but no engine setup behind it here, leaves
        // engineInited false.
        login(new JSONObject("{\"so_name\":\"libgame.so\",\"init_type\":{\"type\":1,\"change_word\":\"a\",\"replace_word\":\"b\"}}"));
        assertFalse("no file to hook", speedup.engineInited);

        // With only an ABI the controller does not support, the engine stays uninitialised, so
        // start fails as "not ready" rather than "data missing".
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"x86_64"});
        login(new JSONObject());
        assertFalse(speedup.isSupportedAbi(activity));
        assertFalse(speedup.engineInited);
        assertEquals("[false,1,\"Could not start the speed-up: The speed engine is not ready\"]",
                invoke("startSpeedup", callbacks().put("speedupRate", 2)).getJSONArray("args").toString());
        // An empty ABI list is also unsupported.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[0]);
        assertFalse(speedup.isSupportedAbi(activity));
    }

    @Test
    public void badRatesAreRefusedAndLeaveTheRate() throws Exception {
        login(new JSONObject().put("is_speed_up", "1").put("rate", "2").put("max_rate", 5));
        // Each case is refused with the same message: no speedupRate at all, 0.5 below 1, and 6
        // above the max_rate of 5.
        for (JSONObject args : new JSONObject[]{callbacks(), callbacks().put("speedupRate", 0.5),
                callbacks().put("speedupRate", 6)}) {
            assertEquals("[false,1,\"Could not change the rate: The speed engine refused the rate\"]",
                    invoke("changeRate", args).getJSONArray("args").toString());
        }
        // The rate "2" from the login config is untouched by the refused changes.
        assertEquals(2, Speedup.currentConfig().rate, 0);
        // Null args fail earlier, as missing data, before any rate check.
        assertEquals("[false,1,\"Could not change the rate: Speed-up data missing\"]",
                invoke("changeRate", null).getJSONArray("args").toString());
    }

    @Test
    public void configDefaultsAndMissingAddresses() throws Exception {
        // The ext object's multiple, 3, wins over the top-level one, 2; absent fields fall back to
        // rate 1 and max rate 10.
        SpeedupConfig config = new SpeedupConfig(new JSONObject("{\"multiple\":2,\"ext\":{\"multiple\":3}}"));
        assertEquals(1, config.rate, 0);
        assertEquals(10, config.maxSpeedUpRate, 0);
        assertEquals(3, config.multiple, 0);
        assertEquals(0, config.initType.type);
        assertFalse(config.accelerating || config.isSpeedUp || config.enterMinimalMode);
        assertFalse(config.hasMissingAddress());
        // A blank address for the named library counts as missing.
        assertTrue(new SpeedupConfig(new JSONObject("{\"so_name\":\"libunity.so\",\"v7a_address\":\" \"}")).hasMissingAddress());
        // With init_type 1 an empty address is not reported as missing, unlike the default type 0
        // above.
        assertFalse(new SpeedupConfig(new JSONObject("{\"so_name\":\"libunity.so\",\"v7a_address\":\"\",\"init_type\":{\"type\":1}}")).hasMissingAddress());
    }

    @Test
    public void minimalModeBall() throws Exception {
        login(new JSONObject().put("is_speed_up", "1").put("rate", "2"));
        assertEquals("ok", invoke("addFloatView", callbacks()).getString("methodName"));
        FloatControlView ball = speedup.floatView;
        View view = ball.floatView;
        await(view::isAttachedToWindow);
        awaitSaved("minimal", "1");
        // Runs tasks posted with up to a second's delay, so the ball is fully set up before it is
        // clicked.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        // A click turns the speed-up on: with rate 2 and the default multiple 1 the native rate is
        // 2, and the icon shows the selected state.
        view.performClick();
        assertTrue(ball.stateIcon.isSelected());
        assertEquals(2, SpeedupNative.rate, 0);
        assertEquals("Start", awaitTrack("speedup_event").get("action"));

        long now = SystemClock.uptimeMillis();
        view.performLongClick();
        // The UP that ends a long press tries to open a settings page; with none, a toast says so.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals("No speed-up settings page", ShadowToast.getTextOfLatestToast());

        // Cleared so that the event sent when the ball is dropped on the close zone is
        // results.get(0).
        results.clear();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 120, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 105, 0));
        // The ball's y follows the last move's offset from the DOWN point (105 - 100), so a small
        // move after a larger one still repositions it.
        assertEquals("a drag follows small moves", ball.startY + 5, ball.layoutParams.y);
        shadowOf(getMainLooper()).idle();
        // Here windows sit at their params' x and y; the ball's x counts from the right edge.
        int[] at = new int[2];
        int[] zone = new int[2];
        view.getLocationOnScreen(at);
        ball.closeZoneLayout.getLocationOnScreen(zone);
        // Shifts the pointer by the on-screen gap between the ball and the close zone, with x
        // inverted as noted above, so the ball ends over the zone.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100 - zone[0] + at[0], 120 + zone[1] - at[1], 0));
        shadowOf(getMainLooper()).idle();
        // Releasing over the close zone removes the ball, clears floatView, saves minimal "0" and
        // sends an exitSpeedupMinimalMode event to the callback.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100 - zone[0] + at[0], 120 + zone[1] - at[1], 0));
        await(() -> !view.isAttachedToWindow());
        assertNull(speedup.floatView);
        awaitSaved("minimal", "0");
        assertEquals("{\"methodName\":\"speedup_event\",\"args\":[\"{\\\"exitSpeedupMinimalMode\\\":true}\"]}", results.get(0).toString());

        invoke("addFloatView", callbacks());
        View again = speedup.floatView.floatView;
        // hideFloatView detaches the ball re-added just above, without any drag.
        assertEquals("ok", invoke("hideFloatView", callbacks()).getString("methodName"));
        await(() -> !again.isAttachedToWindow());
    }
}
