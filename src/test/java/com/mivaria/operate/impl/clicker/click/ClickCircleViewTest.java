/*
 * Checks the tap point circles that the clicker lays over the game's content view for the active
 * scheme. The test saves a two spot scheme through the tool call and finds the circles as
 * ClickCircleView children of android.R.id.content. It then drags one, saves, drags it past the
 * edge, long presses it to open its settings dialog, adds a third point and logs out. Spot places
 * are fractions of the window, so each expected view place subtracts the content's offset in the
 * window from the fraction times the content size.
 */
package com.mivaria.operate.impl.clicker.click;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class ClickCircleViewTest extends PlatformTest {

    @After
    public void logout() {
        OperateProvider.getInstance().getUserProvider().setLoginEntity(null);
    }

    private static void touch(View view, int action, float x, float y, int metaState) {
        // Down and up share time 0, so only the main looper's clock decides when a press counts as
        // long.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, metaState));
    }

    /** A long press: down, then the press held past the long-press time. */
    private static void longPress(View view, int metaState) {
        touch(view, MotionEvent.ACTION_DOWN, 100, 100, metaState);
        // One second is past the long press timeout, so the view's long press handling runs before
        // the up.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(view, MotionEvent.ACTION_UP, 100, 100, metaState);
    }

    /** The tap points shown over the game's content, each drawn once so that it knows its size. */
    private static List<ClickCircleView> circles(FrameLayout content) {
        shadowOf(getMainLooper()).idle();
        List<ClickCircleView> circles = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ClickCircleView) {
                ClickCircleView circle = (ClickCircleView) content.getChildAt(i);
                circle.draw(new Canvas(Bitmap.createBitmap(circle.getWidth(), circle.getHeight(), Bitmap.Config.ARGB_8888)));
                circles.add(circle);
            }
        }
        return circles;
    }

    @Test
    public void tapPointsOfTheActiveSchemeShowFollowADragAndAreSaved() throws Exception {
        startSdk("circles");
        // An empty clicker config is enough: the login is what loads it, and the wait spots the
        // new config object.
        platform.toolConfig.put("clicker_config", new JSONObject());
        GameToolConf before = GameTool.getInstance().getConfHolder().getConf();
        OperateProvider.getInstance().getUserProvider().setLoginEntity(new LoginEntity("u1", "t1"));
        await(() -> GameTool.getInstance().getConfHolder().getConf() != before);
        FrameLayout content = activity.findViewById(android.R.id.content);
        int width = content.getWidth();
        int height = content.getHeight();
        // The content starts below the action bar; taps are kept as fractions of the window place.
        int[] offset = new int[2];
        content.getLocationInWindow(offset);

        JSONArray spots = new JSONArray("[{\"action\":3,\"x\":0.25,\"y\":0.5},{\"action\":3,\"x\":0.75,\"y\":0.5}]");
        answer("saveScheme", new JSONObject().put("scheme", new JSONObject().put("type", "1").put("spots", spots)), "ok");
        Scheme scheme = GameTool.getInstance().clicker().schemeHolder().getScheme();
        List<ClickCircleView> circles = circles(content);
        assertEquals(2, circles.size());
        ClickCircleView circle = circles.get(0);
        // Each circle is square, its side twice the outer radius plus the padding.
        int size = 2 * (circle.outerRadius + circle.padding);
        assertEquals(size, circle.getWidth());
        for (int i = 0; i < 2; i++) {
            assertEquals(scheme.touchEvents.get(i).id, circles.get(i).getId());
            // Circles follow the spot order: their ids match the touch events and count is 1
            // based.
            assertEquals(i + 1, circles.get(i).count);
        }
        // For the second spot at (0.75,0.5), the circle's centre (its x plus half the side) sits
        // at 0.75 of the width minus the content's window offset, within half a pixel.
        assertEquals(0.75f * width - offset[0], circles.get(1).getX() + size / 2f, 0.5);
        assertEquals(0.5f * height - offset[1], circles.get(1).getY() + size / 2f, 0.5);

        TouchEvent tap = scheme.touchEvents.get(0);
        touch(circle, MotionEvent.ACTION_DOWN, 100, 100, 0);
        touch(circle, MotionEvent.ACTION_MOVE, 140, 120, 0);
        touch(circle, MotionEvent.ACTION_UP, 140, 120, 0);
        // A drag of 40 by 20 pixels moves the spot by 40/width and 20/height in fractions. It also
        // marks the spot moved, sets its action to the up and turns editing on.
        assertEquals(0.25f + 40f / width, tap.x, 1e-3);
        assertEquals(0.5f + 20f / height, tap.y, 1e-3);
        assertEquals(MotionEvent.ACTION_UP, tap.action);
        assertTrue(tap.moved && GameTool.getInstance().clicker().editing);
        // Saving with an empty scheme object stores the scheme being edited, including the moved
        // spot.
        answer("saveScheme", new JSONObject(), "ok");
        JSONObject saved = new JSONArray(platform.toolConfig.getJSONObject("clicker_config").getJSONArray("schemes")
                .getJSONObject(0).getString("spots")).getJSONObject(0);
        assertEquals(0.25f + 40f / width, saved.getDouble("x"), 1e-3);
        // The circles are built again after the save, so the list is read anew.
        circles = circles(content);
        assertEquals(2, circles.size());
        circle = circles.get(0);

        // A drag past the content's edge stops 5 dp over it.
        touch(circle, MotionEvent.ACTION_DOWN, 140, 120, 0);
        touch(circle, MotionEvent.ACTION_MOVE, 9000, 9000, 0);
        // The clamped place is the content size minus the side plus the padding.
        assertEquals(width - size + circle.padding, circle.getX(), 0.5);
        assertEquals(height - size + circle.padding, circle.getY(), 0.5);
        touch(circle, MotionEvent.ACTION_UP, 9000, 9000, 0);

        longPress(circle, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SetContactDialog && dialog.isShowing());
        longPress(circle, 0);
        // While a settings dialog is open, ClickCircleView.dialogOpen holds off a second one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        dialog.dismiss();
        shadowOf(getMainLooper()).idle();
        assertFalse(ClickCircleView.dialogOpen);
        // A long press carrying SimulateEvent.META_STATE is ignored, while a plain one after it
        // opens a new dialog.
        longPress(circle, SimulateEvent.META_STATE);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        longPress(circle, 0);
        assertNotSame(dialog, ShadowDialog.getLatestDialog());

        JSONObject added = new JSONObject(answer("addTapPoint", new JSONObject(), "ok"));
        // A new tap point starts at x 0.5 and becomes the third circle, with count 3 and the
        // matching id.
        assertEquals(0.5, added.getDouble("x"), 1e-6);
        circles = circles(content);
        assertEquals(3, circles.size());
        assertEquals(3, circles.get(2).count);
        assertEquals(circles.get(2).getId(), GameTool.getInstance().clicker().schemeHolder().getScheme().touchEvents.get(2).id);

        // A logout leaves no tool config, scheme or tap point to the next player.
        logout();
        assertTrue(circles(content).isEmpty());
        assertNull(GameTool.getInstance().getConfHolder().getConf());
        assertNull(GameTool.getInstance().clicker().schemeHolder().getScheme());
    }
}
