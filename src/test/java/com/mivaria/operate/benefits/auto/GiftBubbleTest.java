/*
 * Tests for the gift bubble shown to a logged-in player. The platform returns a bubble for the
 * uid, its image is downloaded, and the view is attached at the top end. Tapping it runs its
 * action and removes it; closing or logging out also removes it, and a new login builds a fresh
 * view. showBubble() waits until the bubble is attached and its close button is visible, and the
 * tests reach its views through GiftBubbleProvider.bubble.
 */
package com.mivaria.operate.benefits.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.mivaria.operate.PlatformTest;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

public class GiftBubbleTest extends PlatformTest {
    /**
     * The user provider comes from the shared singleton, so login state set here carries over
     * unless a test clears it.
     */
    private final UserProvider user = OperateProvider.getInstance().getUserProvider();

    private View showBubble() throws Exception {
        // The platform serves a bundled PNG under the name the bubble's image URL ends with, so
        // the image can load.
        try (InputStream in = getClass().getResourceAsStream("/dlr/trial/end_header.png")) {
            platform.files.put("bubble.png", in.readAllBytes());
        }
        platform.bubbles.put("u1", new JSONObject("{id:'b1',position:3,image:'https://sdk.api-host.example/dlr/bubble.png',"
                + "action:{action_type:'toast',action_args:{prompt:'gift'}}}"));
        startSdk("bubble");
        user.setLoginEntity(new LoginEntity("u1", "t1"));
        // The close button turns visible only after the bubble is attached, so waiting for it too
        // means the view is ready to click.
        await(() -> GiftBubbleProvider.bubble != null && GiftBubbleProvider.bubble.bubbleView.isAttachedToWindow()
                && view("thee_ope_benefit_bubble_iv_close").getVisibility() == View.VISIBLE);
        return GiftBubbleProvider.bubble.bubbleView;
    }

    private View view(String id) {
        return GiftBubbleProvider.bubble.bubbleView.findViewById(Res.id(id));
    }

    @Test
    public void loggedInPlayerSeesBubbleAndTapRunsItsAction() throws Exception {
        View bubble = showBubble();
        assertEquals(Gravity.END | Gravity.TOP, ((WindowManager.LayoutParams) bubble.getLayoutParams()).gravity);
        assertNotNull(((ImageView) view("thee_ope_benefit_bubble_iv")).getDrawable());
        awaitTrack("bubble_exposure");

        view("thee_ope_benefit_bubble_container").performClick();
        // The toast action runs, and the bubble detaches.
        await(() -> "gift".equals(ShadowToast.getTextOfLatestToast()) && !bubble.isAttachedToWindow());
        assertEquals("Open", new JSONObject(awaitTrack("bubble_click").get("data")).getString("element_name"));
        // Logs the player out so the next test starts logged out.
        user.setLoginEntity(null);
    }

    @Test
    public void closeAndLogoutRemoveIt() throws Exception {
        View bubble = showBubble();
        view("thee_ope_benefit_bubble_iv_close").performClick();
        await(() -> !bubble.isAttachedToWindow());
        assertEquals("Close", new JSONObject(awaitTrack("bubble_click").get("data")).getString("element_name"));

        // Logging in again builds a new view rather than reattaching the closed one.
        user.setLoginEntity(new LoginEntity("u1", "t1"));
        await(() -> GiftBubbleProvider.bubble.bubbleView != bubble && GiftBubbleProvider.bubble.bubbleView.isAttachedToWindow());
        View again = GiftBubbleProvider.bubble.bubbleView;
        // Logout removes the shown bubble. The first, closed view stays detached.
        user.setLoginEntity(null);
        await(() -> !again.isAttachedToWindow());
        assertFalse(bubble.isAttachedToWindow());
    }
}
