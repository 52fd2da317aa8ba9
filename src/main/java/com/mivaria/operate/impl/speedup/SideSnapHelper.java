/*
 * Animates a floating view's x over 200 ms, writing lp and updating the window on each frame, and
 * reports the side when the animation ends. snapToSide cancels any running snap first, so two
 * animations never move lp at once.
 */
package com.mivaria.operate.impl.speedup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.WindowManager;

import com.mivaria.operate.impl.support.DLLRes;

/**
 * Moves the ball to the nearer side of the game content, its margin from the edge kept, then tells
 * which side it rests on. The ball's x is measured from the right edge (gravity RIGHT).
 */
public class SideSnapHelper {
    private ValueAnimator animator;

    public void snapToSide(View view, WindowManager windowManager, WindowManager.LayoutParams lp, int contentWidth,
                           SideListener listener) {
        cancel();
        int margin = DLLRes.dip2px(FloatControlView.X_OFFSET_DP);
        // Since x grows leftward, a centre short of half the width lies on the right; e.g. content
        // 1080, view 100: x 300 gives 350 < 540, right; x 700 gives 750, left.
        boolean rightSide = lp.x + view.getWidth() / 2 < contentWidth / 2;
        animator = ValueAnimator.ofInt(lp.x, rightSide ? margin : contentWidth - view.getWidth() - margin);
        animator.setDuration(200);
        animator.addUpdateListener(animation -> {
            lp.x = (int) animation.getAnimatedValue();
            windowManager.updateViewLayout(view, lp);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onSide(rightSide);
            }
        });
        animator.start();
    }

    /**
     * Stops a snap in progress, without telling the side.
     */
    public void cancel() {
        if (animator != null) {
            // Cancelling an animator still calls onAnimationEnd, so the listeners are removed
            // first.
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
    }

    public interface SideListener {
        void onSide(boolean rightSide);
    }
}
