/*
 * Floating screenshot control shown over the game activity. While the first-capture preference is
 * still true, it shows a full-screen guide with the capture and close buttons disabled. Tapping
 * start hides the guide, stores false, enables the buttons and shrinks the window through
 * positionWindow. Capture asks ScreenshotManager for a bitmap and passes any non-null result to
 * the listener while the dialog stays open. Close reports onFailure through ScreenshotManager,
 * releases it and dismisses.
 */
package com.mivaria.operate.impl.clicker;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.app.AbsDialog;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.SdkPreference;

public class ScreenshotControlDialog extends AbsDialog {

    /**
     * Preference key whose default of true keeps the guide showing until the start button is
     * tapped.
     */
    public static final String FIRST_CAPTURE_KEY = "FIRST_CAPTURE_LAUNCH";
    public final AlListener<Bitmap> resultListener;

    public ScreenshotControlDialog(AlListener<Bitmap> listener) {
        super(DLLImplApk.singleton().getProvider().gameActivity(), new AbsDialog.Builder()
            .layout(Res.layout("thee_ope_clicker_screenshot_guide_dialog"))
            .width(ViewGroup.LayoutParams.MATCH_PARENT)
            .animation(Res.anim("thee_ope_impl_support_slide_in"))
        );
        this.resultListener = listener;
    }

    public final int getNavigationBarHeight() {
        Resources rsc = DLLImplApk.singleton().getResources();
        // Looks the system dimension up by name; 0 is returned when the resource does not exist.
        int id = rsc.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) {
            return rsc.getDimensionPixelSize(id);
        }
        return 0;
    }

    @Override public void initData() {
    }

    @Override
    public void initView() {
        setFullscreen();
        setupGuide();
        setOnClick(Res.id("thee_capture_btn_control"), v -> {
            ScreenshotManager.capture(DLLImplApk.singleton().getProvider().gameActivity(), bitmap -> {
                // A null bitmap is dropped, and the listener is not called.
                if (resultListener != null && bitmap != null) {
                    resultListener.onFinished(bitmap);
                }
            });
        });
        setOnClick(Res.id("thee_capture_btn_control_close"), v -> {
            ScreenshotManager.notifyCallback("onFailure", "");
            ScreenshotManager.release();
            dismiss();
        });
    }

    public final void setupGuide() {
        // The guide path makes the window full size, tints the background and locks the controls
        // until start is tapped.
        if (SdkPreference.get(FIRST_CAPTURE_KEY, true)) {
            setVisible(Res.id("thee_capture_screen_desc"), true);
            TextView btnStart = findViewById(Res.id("thee_capture_btn_guide_start"));
            btnStart.setVisibility(View.VISIBLE);
            View btnControl = findViewById(Res.id("thee_capture_btn_control"));
            View btnControlClose = findViewById(Res.id("thee_capture_btn_control_close"));
            btnControl.setClickable(false);
            btnControl.setEnabled(false);
            btnControlClose.setClickable(false);
            btnControlClose.setEnabled(false);
            View bg = findViewById(Res.id("thee_ope_click_screenshot_bg"));
            bg.setBackgroundColor(DLLRes.getColor(Res.color("thee_ope_clicker_delete_text_color")));
            Window w = getWindow();
            if (w != null) {
                WindowManager.LayoutParams lp = w.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                lp.gravity = Gravity.CENTER | Gravity.RIGHT;
                w.setAttributes(lp);
            }
            btnStart.setOnClickListener(v -> {
                findViewById(Res.id("thee_ope_click_screenshot_bg")).setVisibility(View.GONE);
                findViewById(Res.id("thee_ope_click_screenshot_bg")).setBackgroundColor(Color.TRANSPARENT);
                positionWindow();
                SdkPreference.set(FIRST_CAPTURE_KEY, false);
                setVisible(Res.id("thee_capture_screen_desc"), false);
                btnStart.setVisibility(View.GONE);
                btnControl.setClickable(true);
                btnControl.setEnabled(true);
                btnControlClose.setClickable(true);
                btnControlClose.setEnabled(true);

                // Handler() binds to the clicking thread's looper; immersive mode is applied again
                // 300 ms after the window was resized.
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        setFullscreen();
                    }
                }, 300L);
            });
        } else {
            // Later launches skip the guide and go straight to the small control window.
            positionWindow();
        }
    }

    /**
     * Hide the soft buttons of Android ;) (bottom of game screen)
     */
    public final void setFullscreen() {
        final Window window = getWindow();
        if (window == null) {
            return;
        }
        // Lets the window extend past the screen decorations.
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(0);
        // Hides the navigation bar; sticky immersive mode lets a swipe show it only briefly.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public final void positionWindow() {
        Window w = getWindow();
        // NOT_TOUCH_MODAL passes touches outside this small window through to the game underneath.
        w.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        WindowManager.LayoutParams lp = w.getAttributes();
        // 58 by 96 dp in portrait and 88 by 96 dp in landscape, centered on the right edge.
        lp.width = DLLRes.dip2px(DLLImplApk.singleton().getProvider().isPortrait() ? 58.0F : 88.0F);
        lp.height = DLLRes.dip2px(96.0F);
        lp.gravity = Gravity.CENTER | Gravity.RIGHT;
        if (DLLImplApk.singleton().getProvider().isPortrait()) {
            // In portrait the window moves down by a third of the navigation bar height, e.g. a
            // 144 px bar gives 48 px.
            lp.y += getNavigationBarHeight() / 3;
        }
        w.setAttributes(lp);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Immersive mode is applied again whenever the content view is set or changed.
        this.setFullscreen();
    }

    @Override
    public void show() {
        super.show();
        Window w = getWindow();
        if (w != null) {
            // Runs after super.show, so the window is transparent and undimmed and the game stays
            // visible around the control.
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }
}
