/*
 * Covers the clicker tool's schemes: saving and deleting them through the page's tool calls, the
 * global config, execution reports and the screenshot dialog. It also covers the Scheme and
 * SchemeManage helpers that parse, pack and flatten scheme data. login seeds the platform's
 * clicker_config with two kept spots and a spot radius of 20, logs a player in and waits until
 * GameTool's config object is replaced, so every test sees those global values. logout runs after
 * each test. Saved schemes land in the platform's clicker_config.schemes array, which schemes()
 * reads back to check what was stored.
 */
package com.mivaria.operate.impl.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.mivaria.operate.PlatformTest;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.provider.GameToolConf;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.SdkPreference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClickerTest extends PlatformTest {
    /**
     * Callbacks from the tool can land while the test polls this list, so it is a copy on write
     * list.
     */
    private final List<JSONObject> results = new CopyOnWriteArrayList<>();
    private final ClickerController clicker = GameTool.getInstance().clicker();

    /** Starts the SDK and logs in a player whose clicker keeps 2 spots. */
    @Before
    public void login() throws Exception {
        startSdk("clicker");
        // The config is seeded before login, since the login is what loads it into GameTool.
        platform.toolConfig.put("clicker_config", new JSONObject("{\"spot_kept\":2,\"spot_ext\":{\"spot_radius\":20}}"));
        GameToolConf before = GameTool.getInstance().getConfHolder().getConf();
        OperateProvider.getInstance().getUserProvider().setLoginEntity(new LoginEntity("u1", "t1"));
        // The config holder swaps in a new object after login, so the wait compares identity with
        // the one taken before.
        await(() -> GameTool.getInstance().getConfHolder().getConf() != before);
    }

    @After
    public void logout() {
        OperateProvider.getInstance().getUserProvider().setLoginEntity(null);
    }

    private JSONArray schemes() throws Exception {
        return platform.toolConfig.getJSONObject("clicker_config").getJSONArray("schemes");
    }

    @Test
    public void schemesAreSavedDeletedAndConfigured() throws Exception {
        String spots = "[{\"sample_at\":120,\"action\":0,\"x\":10.7,\"y\":4.2}]";
        JSONObject scheme = new JSONObject(answer("saveScheme", new JSONObject().put("scheme",
                new JSONObject().put("type", "1").put("display_name", "A \"1\" \\").put("spots", new JSONArray(spots))), "ok"));
        assertEquals("1", scheme.getString("id"));
        assertEquals("A \"1\" \\", scheme.getString("display_name"));
        // spot_kept is not sent with the scheme, so the saved scheme takes the global 2 from the
        // login config.
        assertEquals(2, scheme.getInt("spot_kept"));
        assertEquals(new JSONArray(spots).toString(), new JSONArray(schemes().getJSONObject(0).getString("spots")).toString());
        assertEquals(1, clicker.schemeHolder().getScheme().id);

        // A recorded scheme goes compacted and deflated, and reads back to the same (whole pixel) taps.
        scheme = new JSONObject(answer("saveScheme", new JSONObject().put("scheme", new JSONObject().put("type", "2").put("spots", new JSONArray(spots))), "ok"));
        assertEquals("2", scheme.getString("id"));
        // Type 2 spots are stored as rows of [sample_at, action, x, y] and the coordinates lose
        // their fraction: 10.7 becomes 10 and 4.2 becomes 4. The answer to the page holds the same
        // whole values.
        assertEquals("[[120,0,10,4]]", SchemeManage.inflateBase64(schemes().getJSONObject(1).getString("spots")));
        assertEquals("[{\"sample_at\":120,\"action\":0,\"x\":10,\"y\":4}]", scheme.getJSONArray("spots").toString());

        answer("deleteScheme", new JSONObject().put("id", 1), "ok");
        assertEquals(1, schemes().length());
        assertEquals(2, schemes().getJSONObject(0).getInt("id"));
        // Deleting the active scheme 1 also clears the holder's scheme.
        assertNull(clicker.schemeHolder().getScheme());

        // spot_ext is sent as JSON text and stored as an object, as both the local config and the
        // platform copy show.
        answer("saveGlobalConfig", new JSONObject().put("spot_kept", 5).put("spot_ext", "{\"spot_radius\":9}").put("pretend_mode", 1), "ok");
        ClickerConfig config = GameTool.getInstance().getConfHolder().getConf().clickerConfig;
        assertEquals(5, config.spotKept);
        assertEquals(1, config.pretendMode);
        assertEquals(9, config.spotExt.getInt("spot_radius"));
        assertEquals(9, platform.toolConfig.getJSONObject("clicker_config").getJSONObject("spot_ext").getInt("spot_radius"));

        DLLImplApk.singleton().invoke(activity, "reportExecution", new JSONObject("{id:2,duration:1000}"), null);
        // kept is the platform's own JSON object, so the wait sees the exec_count written into it
        // after the report for id 2.
        JSONObject kept = schemes().getJSONObject(0);
        await(() -> kept.optInt("exec_count") == 1);
    }

    @Test
    public void aFailedSaveOrDeleteSaysWhy() throws Exception {
        // With no player logged in, both calls fail with code 1 and the message uid required.
        logout();
        JSONObject payload = new JSONObject(answer("saveScheme", new JSONObject().put("scheme", new JSONObject().put("type", "1")), "fail"));
        assertEquals(1, payload.getInt("code"));
        assertEquals("uid required", payload.getString("message"));
        payload = new JSONObject(answer("deleteScheme", new JSONObject().put("id", 1), "fail"));
        assertEquals("uid required", payload.getString("message"));
        assertNull(clicker.schemeHolder().getScheme());
    }

    @Test
    public void screenshotControl() throws Exception {
        // With the first capture flag set, the dialog opens in its guide state, with the
        // description shown and both controls disabled.
        SdkPreference.set(ScreenshotControlDialog.FIRST_CAPTURE_KEY, true);
        JSONObject names = new JSONObject().put("onSuccess", "shotTaken").put("onFailure", "shotClosed");
        DLLImplApk.singleton().invoke(activity, "screenshot", names, results::add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View capture = dialog.findViewById(Res.id("thee_capture_btn_control"));
        View start = dialog.findViewById(Res.id("thee_capture_btn_guide_start"));
        assertEquals(View.VISIBLE, dialog.findViewById(Res.id("thee_capture_screen_desc")).getVisibility());
        assertFalse(capture.isEnabled() || dialog.findViewById(Res.id("thee_capture_btn_control_close")).isEnabled());

        // Starting the guide hides the start button and enables capture.
        start.performClick();
        assertTrue(capture.isEnabled());
        assertEquals(View.GONE, start.getVisibility());
        capture.performClick();
        await(() -> !results.isEmpty());
        assertEquals("shotTaken", results.get(0).getString("methodName"));
        // The success callback gets the captured image as its first argument, checked here only by
        // its leading characters.
        assertTrue(results.get(0).getJSONArray("args").getString(0).startsWith("iVBOR"));

        dialog.findViewById(Res.id("thee_capture_btn_control_close")).performClick();
        // Closing calls the failure name with one empty argument and dismisses the dialog.
        assertEquals("{\"methodName\":\"shotClosed\",\"args\":[\"\"]}", results.get(1).toString());
        assertFalse(dialog.isShowing());

        DLLImplApk.singleton().invoke(activity, "screenshot", names, results::add);
        Dialog again = ShadowDialog.getLatestDialog();
        // On the second open the guide is skipped: no description, and capture is enabled at once.
        assertEquals(View.GONE, again.findViewById(Res.id("thee_capture_screen_desc")).getVisibility());
        assertTrue(again.findViewById(Res.id("thee_capture_btn_control")).isEnabled());
    }

    @Test
    public void schemeParseTakesTheGlobalSettingsAndTheDelay() throws Exception {
        Scheme scheme = new Scheme();
        scheme.parse(new JSONObject("{\"id\":\"7\",\"type\":\"1\",\"repeat\":\"2\",\"repeat_int\":\"30\",\"time_strategy\":\"3\","
                + "\"time_delay\":\"1:30:5\",\"spot_kept\":\"9\",\"spot_ext\":\"{\\\"single_duration\\\":\\\"4\\\"}\",\"spots\":\"\"}"));
        assertEquals(7, scheme.id);
        assertTrue(scheme.repeatEnabled);
        assertEquals(30, scheme.repeatInterval);
        assertEquals(3, scheme.timeStrategy);
        // 1:30:5 is hours, minutes and seconds, 3600 + 1800 + 5 = 5405 seconds.
        assertEquals(1 * 3600 + 30 * 60 + 5, scheme.delayHours * 3600 + scheme.delayMinutes * 60 + scheme.delaySeconds);
        // The scheme's own spot_kept of 9 is replaced by the global 2, while its spot_ext entry
        // single_duration stays on the scheme only.
        assertEquals(2, scheme.spotKept);
        assertEquals("4", scheme.singleDuration);
        assertFalse("the config keeps its own", GameTool.getInstance().getConfHolder().getConf().clickerConfig.spotExt.has("single_duration"));
        // The radius of 20 comes from the global spot_ext.
        assertEquals(20, scheme.spotRadius, 0);
        assertEquals("share_code_fallback", scheme.shareCode);

        Scheme bad = new Scheme();
        bad.parse(new JSONObject("{\"time_delay\":\"2:x:5\"}"));
        // A part of the delay that is not a number reads as 0, and the other parts are kept.
        assertEquals(2, bad.delayHours);
        assertEquals(0, bad.delayMinutes);
        // CRLF, LF, CR and the two characters backslash n each become one space; null becomes the
        // empty string.
        assertEquals("a b c d e", Scheme.flattenText("a\r\nb\nc\\nd\re"));
        assertEquals("", Scheme.flattenText(null));
    }

    @Test
    public void deflatedTextRoundTripsAndTruncatedTextIsNull() {
        String text = "[[120,0,10,4],[130,1,10,4]]";
        String deflated = SchemeManage.deflateBase64(text);
        assertEquals(text, SchemeManage.inflateBase64(deflated));
        // Eight characters of the packed text cannot be inflated and give null, as does the empty
        // string.
        assertNull(SchemeManage.inflateBase64(deflated.substring(0, 8)));
        assertNull(SchemeManage.inflateBase64(""));
        // compactSpots passes text that is not JSON through unchanged.
        assertEquals("not json", SchemeManage.compactSpots("not json"));
    }

    @Test
    public void schemeParamsSendWhatTheSchemeHolds() {
        Scheme scheme = new Scheme();
        // initDefaults(1) gives the default name Click scheme 1 and a zero delay of 0:0:0.
        scheme.initDefaults(1);
        scheme.touchEvents.add(new TouchEvent(0.5f, 0.25f, 3, 1));
        clicker.schemeHolder().setScheme(scheme);
        Map<String, String> fields = SchemeManage.schemeParams();
        assertEquals("Click scheme 1", fields.get("display_name"));
        assertEquals("0:0:0", fields.get("time_delay"));
        assertEquals("[{\"sample_at\":0,\"action\":3,\"x\":0.5,\"y\":0.25}]", fields.get("spots"));
        // desc, snapshot and id are left out while the scheme has none. Once id is 4 and desc is
        // empty, both are sent, the empty desc included.
        assertFalse(fields.containsKey("desc") || fields.containsKey("snapshot") || fields.containsKey("id"));
        scheme.id = 4;
        scheme.desc = "";
        assertEquals("4", SchemeManage.schemeParams().get("id"));
        assertEquals("", SchemeManage.schemeParams().get("desc"));
    }
}
