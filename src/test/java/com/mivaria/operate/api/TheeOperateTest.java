/*
 * Tests for the public entry points. They check that init keeps the options and the starting
 * Activity, applies the platform's fab config and tracks the top Activity. They check that login
 * state sets the common uid and notifies observers in order. They also check that ConfigModel
 * keeps its defaults for every part the JSON leaves out.
 */
package com.mivaria.operate.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mivaria.operate.PlatformTest;
import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

public class TheeOperateTest extends PlatformTest {

    @Test
    public void initStartsSdkFromGameActivity() throws Exception {
        platform.config.put("fab", new JSONObject().put("enabled", true).put("default_tab", "gift"));
        startSdk("s-" + System.nanoTime());
        OperateProvider provider = OperateProvider.getInstance();
        assertSame(options, TheeOperate.getOptions());
        assertSame(activity, provider.getTopActivity());
        assertTrue(provider.getConfig().fab.enabled);
        assertEquals("gift", provider.getConfig().fab.defaultTab);

        // Creating another Activity makes it the top one, so the provider follows the Activity
        // lifecycle after init.
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(next, provider.getTopActivity());
        assertEquals("g1", provider.getCommonParams().get("gid"));
    }

    @Test
    public void loginStateIsKeptAndObserved() throws Exception {
        startSdk("login");
        List<Object> statuses = new ArrayList<>();
        Observer observer = (o, arg) -> statuses.add(arg);
        OperateProvider provider = OperateProvider.getInstance();
        provider.addObserver(observer);
        try {
            // Setting a login entity marks the player logged in and puts the uid into the common
            // params.
            provider.getUserProvider().setLoginEntity(new LoginEntity("u1", "t1"));
            assertTrue(TheeOperate.isLogin());
            assertEquals("u1", provider.getCommonParams().get("uid"));

            // After logout the uid is the empty string, not null. Observers see onLogin, then
            // onLogout.
            ApiAccount.logout();
            assertFalse(TheeOperate.isLogin());
            assertEquals("", provider.getUserProvider().getLoginEntity().getUid());
            assertEquals(List.of(UserProvider.LoginStatus.onLogin, UserProvider.LoginStatus.onLogout), statuses);
        } finally {
            // The provider is a singleton, so the observer must be removed even if an assertion
            // fails.
            provider.removeObserver(observer);
        }
    }

    @Test
    public void configKeepsDefaultsForMissingParts() throws Exception {
        ConfigModel config = new ConfigModel();
        // Only anti.force_sign and lint_prompt are given. Secret stays "", fab stays disabled and
        // maxTimes stays 0. Key "a" sets enabled and "f" supplies the symbols.
        config.parse(new JSONObject("{\"anti\":{\"force_sign\":true},\"lint_prompt\":{\"a\":true,\"f\":[\"x.Y\"]}}"));
        assertTrue(config.anti.forceSign);
        assertEquals("", config.anti.secret);
        assertFalse(config.fab.enabled);
        assertEquals(0, config.health.maxTimes);
        assertTrue(config.lintPrompt.enabled);
        assertEquals("x.Y", config.lintPrompt.symbols[0]);
        // With no lint_prompt the symbols default to null, not an empty array.
        assertNull(new ConfigModel().lintPrompt.symbols);
    }
}
