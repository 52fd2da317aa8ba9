/*
 * Base class giving each test a fresh PlatformServer and a resumed game Activity, torn down
 * afterwards. Helpers act as the game and its pages do: startSdk starts TheeOperate and waits for
 * the served config, answer runs an api through DLLImplApk, and awaitPage and awaitTrack wait for
 * page script calls and tracked events. All waiting goes through await, which polls while running
 * the main looper so results posted to the main thread get delivered.
 */
package com.mivaria.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.standin.PlatformServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs each test against a platform stand-in, from a game Activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlatformTest {
    protected PlatformServer platform;
    protected ActivityController<Activity> game;
    protected Activity activity;
    protected final TheeOptions options = new TheeOptions("g1", true);

    @Before
    public void startPlatform() throws Exception {
        platform = PlatformServer.start();
        // setup() runs the Activity through create, start and resume.
        game = Robolectric.buildActivity(Activity.class).setup();
        activity = game.get();
    }

    @After
    public void stopPlatform() {
        platform.stop();
    }

    /** Starts the SDK and waits for the config that the platform serves with this secret. */
    protected void startSdk(String secret) throws Exception {
        // Set before init so the first config fetch already serves it.
        platform.config.put("anti", new JSONObject().put("secret", secret));
        TheeOperate.init(activity, options);
        await(() -> secret.equals(OperateProvider.getInstance().getConfig().anti.secret));
    }

    /** Runs the impl's api as a page does; gives the answer's arg, which must go to this method. */
    protected String answer(String api, JSONObject args, String method) throws Exception {
        JSONObject[] answer = new JSONObject[1];
        // The page callback names are ok and fail, so method is one of those. The one-element
        // array lets the lambda store the result.
        DLLImplApk.singleton().invoke(activity, api, args.put("onSuccess", "ok").put("onFailure", "fail"), result -> answer[0] = result);
        await(() -> answer[0] != null);
        assertEquals(method, answer[0].getString("methodName"));
        return answer[0].getJSONArray("args").getString(0);
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s. Idling the main looper each round runs work posted
        // through the main handler, such as Request listeners.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for the page's JS function fn to be called, and gives its one JSON argument. */
    public static JSONObject awaitPage(WebView page, String fn) throws Exception {
        // String.valueOf turns no evaluation yet into "null", which never matches.
        await(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith(fn + "("));
        String js = shadowOf(page).getLastEvaluatedJavascript();
        // Replacing the last evaluated script with "" makes the next awaitPage wait for a fresh
        // call.
        page.evaluateJavascript("", null);
        // Strips fn( and ) to leave the quoted literal that invokeJsMethod produces. Wrapping it
        // in an array parses it as a JSON string, which is then parsed as the object:
        // cb("{\"a\":1}") gives {"a":1}.
        return new JSONObject(new JSONArray("[" + js.substring(fn.length() + 1, js.length() - 1) + "]").getString(0));
    }

    protected Map<String, String> awaitTrack(String event) throws InterruptedException {
        await(() -> platform.tracks.stream().anyMatch(t -> event.equals(t.get("event"))));
        // With several matching events, the first recorded is returned.
        return platform.tracks.stream().filter(t -> event.equals(t.get("event"))).findFirst().get();
    }
}
