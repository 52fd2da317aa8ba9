/*
 * Runs GameActivity with a fab config from the platform. Once the config is applied and a track
 * has arrived, it prints the game id, login state, fab settings and the received tracks.
 */
package com.mivaria.operate.example;

import com.mivaria.operate.PlatformTest;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.OperateProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's example: runs GameActivity against the platform stand-in and prints what came back.
 */
public class ExampleRun extends PlatformTest {

    @Test
    public void run() throws Exception {
        platform.config.put("fab", new JSONObject().put("enabled", true).put("default_tab", "welfare"));
        // setup() runs onCreate, which starts the SDK and reports an event.
        Robolectric.buildActivity(GameActivity.class).setup();
        // Waits for both conditions, so the printed values reflect the platform's answers rather
        // than defaults.
        await(() -> OperateProvider.getInstance().getConfig().fab.enabled && !platform.tracks.isEmpty());
        System.out.println("game id: " + TheeOperate.getOptions().getGameId());
        System.out.println("logged in: " + TheeOperate.isLogin());
        System.out.println("floating ball: " + OperateProvider.getInstance().getConfig().fab.enabled
                + ", opens tab " + OperateProvider.getInstance().getConfig().fab.defaultTab);
        System.out.println("platform received: " + platform.tracks);
    }
}
