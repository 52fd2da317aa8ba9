/*
 * Shows and tracks a one-time tip window. shouldShow reads a persisted flag; show adds a TextView,
 * closed by a tap, to the activity's window manager and sets the flag only after the add succeeds;
 * dismiss removes it. tip and windowManager are set together, and tip doubles as the showing
 * state.
 */
package com.mivaria.operate.impl.speedup;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.SdkPreference;

/**
 * The first-time guide to the speed-up ball: a tip over the game, shown once, that a tap
 * dismisses. While it shows, the ball sits the offset further in from the edge.
 */
public class SpeedupGuide {
    static final String SHOWN_KEY = "thee_ope_speed_guide_shown";
    static final int OFFSET_DP = 24;

    private TextView tip;
    private WindowManager windowManager;

    public boolean shouldShow() {
        return !SdkPreference.get(SHOWN_KEY, false);
    }

    public boolean show(Activity activity, Runnable onDismiss) {
        TextView view = new TextView(activity);
        view.setText(Res.string("thee_ope_speed_guide_tip"));
        view.setTextColor(DLLRes.getColor(Res.color("thee_ope_impl_color_ffffff")));
        view.setBackgroundResource(Res.drawable("thee_ope_speed_shape_r8_manage_black"));
        int padding = DLLRes.dip2px(12);
        view.setPadding(padding, padding, padding, padding);
        view.setOnClickListener(v -> {
            // Dismisses before running onDismiss, so isShowing is already false when the caller's
            // code runs.
            dismiss();
            onDismiss.run();
        });
        // Starts from the provider's window params; only the size and gravity are changed here.
        WindowManager.LayoutParams lp = DLLImplApk.singleton().getProvider().getLayoutParams();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        try {
            wm.addView(view, lp);
        } catch (RuntimeException e) {
            AlLog.e(e, "[GT] speedup guide not shown: %s", e.getMessage());
            return false;
        }
        tip = view;
        windowManager = wm;
        SdkPreference.set(SHOWN_KEY, true);
        return true;
    }

    public boolean isShowing() {
        return tip != null;
    }

    public void dismiss() {
        if (tip == null) {
            return;
        }
        try {
            windowManager.removeView(tip);
        } catch (RuntimeException e) {
            AlLog.e(e, "[GT] speedup guide dismiss: %s", e.getMessage());
        }
        // Cleared even when removal fails, so a later dismiss does nothing.
        tip = null;
    }

    public int getOffsetX() {
        // The OFFSET_DP inset in pixels, converted on each call.
        return DLLRes.dip2px(OFFSET_DP);
    }
}
