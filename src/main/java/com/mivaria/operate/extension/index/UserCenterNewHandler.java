/*
 * Static helpers run the user center window, whether it is an activity or a dialog. Closing works
 * through a broadcast whose action is tied to the game id and process id: closeUserCenter sends
 * it, and the receiver from registerCloseReceiver finishes the activity or cancels the dialog.
 * That receiver must be registered before a close can arrive and unregistered when the window goes
 * away. Window helpers make the system bars transparent and lay the window into the display
 * cutout, with fetchNotchSize caching the cutout size in a static field. Layout sizes come from
 * getSizeByKey, which keeps the content size in static fields until needRefresh is set.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.notch.NotchScreenCompat;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedJSON;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.compat.ReceiverCompat;

import java.util.List;

public class UserCenterNewHandler {

    /**
     * Content size in pixels, shared by every window using these helpers. It is 0 until
     * getSizeByKey first measures, and a new measurement replaces it only when it differs by more
     * than 50dp.
     */
    public static int cachedWidth;
    public static int cachedHeight;

    /**
     * Cutout size in pixels, taken from the first cutout rect. Once it is nonzero, fetchNotchSize
     * returns it without measuring again.
     */
    public static int notchSize = 0;

    /**
     * Set this to make getSizeByKey measure again on its next call; that measurement clears it.
     */
    public static boolean needRefresh;
    /**
     * Time of the last ACTION_DOWN, shared by both tap-to-close listeners in adjustDialogLayout.
     */
    public static long touchDownTime;

    /**
     * Hides the floating button only for a logged-in user and broadcasts the close action only
     * when an activity is given. The close_ball event is reported in every case, with a duration
     * of durationOffset plus the time since startTime.
     */
    public static void closeUserCenter(Activity activity) {
        if (TheeOperate.isLogin()) {
            OperateProvider.getInstance().getFabController().hide(FabController.ShowSource.USER_CENTER);
        }
        if (activity != null) {
            activity.sendBroadcast(new Intent(getCloseAction()));
        }
        // Example: durationOffset 5000 and startTime 1000 ms before now give a duration string of
        // "6000".
        final long now = System.currentTimeMillis();
        EventReport.report("close_ball", new ChainedJSON().put("duration",
                String.valueOf(EventId.EventAttribute.durationOffset + now - EventId.EventAttribute.startTime)).toString());
    }

    /**
     * Appends the game id (empty when the options or the id are null) and the pid, so only
     * receivers built from the same game id in the same process match this action.
     */
    public static String getCloseAction() {
        return "new.handler.close.user.center" +
                ((TheeOperate.getOptions() != null && TheeOperate.getOptions().getGameId() != null ?
                        TheeOperate.getOptions().getGameId() : "")) +
                android.os.Process.myPid();
    }

    public static IntentFilter createCloseFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UserCenterNewHandler.getCloseAction());
        return filter;
    }

    /**
     * The receiver finishes the activity when no dialog is given and cancels the dialog otherwise.
     * An error from either is logged, not thrown. The caller keeps the returned receiver to pass
     * to unregisterCloseReceiver later.
     */
    public static BroadcastReceiver registerCloseReceiver(Activity activity, Dialog dialog) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (dialog == null) {
                        activity.finish();
                    } else {
                        dialog.cancel();
                    }
                } catch (Throwable e) {
                    AlLog.e(e, "this is a user center register exception: %s", e.getMessage());
                }
            }
        };
        IntentFilter filter = UserCenterNewHandler.createCloseFilter();
        ReceiverCompat.registerReceiver(receiver, filter);
        return receiver;
    }

    /**
     * Unregisters through the application. A null argument does nothing, and a failure, such as a
     * receiver that is not registered, is only logged.
     */
    public static void unregisterCloseReceiver(Activity activity, BroadcastReceiver receiver) {
        if (activity == null || receiver == null) {
            return;
        }
        try {
            activity.getApplication().unregisterReceiver(receiver);
        } catch (Throwable e) {
            AlLog.e(e, "this is a user center unregister exception: %s", e.getMessage());
        }
    }

    /**
     * Landscape windows get a transparent, non-translucent navigation bar whose background the
     * window draws itself. From API 29 the system also stops forcing a contrasting scrim behind
     * either bar.
     */
    public static void setupImmersiveWindow(Window window) {
        if (window == null) {
            return;
        }
        if (!TheeOperate.getOptions().isPortrait()) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
    }

    /**
     * Needs an attached decor view and a view with id thee_ope_id_notch in the window; otherwise
     * nothing happens. Only on API 28 to 34 in landscape is the window laid into the short-edge
     * cutout. In every other case the notch view is hidden.
     */
    public static void applyNotchCutout(Window window) {

        if (window == null || !window.getDecorView().isAttachedToWindow()) {
            return;
        }
        View view = window.findViewById(Res.id("thee_ope_id_notch"));
        if (view == null) {
            return;
        }
        boolean isPortrait = TheeOperate.getOptions().isPortrait();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Build.VERSION.SDK_INT <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !isPortrait) {
            // lay the window out into the cutout (short edges)
            try {

                WindowManager.LayoutParams params = window.getAttributes();
                params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(params);
            } catch (Exception e) {
                AlLog.e(e, "this is a user center cutout mode exception: %s", e.getMessage());
            }

            View decorView = window.getDecorView();
            // At ROTATION_90 the content is laid out full screen behind the cutout and the notch
            // view is shown to pad it. At any other rotation both layout flags are cleared and the
            // view is hidden.
            if (getRotation() == Surface.ROTATION_90) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));
            }
            view.setVisibility(getRotation() == Surface.ROTATION_90 ? View.VISIBLE : View.GONE);
            // This callback can run twice: first with the cached size (0 before any measurement),
            // then with the measured one. The notch view width therefore ends at the latest value.
            fetchNotchSize(window, result -> {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.width = result.data();
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                view.setLayoutParams(params);
            });
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the rotation of the default display through the application context, so the result
     * does not depend on which activity is on top.
     */
    public static int getRotation() {
        Context context = AlContext.appContext();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation();
    }

    /**
     * All three callbacks do nothing, so an instance registered as it is has no effect; any
     * behaviour has to come from overriding them.
     */
    public static class CustomDisplayListener implements DisplayManager.DisplayListener {

        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayChanged(int displayId) {
        }

        @Override
        public void onDisplayRemoved(int displayId) {
        }
    }

    /**
     * new Handler() binds to the calling thread's looper, so call this on a thread that has one.
     * Callbacks arrive on that thread.
     */
    public static void registerDisplayListener(Activity activity, CustomDisplayListener displayListener) {
        DisplayManager displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        displayManager.registerDisplayListener(displayListener, new Handler());
    }

    public static void unregisterDisplayListener(Activity activity, CustomDisplayListener displayListener) {
        if (activity == null || displayListener == null) {
            return;
        }
        DisplayManager displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        displayManager.unregisterDisplayListener(displayListener);
    }

    /**
     * Compares the real screen size with the decor's visible frame. A frame reaching above the top
     * edge in portrait (top < 0), or touching the left edge in landscape (left <= 0), counts as a
     * notch side; the result is then the real width minus the notch height, with the real height.
     * Otherwise the visible frame is returned, minus the notch height from API 35 on. Example:
     * landscape real size 2400x1080, frame left 0 and notch 80 give 2320x1080.
     */
    public static Point getContentSize(Activity activity) {
        Window window = activity.getWindow();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;
        int screenWidth = displayMetrics.widthPixels;

        Rect rect = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);

        int displayHeight = rect.height();
        int displayWidth = rect.width();

        boolean anySideHasNotch = TheeOperate.getOptions().isPortrait() ? rect.top < 0 : rect.left <= 0;
        if (anySideHasNotch) {
            return new Point(screenWidth - NotchScreenCompat.getNotchHeight(), screenHeight);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                return new Point(displayWidth, displayHeight - NotchScreenCompat.getNotchHeight());
            } else {
                return new Point(displayWidth, displayHeight);
            }
        }

    }

    /**
     * Shows or hides the placeholder wrapper and, in landscape, sizes its image. If the wrapper is
     * missing, nothing changes.
     */
    public static void setPlaceholderVisibility(Dialog dialog, int visibility) {
        View parentWrapper = dialog.findViewById(Res.id("thee_ope_id_placeholder_parent"));
        if (parentWrapper == null) return;
        parentWrapper.setVisibility(visibility);
        updatePlaceholderImage(parentWrapper, visibility);
    }

    /**
     * Works like setPlaceholderVisibility, but searches under a view and leaves the image size
     * alone.
     */
    public static void setPlaceholderParentVisibility(View view, int visibility) {
        View parentWrapper = view.findViewById(Res.id("thee_ope_id_placeholder_parent"));
        if (parentWrapper == null) return;
        parentWrapper.setVisibility(visibility);
    }

    /**
     * The image is resized only in landscape and only when it becomes visible: its width becomes
     * getSizeByKey("tabWidth") and its height fills the parent. Hiding keeps the size it had.
     */
    public static void updatePlaceholderImage(View parentWrapper, int visibility) {
        if (TheeOperate.getOptions().isPortrait())
            return;
        if (visibility == View.VISIBLE) {
            ImageView targetIv = parentWrapper.findViewById(Res.id("thee_ope_id_placeholder_iv"));
            if (targetIv == null)
                return;
            ViewGroup.LayoutParams layoutParams = targetIv.getLayoutParams();
            if (layoutParams == null)
                return;
            layoutParams.width = getSizeByKey("tabWidth");
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            targetIv.setLayoutParams(layoutParams);
        }
    }

    /**
     * Measures through the top activity only when nothing is cached or needRefresh is set. A new
     * width or height replaces the cached one only if it differs by more than 50dp, so small
     * changes keep the old value.
     */
    public static int getSizeByKey(String key) {
        final boolean isPortrait = TheeOperate.getOptions().isPortrait();
        if (cachedWidth == 0 || needRefresh) {
            final Activity activity = OperateProvider.getInstance().getTopActivity();
            int width = getContentSize(activity).x;
            int height = getContentSize(activity).y;
            if (Math.abs(width - cachedWidth) > Res.dip2px(50)) {
                cachedWidth = width;
            }
            // In portrait, a height smaller than Res.screenWidth() is replaced by the width.
            if (isPortrait && height < Res.screenWidth()) {
                height = width;
            }
            if (Math.abs(height - cachedHeight) > Res.dip2px(50)) {
                cachedHeight = height;
            }
            needRefresh = false;
        }
        // Every size comes from the cached values with truncation. Example with 2400x1080 cached:
        // "height" gives 1080*41/50 = 885, "left" gives 2400*49/100 = 1176, and "tabWidth" gives
        // 2400*0.4935/21.85*3.878 truncated to 210. Unknown keys give 0.
        switch (key) {
            case "height":
                return cachedHeight * 41 / 50;
            case "left":
                return cachedWidth * 49 / 100;
            case "tabWidth":
                return (int) (cachedWidth * 0.4935 / 21.85 * 3.878);
            default:
                return 0;
        }
    }


    /**
     * Needs both the container view and the placeholder container, and casts their params to
     * RelativeLayout.LayoutParams. In portrait the content is full width and
     * getSizeByKey("height") tall; in landscape it is getSizeByKey("left") plus 4dp wide and full
     * height. The placeholder gets the same size as the content.
     */
    public static void adjustDialogLayout(Dialog dialog) {
        final View targetView = dialog.findViewById(Res.id("thee_ope_id_container"));
        final View placeholderView = dialog.findViewById(Res.id("thee_ope_id_placeholder_container"));
        final boolean isPortrait = TheeOperate.getOptions().isPortrait();
        if (targetView == null || placeholderView == null)
            return;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) targetView.getLayoutParams();
        if (params == null) return;
        int contentWidth = isPortrait ? ViewGroup.LayoutParams.MATCH_PARENT : getSizeByKey("left") + Res.dip2px(4);
        int contentHeight = isPortrait ? getSizeByKey("height") : ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = contentWidth;
        params.height = contentHeight;
        targetView.setLayoutParams(params);
        RelativeLayout.LayoutParams placeholderParams = (RelativeLayout.LayoutParams) placeholderView.getLayoutParams();
        if (placeholderParams == null) return;
        placeholderParams.width = contentWidth;
        placeholderParams.height = contentHeight;
        placeholderView.setLayoutParams(placeholderParams);
        View parentLayout = dialog.findViewById(Res.id("thee_ope_id_parent"));
        if (parentLayout == null)
            return;
        // From API 35, a portrait parent fits system windows so its content stays clear of the
        // bars.
        if (isPortrait && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            parentLayout.setFitsSystemWindows(true);
        }
        // A press released within 200ms of its ACTION_DOWN counts as a tap and closes the user
        // center. Returning false lets the view's own touch handling still run.
        parentLayout.setOnTouchListener((view, event) -> {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_DOWN) {
                touchDownTime = System.currentTimeMillis();
            } else if (action == MotionEvent.ACTION_UP) {
                long clickDuration = System.currentTimeMillis() - touchDownTime;

                if (clickDuration < 200) {
                    closeUserCenter(dialog.getOwnerActivity());
                }
            }
            return false;
        });

        // The placeholder area closes on the same short-tap rule and shares touchDownTime with the
        // parent listener.
        View placeholderParentLayout = dialog.findViewById(Res.id("thee_ope_id_placeholder_parent"));
        if (placeholderParentLayout == null)
            return;
        placeholderParentLayout.setOnTouchListener((view, event) -> {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_DOWN) {
                touchDownTime = System.currentTimeMillis();
            } else if (action == MotionEvent.ACTION_UP) {
                long clickDuration = System.currentTimeMillis() - touchDownTime;

                if (clickDuration < 200) {
                    closeUserCenter(dialog.getOwnerActivity());
                }
            }
            return false;
        });
    }

    /**
     * DisplayCutout and WindowInsets.getDisplayCutout exist from API 28.
     */
    public static boolean hasDisplayCutoutApi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * Without the cutout API, without a window, or once a size is cached, the cached value is
     * reported at once. Otherwise a runnable posted to the decor view stores the first cutout
     * rect's height (portrait) or width (landscape) in notchSize and calls the listener again. If
     * there are no insets, no cutout or no rects, that second call does not happen.
     */
    public static void fetchNotchSize(Window window, AlListener<Integer> listener) {
        if (!hasDisplayCutoutApi() || window == null || notchSize != 0) {
            listener.onFinished(new AlResult<>(AlResult.OK, notchSize));
            return;
        }

        View decorView = window.getDecorView();
        decorView.post(() -> {
            WindowInsets windowInsets = decorView.getRootWindowInsets();
            if (windowInsets != null) {
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (displayCutout != null) {
                    List<Rect> rects = displayCutout.getBoundingRects();
                    if (rects.size() == 0)
                        return;
                    notchSize = TheeOperate.getOptions().isPortrait() ? rects.get(0).bottom - rects.get(0).top : rects.get(0).right - rects.get(0).left;
                    listener.onFinished(new AlResult<>(AlResult.OK, notchSize));
                }
            }

        });
        // Runs right after posting, so callers get the current value (0 on the first call) before
        // the measurement finishes.
        listener.onFinished(new AlResult<>(AlResult.OK, notchSize));

    }
}
