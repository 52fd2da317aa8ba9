/*
 * Exercises the floating ball and the user centre it opens, driving real touch events through
 * Robolectric. Each test starts from the setup in login: it enables the feature with a default tab
 * of gift, starts the SDK, logs a player in and waits until the ball's view is attached to a
 * window. The tests then move between the ball and the dialog, which never show together. They
 * also check that a tool call from the page runs and is answered back into its WebView.
 */
package com.mivaria.operate.extension.fab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.mivaria.operate.PlatformTest;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class FabControllerTest extends PlatformTest {
    private FabController fab;

    @Before
    public void login() throws Exception {
        // The default tab set here is what later shows up as tab=gift in the dialog's URL.
        platform.config.put("fab", new JSONObject().put("enabled", true).put("default_tab", "gift"));
        startSdk("fab");
        OperateProvider.getInstance().getUserProvider().setLoginEntity(new LoginEntity("u1", "t1"));
        fab = OperateProvider.getInstance().getFabController();
        // Setup waits for both the ball state and the attached view, so the touches in the tests
        // reach a view that is in a window.
        await(() -> fab.isBallShowing() && fab.ballProxy.view.isAttachedToWindow());
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void ballDragsOpensUserCenterAndComesBackOnClose() throws Exception {
        AssistScrollerView ball = fab.ballProxy.view;
        // The move from (10,10) to (60,90) shifts the ball by 50 across and 80 down, so the
        // expected place is the start plus (50,80).
        int x = ball.layoutParams.x, y = ball.layoutY;
        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        touch(ball, MotionEvent.ACTION_MOVE, 60, 90);
        touch(ball, MotionEvent.ACTION_UP, 60, 90);
        assertEquals(x + 50, ball.layoutParams.x);
        assertEquals(y + 80, ball.layoutY);

        // Building the ball again must restore its saved place, with one pixel of slack allowed.
        fab.createBall();
        assertEquals(x + 50, fab.ballProxy.view.layoutParams.x, 1);
        assertEquals(y + 80, fab.ballProxy.view.layoutY, 1);

        // A down and up with no move between counts as a click and swaps the ball for the user
        // centre.
        touch(fab.ballProxy.view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(fab.ballProxy.view, MotionEvent.ACTION_UP, 10, 10);
        assertTrue(fab.isDialogShowing());
        assertTrue(fab.userCenterDialog.url.contains("tab=gift"));
        assertFalse(fab.isBallShowing());

        View outside = fab.userCenterDialog.getWindow().getDecorView();
        await(outside::isLaidOut);
        // A touch at (1,1) on the dialog's decor view lies outside its content and dismisses it;
        // the ball returns and close_ball is tracked.
        touch(outside, MotionEvent.ACTION_DOWN, 1, 1);
        touch(outside, MotionEvent.ACTION_UP, 1, 1);
        await(() -> !fab.isDialogShowing());
        assertTrue(fab.isBallShowing());
        awaitTrack("close_ball");

        // Logging out hides the ball at once.
        OperateProvider.getInstance().getUserProvider().setLoginEntity(null);
        assertFalse(fab.isBallShowing());
    }

    @Test
    public void backOrThePageClosesTheUserCenter() throws Exception {
        fab.onBallClicked();
        fab.userCenterDialog.onBackPressed();
        await(() -> !fab.isDialogShowing() && fab.isBallShowing());

        fab.onBallClicked();
        fab.userCenterDialog.jsInterface.close();
        await(() -> !fab.isDialogShowing() && fab.isBallShowing());
    }

    @Test
    public void aToolCallFromThePageRunsInTheImplAndAnswersThePage() throws Exception {
        fab.onBallClicked();
        WebView page = fab.userCenterDialog.findViewById(Res.id("thee_native_webview"));
        fab.userCenterDialog.jsInterface.invoke("stopSpeedup", "{onSuccess:'ok',onFailure:'fail'}");
        await(() -> shadowOf(page).getLastEvaluatedJavascript() != null);
        // A failing tool call answers through the onFailure name, with its result passed as a
        // quoted JSON array beginning false,1.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().startsWith("fail(\"[false,1,"));
    }
}
