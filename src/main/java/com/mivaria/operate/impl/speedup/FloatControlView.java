/*
 * Shows a draggable speed-up button over an activity through the WindowManager, anchored to the
 * top-right corner, with a close zone along the bottom edge. attachTo must run first: it inflates
 * the button, adds it to the window, registers for content layout changes and, 100 ms later on the
 * main thread, creates the close zone and either shows the edge guide or snaps the button to a
 * side. Touch events go through recordTouchDown, handleDrag and handleActionUp. A tap toggles
 * acceleration, a long press opens the configured URL, and dropping the button on the close zone
 * exits minimal mode and calls detach, which undoes everything attachTo built.
 */
package com.mivaria.operate.impl.speedup;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.OperateImplNative;
import com.mivaria.operate.impl.report.ImplEventId;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLJson;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;

/**
 * 悬浮球及拖拽关闭区。
 */
public class FloatControlView implements View.OnLayoutChangeListener {

    /**
     * Horizontal offset in dp, converted with dip2px and added to the provider's x when the button
     * is created.
     */
    public static final int X_OFFSET_DP = 6;

    /**
     * While the guide is showing, x is held at getTargetX and side snapping is cancelled.
     */
    public final SpeedupGuide guide = new SpeedupGuide();
    /**
     * Runs the delayed refresh; detach clears all of its pending callbacks, so a refresh queued
     * before detach does not run afterwards.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Animates the button to an edge; it is cancelled whenever a drag, the guide or detach takes
     * over the position.
     */
    public final SideSnapHelper sideSnap = new SideSnapHelper();

    public RelativeLayout floatView;
    public LinearLayout closeZoneView;
    /**
     * Inner area of the close zone used for the overlap test, rather than the whole closeZoneView.
     */
    public LinearLayout closeZoneLayout;
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    public LinearLayout backgroundLayout;
    public TextView closeZoneText;
    public ImageView stateIcon;
    public ImageView closeZoneIcon;

    public Activity activity;

    /**
     * Bounds used to clamp x and y. They are seeded from the provider in attachTo and replaced on
     * every content layout change.
     */
    public int contentWidth;
    public int contentHeight;

    /**
     * Screen coordinates at ACTION_DOWN, used to compute the drag distance. downX and downY are
     * view-local and only feed the 10 px drag threshold.
     */
    public float rawDownX;
    public float rawDownY;
    public float downX;
    public float downY;
    /**
     * layoutParams position captured at ACTION_DOWN; each move offsets from here rather than from
     * the previous move.
     */
    public int startX;
    public int startY;

    /**
     * Set once a move passes the threshold and cleared on up or cancel; while true, onLongClick
     * does nothing.
     */
    public boolean dragged;
    /**
     * Set by onLongClick so the remaining moves of the same gesture are ignored; cleared on up or
     * cancel.
     */
    public boolean longPressHandled;

    /**
     * Press start time; a press held longer than 500 ms makes ACTION_UP consumed, which suppresses
     * the click.
     */
    public long downTime;

    /**
     * x right after creation offsets; the guide position is computed from it, and x falls back to
     * it if positioning for the guide fails.
     */
    public int baseX;

    public boolean attached;

    public boolean attachTo(Activity activity) {
        // Both the flag and real window attachment must hold, so a stale flag with a removed view
        // still rebuilds.
        if (attached && floatView != null && floatView.isAttachedToWindow()) {
            AlLog.i("[GT] ball addView skipped: already attached");
            return true;
        }
        // Stored before the try so that detach, on failure, can reach the content view to
        // unregister the listener.
        this.activity = activity;
        try {
            View content = activity.findViewById(android.R.id.content);
            if (content == null) {
                // Without a content view nothing is shown, and detach resets any earlier state.
                detach();
                return false;
            }
            // Registered before the button exists; onLayoutChange tolerates null views, and detach
            // removes the listener.
            content.addOnLayoutChangeListener(this);

            Pair<Integer, Integer> size = DLLImplApk.singleton().getProvider().getContentSize();
            contentWidth = size.first;
            contentHeight = size.second;

            createFloatView(activity, activity.getResources().getConfiguration().orientation);
            // On success the button is on screen; the close zone is still null, so
            // setCloseZoneVisibility has no effect until the delayed refresh runs.
            windowManager.addView(floatView, layoutParams);
            attached = true;
            AlLog.i("[GT] ball attached to window");

            // refreshOnActivity checks that the activity is alive and floatView is non-null, so it
            // does nothing if detach ran in between.
            handler.postDelayed(() -> refreshOnActivity(activity), 100);

            SpeedupConfig config = getConfig();
            // A missing config counts as not accelerating; the selected state is what
            // toggleSpeedUp later inverts.
            stateIcon.setSelected(config != null && config.accelerating);

            bindClickListeners();
            setTouchListener(floatView, windowManager);
            return true;
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
            detach();
            return false;
        }
    }

    /**
     * Works on partial or empty state: each removal checks for null and window attachment, and
     * errors there are only logged.
     */
    public void detach() {
        try {
            attached = false;
            handler.removeCallbacksAndMessages(null);
            sideSnap.cancel();
            if (floatView != null && floatView.isAttachedToWindow()) {
                windowManager.removeView(floatView);
                floatView = null;
            }
            if (closeZoneView != null && closeZoneView.isAttachedToWindow()) {
                windowManager.removeView(closeZoneView);
                closeZoneView = null;
            }
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
        }
        // Outside the try, so the guide is dismissed and fields are cleared even if a removal
        // threw.
        guide.dismiss();
        floatView = null;
        closeZoneView = null;
        backgroundLayout = null;
        stateIcon = null;
        closeZoneText = null;
        closeZoneIcon = null;
        closeZoneLayout = null;
        windowManager = null;
        // The listener is removed through the activity's content view, which is why activity is
        // cleared last.
        if (activity != null) {
            View content = activity.findViewById(android.R.id.content);
            if (content != null) {
                content.removeOnLayoutChangeListener(this);
            }
        }
        activity = null;
        AlLog.i("[GT] ball removeView done");
    }

    public void refreshSelectedState() {
        if (stateIcon == null) {
            return;
        }
        SpeedupConfig config = getConfig();
        stateIcon.setSelected(config != null && config.accelerating);
    }

    /**
     * The return value decides whether the view's own click and long-press handling also sees the
     * event: false passes it on, true consumes it.
     */
    public final void setTouchListener(ViewGroup view, WindowManager windowManager) {
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // DOWN falls through to return false so the view starts its normal click
                        // and long-press tracking.
                        recordTouchDown(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        return handleDrag(v, event, windowManager);
                    case MotionEvent.ACTION_UP:
                        // A true result stops the view from performing a click, so drags and long
                        // holds do not toggle acceleration.
                        return handleActionUp(v);
                    case MotionEvent.ACTION_CANCEL:
                        resetDragState(v);
                        return true;
                    default:
                        return false;
                }
                return false;
            }
        });
    }

    public final void bindClickListeners() {
        // These fire only for gestures that the touch listener did not consume.
        floatView.setOnClickListener(v -> toggleSpeedUp());
        floatView.setOnLongClickListener(v -> onLongClick());
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // With notch compatibility the width is right minus left; otherwise the right edge
        // coordinate is used as the width. Example: left 80, right 2400 gives 2320 or 2400.
        if (DLLImplApk.singleton().getProvider().compatNotch()) {
            contentWidth = right - left;
            contentHeight = bottom - top;
        } else {
            contentWidth = right;
            contentHeight = bottom;
        }

        try {
            if (floatView != null && layoutParams != null) {
                if (guide.isShowing()) {
                    // The guide position is forced regardless of where the button was.
                    layoutParams.x = getTargetX();
                } else {
                    // Clamp x into [0, contentWidth - width]. Example: content 1080, button 120, x
                    // 1000 gives 960. If the button is wider than the content, the clamp gives 0.
                    int maxLeft = contentWidth - floatView.getWidth();
                    layoutParams.x = Math.max(0, Math.min(layoutParams.x, maxLeft));
                }
                int maxTop = contentHeight - floatView.getHeight();
                layoutParams.y = Math.max(0, Math.min(layoutParams.y, maxTop));
            }

            if (floatView != null && floatView.isAttachedToWindow()) {
                if (windowManager != null) {
                    windowManager.updateViewLayout(floatView, layoutParams);
                }
            }
            if (closeZoneView != null && closeZoneView.isAttachedToWindow()) {
                if (windowManager != null) {
                    // The close zone is removed from the window, not just hidden; closeZoneView
                    // stays non-null, so setCloseZoneVisibility adds it back on the next drag.
                    windowManager.removeView(closeZoneView);
                }
            }

            // If a drag is in progress, the dark dragging background is restored before snapping.
            if (dragged) {
                updateBackground(true, false);
            }
            if (guide.isShowing()) {
                sideSnap.cancel();
            } else {
                snapToSide(floatView);
            }
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
        }
    }

    // ---------- 拖动处理 ----------

    public final void recordTouchDown(MotionEvent event) {
        // State is reset for every gesture, and the current position is snapshotted as the drag
        // origin.
        dragged = false;
        downTime = System.currentTimeMillis();
        startX = layoutParams.x;
        startY = layoutParams.y;
        rawDownX = event.getRawX();
        rawDownY = event.getRawY();
        downX = event.getX();
        downY = event.getY();
    }

    public final boolean handleDrag(View v, MotionEvent event, WindowManager wm) {
        // After a long press has been handled, moves are passed on untouched until the gesture
        // ends.
        if (longPressHandled) {
            return false;
        }
        // Movement under 10 px in view coordinates does not start a drag; returning false lets the
        // click and long-press detection continue. Once a drag has started, every move is followed.
        boolean moved = Math.abs(event.getX() - downX) > 10 || Math.abs(event.getY() - downY) > 10;
        if (!moved && !dragged) {
            return false;
        }
        // Only the first move past the threshold cancels the pending long press, so it cannot fire
        // mid-drag.
        if (!dragged) {
            dragged = true;
            v.cancelLongPress();
            AlLog.i("[GT] ball drag start: pending long press cancelled");
        }

        // Called on every move; it also re-adds the close zone if a layout change removed it.
        setCloseZoneVisibility(View.VISIBLE);
        updateBackground(true, false);
        // Stops any running snap so it does not compete with the finger.
        sideSnap.cancel();
        // x 以右侧为基准（gravity RIGHT），故取反向位移
        int newX = startX + (int) (rawDownX - event.getRawX());
        // With TOP gravity, y grows downward like raw y. Example: startX 20, rawDownX 900, raw x
        // now 850 gives newX 70, which is 50 px further from the right edge.
        int newY = startY + (int) (event.getRawY() - rawDownY);
        // Both axes are clamped so the button stays fully inside the content area.
        int clampedX = Math.max(0, Math.min(newX, contentWidth - floatView.getWidth()));
        int clampedY = Math.max(0, Math.min(newY, contentHeight - floatView.getHeight()));
        layoutParams.x = clampedX;
        layoutParams.y = clampedY;
        try {
            wm.updateViewLayout(v, layoutParams);
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
        }

        if (closeZoneText != null && closeZoneIcon != null) {
            // While over the close zone, the text and icon switch to the highlight resources;
            // moving off restores the white versions.
            if (isOverlapping(v, closeZoneLayout)) {
                closeZoneText.setTextColor(DLLRes.getColor(Res.color("thee_ope_impl_color_primary")));
                closeZoneIcon.setBackground(DLLRes.getDrawable(Res.drawable("thee_ope_clicker_drag_close_ic_red")));
            } else {
                closeZoneText.setTextColor(DLLRes.getColor(Res.color("thee_ope_impl_color_ffffff")));
                closeZoneIcon.setBackground(DLLRes.getDrawable(Res.drawable("thee_ope_clicker_drag_close_ic")));
            }
        }
        return true;
    }

    public final boolean handleActionUp(View v) {
        // Flags are reset first so the next gesture starts clean, even though the close path
        // detaches.
        boolean wasDragged = dragged;
        dragged = false;
        longPressHandled = false;

        long pressDuration = System.currentTimeMillis() - downTime;
        // Example: a 120 ms tap without a drag gives false, so the click fires; a 600 ms hold
        // gives true, so the click is suppressed.
        boolean consume = wasDragged || pressDuration > 500;

        // A null closeZoneLayout, before the close zone is created or after detach, counts as not
        // overlapping.
        boolean overCloseZone = isOverlapping(v, closeZoneLayout);
        AlLog.i("[GT] ball ACTION_UP: overCloseZone=%b, closeZoneLL=%s, consume=%b",
                overCloseZone, closeZoneLayout == null ? "null" : "ready", consume);

        if (overCloseZone) {
            SpeedupConfig config = getConfig();
            AlLog.i("[GT] exit minimal by drag: config=%s, prevMinimal=%b",
                    config != null ? "ok" : "null", config != null && config.enterMinimalMode);
            if (config != null) {
                // The minimal-mode flag is cleared before the controller is told to exit; a null
                // config is passed through as is.
                config.enterMinimalMode = false;
            }
            GameTool.getInstance().getSpeedupController().exitMinimalMode(config, null, null);
            OperateImplNative implNative = GameTool.getInstance().getImplNative();
            if (implNative != null) {
                // Sends {"exitSpeedupMinimalMode":true} on the speedup_event callback.
                String msg = new DLLJson()
                        .put("exitSpeedupMinimalMode", true)
                        .toString();
                try {
                    implNative.invokeCallBack("speedup_event", msg);
                    AlLog.i("[GT] exit minimal push sent");
                } catch (Throwable e) {
                    AlLog.e(e, " exception: %s", e.getMessage());
                }
            } else {
                AlLog.i("[GT] exit minimal push skipped: implNative null");
            }
            // The shared action attribute is set to the close string before the event is reported.
            ImplEventId.EventAttribute.action = DLLRes.getString(Res.string("thee_ope_event_str_close"));
            ImplEventReport.reportSpeedupEvent();
            // Removes both windows and nulls the view fields; after this only the passed view v is
            // used.
            detach();
            AlLog.i("[GT] ball removed after drag to close zone");
        } else {
            // A drop anywhere else hides the close zone and snaps the button to an edge.
            setCloseZoneVisibility(View.GONE);
            snapToSide(v);
        }

        if (consume) {
            v.cancelLongPress();
        }
        return consume;
    }

    /**
     * Cancel ends the gesture without the close-zone check or click suppression logic.
     */
    public final void resetDragState(View v) {
        AlLog.i("[GT] ball ACTION_CANCEL: reset drag state");
        dragged = false;
        longPressHandled = false;
        v.cancelLongPress();
        setCloseZoneVisibility(View.GONE);
        snapToSide(floatView);
    }

    // ---------- 事件回调 ----------

    public final void toggleSpeedUp() {
        // The icon's selected state is the source of truth; it flips only when the controller
        // reports success. On failure nothing is reported and no callback is sent.
        boolean newState = !stateIcon.isSelected();
        boolean success;

        if (newState) {
            ImplEventId.EventAttribute.action = DLLRes.getString(Res.string("thee_ope_event_str_start"));
            String msg = DLLRes.getString(Res.string("thee_ope_event_str_minimal_model"));
            success = GameTool.getInstance().getSpeedupController().enableAcceleration(activity, msg);
        } else {
            ImplEventId.EventAttribute.action = DLLRes.getString(Res.string("thee_ope_event_str_pause"));
            success = GameTool.getInstance().getSpeedupController().restoreNormalRate(activity);
        }

        if (success) {
            stateIcon.setSelected(newState);
            ImplEventReport.reportSpeedupEvent();
            try {
                OperateImplNative implNative = GameTool.getInstance().getImplNative();
                if (implNative != null) {
                    // Sends {"isSpeedUp": newState} on the speedup_event callback.
                    String msg = new DLLJson()
                            .put("isSpeedUp", newState)
                            .toString();
                    implNative.invokeCallBack("speedup_event", msg);
                }
            } catch (Throwable e) {
                AlLog.e(e, " exception: %s", e.getMessage());
            }
        }
    }

    public final boolean onLongClick() {
        // Returns false during a drag, so the long press is not marked as consumed.
        if (dragged) {
            return false;
        }
        // Marks the long press handled so that later moves of this gesture do not start a drag.
        longPressHandled = true;
        try {
            SpeedupConfig config = getConfig();
            // A null config is treated like an empty URL and shows the toast instead.
            String url = config != null ? config.speedUrl : "";
            if (!TextUtils.isEmpty(url)) {
                DLLImplApk.singleton().getProvider().showUrl(url);
            } else {
                DLLToast.show(Res.string("thee_ope_speed_float_long_click_empty"));
            }
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
        }
        // The event is reported even if opening the URL threw.
        ImplEventId.EventAttribute.action = DLLRes.getString(Res.string("thee_ope_event_str_long_click"));
        ImplEventReport.reportSpeedupEvent();
        return true;
    }

    // ---------- 视图创建 ----------

    public final void createFloatView(Activity activity, int orientation) {
        // Builds the button and its window params; the params come from the provider and are then
        // modified here.
        floatView = (RelativeLayout) DLLRes.inflate(activity, Res.layout("thee_ope_speed_float_view"));
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = DLLImplApk.singleton().getProvider().getLayoutParams();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // With RIGHT gravity, x is the distance from the right edge, which is why dragging
        // subtracts raw x.
        layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
        // Extra top offset of 126 dp in portrait and 46 dp otherwise, added to the provider's y.
        layoutParams.y += DLLRes.dip2px(orientation == Configuration.ORIENTATION_PORTRAIT ? 126.0F : 46.0F);
        layoutParams.x += DLLRes.dip2px(X_OFFSET_DP);
        // Captured after both offsets so getTargetX and the failure fallback share the same base.
        baseX = layoutParams.x;

        backgroundLayout = floatView.findViewById(Res.id("thee_ope_speed_state_ll"));
        stateIcon = floatView.findViewById(Res.id("thee_ope_speed_state_iv"));
    }

    public final void createCloseZone(Activity activity) {
        // Called on each refreshOnActivity run, and added to the window hidden until a drag shows
        // it.
        closeZoneView = (LinearLayout) DLLRes.inflate(activity, Res.layout("thee_ope_speed_close_zone"));
        closeZoneText = closeZoneView.findViewById(Res.id("thee_ope_speed_drag_close_tv"));
        closeZoneIcon = closeZoneView.findViewById(Res.id("thee_ope_speed_drag_close_ic"));
        closeZoneLayout = closeZoneView.findViewById(Res.id("thee_ope_speed_close_ll"));
        // The "known" child is always hidden in this zone.
        closeZoneView.findViewById(Res.id("thee_ope_speed_close_zone_known")).setVisibility(View.GONE);
        closeZoneView.setVisibility(View.GONE);
        try {
            windowManager.addView(closeZoneView, createCloseZoneParams());
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
        }
    }

    public final WindowManager.LayoutParams createCloseZoneParams() {
        // Fresh provider params on each call, widened to full width and pinned to the bottom.
        WindowManager.LayoutParams params = DLLImplApk.singleton().getProvider().getLayoutParams();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        return params;
    }

    /**
     * Does nothing until createCloseZone has run; otherwise it re-adds the zone if a layout change
     * removed it.
     */
    public final void setCloseZoneVisibility(int visibility) {
        if (closeZoneView != null) {
            if (!closeZoneView.isAttachedToWindow()) {
                try {
                    windowManager.addView(closeZoneView, createCloseZoneParams());
                } catch (Throwable e) {
                    AlLog.e(e, " exception: %s", e.getMessage());
                }
            }
            closeZoneView.setVisibility(visibility);
        }
    }

    // ---------- 停靠 / 边缘引导 ----------

    public final void refreshOnActivity(Activity activity) {
        // Skips the refresh if detach ran or the activity is finishing or destroyed.
        if (activity == null || floatView == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Both paths create the close zone; only the guide path delays snapping.
        if (!guide.shouldShow()) {
            createCloseZone(activity);
            snapToSide(floatView);
            return;
        }

        createCloseZone(activity);
        // The guide snaps the button when it finishes. While it is shown, snapping stops and the
        // button moves to the guide position; if that update throws, x reverts to baseX.
        if (guide.show(activity, () -> snapToSide(floatView))) {
            sideSnap.cancel();
            try {
                layoutParams.x = getTargetX();
                windowManager.updateViewLayout(floatView, layoutParams);
            } catch (Throwable e) {
                layoutParams.x = baseX;
                AlLog.e(e, " exception: %s", e.getMessage());
            }
        }
    }

    public final int getTargetX() {
        // Example: baseX 18 with a guide offset of 40 places the button 58 px from the right edge.
        return baseX + guide.getOffsetX();
    }

    public final void snapToSide(View view) {
        // The snap helper gets contentWidth and reports back the side chosen, which selects the
        // background.
        sideSnap.snapToSide(view, windowManager, layoutParams, contentWidth, rightSide -> updateBackground(false, rightSide));
    }

    /**
     * The dragging background wins over the side backgrounds.
     */
    public void updateBackground(boolean dragged, boolean rightSide) {
        if (backgroundLayout == null) {
            return;
        }
        if (dragged) {
            backgroundLayout.setBackgroundResource(Res.drawable("thee_ope_speed_shape_r8_manage_black"));
        } else if (rightSide) {
            backgroundLayout.setBackgroundResource(Res.drawable("thee_ope_speed_shape_r8_right_side"));
        } else {
            backgroundLayout.setBackgroundResource(Res.drawable("thee_ope_speed_shape_r8_left_side"));
        }
    }

    // ---------- 工具方法 ----------

    public final boolean isOverlapping(View view, View zone) {
        // A missing view or zone counts as no overlap.
        if (view == null || zone == null) {
            return false;
        }
        int[] viewPos = new int[2];
        view.getLocationOnScreen(viewPos);
        int vL = viewPos[0], vT = viewPos[1];
        int vR = vL + view.getWidth(), vB = vT + view.getHeight();

        int[] zonePos = new int[2];
        zone.getLocationOnScreen(zonePos);
        int zL = zonePos[0], zT = zonePos[1];
        int zR = zL + zone.getWidth(), zB = zT + zone.getHeight();

        // Rectangles overlap unless one lies strictly beyond the other, so touching edges count.
        // Example: vR 500 and zL 500 overlap.
        return !(zL > vR || zR < vL || zT > vB || zB < vT);
    }

    public final SpeedupConfig getConfig() {
        // May return null; every caller checks for that before using the config.
        return GameTool.getInstance().getConfHolder().getConf().speedupConfig;
    }
}
