/*
 * Tests for the heartbeat started by a login. They cover blocking dialogs and toasts driven by the
 * answer code and payload, and the next interval taken from each answer. They also cover sign
 * checking with health reporting, offline retries, a per-uid fail count, and skipped retries once
 * the player is adult. start() applies a config with a fresh secret and waits until it is in use.
 * login() sets a login entity, which triggers the first heartbeat, and returns the singleton
 * AntiHeartbeat.INSTANCE.model. The clock moves only when idle() or nextBeat() advance the main
 * looper, so every later beat depends on those calls.
 */
package com.mivaria.operate.anti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.mivaria.operate.PlatformTest;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.anti.entity.AntiEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AntiModelTest extends PlatformTest {

    @Test
    public void heartbeatAfterLoginShowsTipsAndBlocks() throws Exception {
        // Code 201 with a force_tip blocks the player and shows a tip dialog that cannot be
        // cancelled.
        platform.heartbeatCode = 201;
        platform.heartbeatResult.put("force_tip", new JSONObject().put("title", "Verify").put("text", "Verify first"));
        platform.heartbeatResult.put("bubble", new JSONObject().put("text", "Rest soon"));
        start(new JSONObject(), new JSONObject());
        AntiModel model = login("u1");
        await(model::isBlocked);
        // The first beat carries the uid, the "t-" + uid token set by login(), and the gid.
        Map<String, String> refresh = platform.heartbeats.get(0);
        assertEquals("u1", refresh.get("uid"));
        assertEquals("t-u1", refresh.get("access_token"));
        assertEquals("g1", refresh.get("gid"));
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertFalse(shadowOf(tip).isCancelable());
        assertEquals("Verify first", text(tip, "thee_anti_tv_text"));

        // Code 100 unblocks the player and closes the tip. The earlier answer's bubble text shows
        // as a toast.
        platform.heartbeatCode = 100;
        nextBeat(2);
        await(() -> !model.isBlocked());
        assertFalse(tip.isShowing());
        assertEquals("Rest soon", ShadowToast.getTextOfLatestToast());
        Map<String, String> beat = platform.heartbeats.get(1);
        // The second beat reports the 60 seconds it waited and sends back the token the model
        // holds from the earlier answer.
        assertEquals("60", beat.get("duration"));
        assertEquals(model.token, beat.get("token"));

        // Code 401 blocks again, this time with the blocked-title dialog.
        platform.heartbeatCode = 401;
        nextBeat(3);
        await(model::isBlocked);
        assertEquals(Res.getString(Res.string("thee_anti_blocked")), text(ShadowDialog.getLatestDialog(), "thee_id_tv_title"));
    }

    @Test
    public void eachHeartbeatWaitsTheIntervalOfTheAnswerBefore() throws Exception {
        // Each beat waits the interval from the previous answer. Login beat answers 20; after 20 s
        // beat 2 answers 45. 44 s later there are still two beats, and one more second brings beat
        // 3. Beat 3 reports duration 45 and answers 10, and after 10 s beat 4 reports 10.
        start(new JSONObject(), new JSONObject());
        platform.heartbeatInterval = 20;
        AntiModel model = login("u7");
        await(() -> model.getDuration() == 20);
        platform.heartbeatInterval = 45;
        idle(20);
        await(() -> model.getDuration() == 45);
        platform.heartbeatInterval = 10;
        idle(44);
        assertEquals(2, platform.heartbeats.size());
        idle(1);
        await(() -> model.getDuration() == 10);
        assertEquals("45", platform.heartbeats.get(2).get("duration"));
        idle(10);
        await(() -> platform.heartbeats.size() == 4);
        assertEquals("10", platform.heartbeats.get(3).get("duration"));
    }

    @Test
    public void badOrMissingSignFailsAndIsReportedWhenHealthSaysSo() throws Exception {
        // force_sign makes a bad or missing sign a failure, and health with max_times 2 counts
        // health retries.
        start(new JSONObject().put("force_sign", true), new JSONObject().put("enabled", true).put("max_times", 2));
        AntiModel model = login("u2");
        await(() -> model.getDuration() == 60);
        platform.heartbeatWrongSign = true;
        nextBeat(2);
        // A wrong sign raises healthRetryCount to 1.
        await(() -> model.healthRetryCount == 1);
        platform.heartbeatWrongSign = false;
        platform.heartbeatUnsigned = true;
        nextBeat(3);
        assertEquals("sign is empty", awaitTrack("fcm.error.sign").get("signDescription"));
        // Exactly one fcm.error.sign event is tracked across both bad beats, and it carries the
        // missing-sign description.
        assertEquals(1, platform.tracks.stream().filter(t -> "fcm.error.sign".equals(t.get("event"))).count());

        List<AlResult<AntiEntity>> answers = new ArrayList<>();
        // fetch() passes the sign failure to its callback as the result message: "sign is empty"
        // when unsigned, "sign is:" followed by text when wrong.
        model.fetch(answers::add);
        await(() -> answers.size() == 1);
        assertEquals("sign is empty", answers.get(0).message());
        platform.heartbeatUnsigned = false;
        platform.heartbeatWrongSign = true;
        model.fetch(answers::add);
        await(() -> answers.size() == 2);
        assertTrue(answers.get(1).message().startsWith("sign is:"));
    }

    @Test
    public void offlineHeartbeatIsRetriedAfterTheInterval() throws Exception {
        // One network retry, five seconds apart. While offline the login beat fails, and the retry
        // comes only after the full 5 s.
        start(new JSONObject().put("net_retry_times", 1).put("net_retry_interval", 5), new JSONObject().put("enabled", true));
        setOnline(false);
        AntiModel model = login("u3");
        await(() -> model.retryCount == 1);
        idle(4);
        assertEquals(1, platform.heartbeats.size());
        idle(1);
        await(() -> platform.heartbeats.size() == 2);
        // Once the retry fails the player is blocked behind a health dialog. Its positive button
        // only shows a no-connection toast while offline, and closes the dialog once online.
        await(model::isBlocked);

        Dialog health = ShadowDialog.getLatestDialog();
        health.findViewById(Res.id("thee_id_tv_positive")).performClick();
        assertEquals(Res.getString(Res.string("thee_network_error_no_connection")), ShadowToast.getTextOfLatestToast());
        assertTrue(health.isShowing());
        setOnline(true);
        health.findViewById(Res.id("thee_id_tv_positive")).performClick();
        await(() -> !health.isShowing());
    }

    @Test
    public void failCountIsKeptPerUidAndSentWhenATokenArrives() throws Exception {
        start(new JSONObject(), new JSONObject());
        platform.heartbeatWrongSign = true;
        login("u4");
        login("u4");
        await(() -> AntiSharedPreferences.getFailCount("u4") == 2);
        assertEquals(0, AntiSharedPreferences.getFailCount("u5"));

        platform.heartbeatWrongSign = false;
        // The third login succeeds and brings a token. A fourth beat then sends the stored count
        // as duration "2", with an empty token and no channel, and afterwards the count is cleared
        // to 0.
        login("u4");
        await(() -> platform.heartbeats.size() == 4);
        Map<String, String> fallback = platform.heartbeats.get(3);
        assertEquals("2", fallback.get("duration"));
        assertEquals("", fallback.get("token"));
        assertNull(fallback.get("channel"));
        await(() -> AntiSharedPreferences.getFailCount("u4") == 0);
    }

    @Test
    public void listenerKeptUntilFinalAndAdultsSkipRetries() throws Exception {
        start(new JSONObject().put("net_retry_times", 1).put("net_retry_interval", 5), new JSONObject());
        // Code 402 keeps model.listener set. A 200 answer with age 20 clears it and marks the
        // player adult.
        platform.heartbeatCode = 402;
        AntiModel model = login("u6");
        await(() -> model.getDuration() == 60);
        assertNotNull(model.listener);

        platform.heartbeatCode = 200;
        platform.heartbeatResult.put("age", 20);
        nextBeat(2);
        await(() -> model.listener == null);
        assertTrue(AdultStatusProvider.isAdult());

        // While offline with interval 30, nothing is sent after the 5 s retry interval. Adults
        // skip network retries, so the count stays at 3.
        setOnline(false);
        platform.heartbeatInterval = 30;
        nextBeat(3);
        await(() -> model.getDuration() == 30);
        idle(5);
        assertEquals(3, platform.heartbeats.size());
    }

    private void start(JSONObject anti, JSONObject health) throws Exception {
        // The secret is unique per call, so the await can tell this config apart from one left by
        // an earlier test.
        String secret = "s-" + System.nanoTime();
        platform.config.put("anti", anti.put("secret", secret)).put("health", health);
        TheeOperate.init(activity, options);
        await(() -> secret.equals(OperateProvider.getInstance().getConfig().anti.secret));
    }

    private AntiModel login(String uid) throws Exception {
        // The count is taken first, so the await waits for the beat this login causes and not an
        // earlier one.
        int sent = platform.heartbeats.size();
        OperateProvider.getInstance().getUserProvider().setLoginEntity(new LoginEntity(uid, "t-" + uid));
        await(() -> platform.heartbeats.size() > sent);
        return AntiHeartbeat.INSTANCE.model;
    }

    /** Lets the heartbeat interval pass and waits for the heartbeat. */
    private void nextBeat(int heartbeats) throws Exception {
        // 60 s is the interval the tests see when an answer sets none, as the getDuration() == 60
        // waits show.
        idle(60);
        await(() -> platform.heartbeats.size() == heartbeats);
    }

    private static void idle(int seconds) {
        // Advances the Robolectric main looper clock, so delayed heartbeat and retry posts up to
        // that time run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) AlContext.appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how these tests go offline, and a connected Wi-Fi info is how
        // they come back online.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static String text(Dialog dialog, String id) {
        return ((TextView) dialog.findViewById(Res.id(id))).getText().toString();
    }
}
