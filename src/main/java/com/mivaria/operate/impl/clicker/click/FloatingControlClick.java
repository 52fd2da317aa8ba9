package com.mivaria.operate.impl.clicker.click;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.clicker.ClickerController;
import com.mivaria.operate.impl.clicker.Scheme;
import com.mivaria.operate.impl.clicker.TouchEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The floating control of click schemes: the tap points of the active click scheme, shown over the
 * game's content.
 */
public class FloatingControlClick {
    private static final List<ClickCircleView> circles = new ArrayList<>();

    /**
     * Whether the tap points can be edited: while a scheme is active.
     */
    public static boolean isEditable() {
        return GameTool.getInstance().clicker().schemeHolder().getScheme() != null;
    }

    /**
     * Shows a circle for each tap of the scheme that became the active one, in place of those
     * shown before; none for no scheme or a recorded one.
     */
    public static void show(Scheme scheme) {
        for (ClickCircleView circle : circles) {
            ViewGroup content = (ViewGroup) circle.getParent();
            content.removeOnLayoutChangeListener(circle);
            content.removeView(circle);
        }
        circles.clear();
        if (scheme == null || scheme.type != 1) {
            return;
        }
        if (scheme.spotsLoading) {
            scheme.awaitSpots();
        }
        ClickerController.SchemeHolder holder = GameTool.getInstance().clicker().schemeHolder();
        for (int index = 0; index < scheme.touchEvents.size(); index++) {
            TouchEvent tap = scheme.touchEvents.get(index);
            add(tap.x * holder.contentWidth(), tap.y * holder.contentHeight(), false, index);
        }
    }

    /**
     * Adds a tap point at the centre of the game's content to the active scheme; gives the tap.
     */
    public static TouchEvent addPoint() {
        View content = content();
        add(content.getWidth() / 2F, content.getHeight() / 2F, true, circles.size());
        List<TouchEvent> taps = GameTool.getInstance().clicker().schemeHolder().touchEvents();
        return taps.get(taps.size() - 1);
    }

    private static ViewGroup content() {
        return DLLImplApk.singleton().getProvider().gameActivity().findViewById(android.R.id.content);
    }

    private static void add(float x, float y, boolean newPoint, int index) {
        ViewGroup content = content();
        ClickCircleView circle = new ClickCircleView(content.getContext());
        circle.setId(View.generateViewId());
        circle.setCount(index + 1);
        circle.placeAt(x, y, newPoint, index, false);
        int size = 2 * (circle.outerRadius + circle.padding);
        content.addView(circle, new FrameLayout.LayoutParams(size, size));
        circles.add(circle);
    }
}
