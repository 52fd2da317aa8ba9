package com.mivaria.operate.impl.clicker.click;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static android.os.Looper.getMainLooper;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.mivaria.operate.PlatformTest;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.clicker.Scheme;
import com.mivaria.operate.impl.clicker.SimulateEvent;
import com.mivaria.operate.impl.clicker.TouchEvent;
import com.mivaria.operate.impl.provider.GameToolConf;
import com.mivaria.operate.provider.OperateProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class ClickCircleViewTest extends PlatformTest {

    @After
    public void logout() {
        OperateProvider.getInstance().getUserProvider().setLoginEntity(null);
    }

    private static void touch(View view, int action, float x, float y, int metaState) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, metaState));
    }

    /** A long press: down, then the press held past the long-press time. */
    private static void longPress(View view, int metaState) {
        touch(view, MotionEvent.ACTION_DOWN, 100, 100, metaState);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(view, MotionEvent.ACTION_UP, 100, 100, metaState);
    }

    @Test
    public void circlesFollowADragAndStoreFractions() throws Exception {
        startSdk("circles");
        platform.toolConfig.put("clicker_config", new JSONObject());
        GameToolConf before = GameTool.getInstance().getConfHolder().getConf();
        OperateProvider.getInstance().getUserProvider().setLoginEntity(new LoginEntity("u1", "t1"));
        await(() -> GameTool.getInstance().getConfHolder().getConf() != before);
        Scheme scheme = new Scheme();
        scheme.initDefaults(1);
        GameTool.getInstance().clicker().schemeHolder().setScheme(scheme);

        FrameLayout content = activity.findViewById(android.R.id.content);
        ClickCircleView circle = new ClickCircleView(activity);
        circle.setId(View.generateViewId());
        int size = 2 * (circle.outerRadius + circle.padding);
        content.addView(circle, new FrameLayout.LayoutParams(size, size));
        shadowOf(getMainLooper()).idle();
        circle.draw(new Canvas(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)));
        int width = content.getWidth();
        int height = content.getHeight();

        circle.placeAt(100, 100, true, 0, false);
        TouchEvent tap = scheme.touchEvents.get(0);
        assertEquals(circle.getId(), tap.a);
        assertEquals(100f / width, tap.c, 1e-6);

        touch(circle, MotionEvent.ACTION_DOWN, 100, 100, 0);
        touch(circle, MotionEvent.ACTION_MOVE, 140, 120, 0);
        touch(circle, MotionEvent.ACTION_UP, 140, 120, 0);
        // The centre's place in the window, the content starting below the action bar.
        int[] offset = new int[2];
        content.getLocationInWindow(offset);
        assertEquals((140f + offset[0]) / width, tap.c, 1e-6);
        assertEquals((120f + offset[1]) / height, tap.d, 1e-6);
        assertEquals(MotionEvent.ACTION_UP, tap.b);
        assertTrue(tap.i && GameTool.getInstance().clicker().editing);

        // A drag past the content's edge stops 5 dp over it.
        touch(circle, MotionEvent.ACTION_DOWN, 140, 120, 0);
        touch(circle, MotionEvent.ACTION_MOVE, 9000, 9000, 0);
        assertEquals(width - size + circle.padding, circle.getX(), 0.5);
        assertEquals(height - size + circle.padding, circle.getY(), 0.5);
        touch(circle, MotionEvent.ACTION_UP, 9000, 9000, 0);

        longPress(circle, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SetContactDialog && dialog.isShowing());
        longPress(circle, 0);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        dialog.dismiss();
        shadowOf(getMainLooper()).idle();
        assertFalse(ClickCircleView.dialogOpen);
        longPress(circle, SimulateEvent.p);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        longPress(circle, 0);
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
    }
}
