/*
 * Draws a fixed-size square that holds either the icon, scaled to fill it, or a colored circle. It
 * is drawn at half alpha when docked at an edge or marked hidden. A red dot is added at the top
 * right while RedDotProvider's key is not empty. The setters call invalidate so that the next
 * frame uses the new state. The key is read only while drawing, so a change to it shows at the
 * next redraw.
 */
package com.mivaria.operate.extension.fab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import com.mivaria.operate.support.Res;

/**
 * The ball's look: a round icon (a plain circle until one is set), dimmed while docked at an edge or
 * partly hidden, with a red dot while RedDotProvider holds a key.
 */
abstract class AssistBallView extends View {
    /**
     * Public and set directly by AssistBallProxy.show, which does not invalidate; it takes effect
     * at the next draw.
     */
    public boolean hidden;
    public final Conf conf;
    public Bitmap icon;
    private boolean atEdge;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AssistBallView(Context context, Conf conf) {
        super(context);
        this.conf = conf;
    }

    public int ballSize() {
        return conf.size;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
        invalidate();
    }

    /**
     * Only atEdge is stored; invalidate makes the alpha change at the next frame.
     */
    public void updateEdgeState(boolean atEdge, boolean atRight) {
        this.atEdge = atEdge;
        invalidate();
    }

    /**
     * Shifts the drawing by current px, so the part past the screen's edge is not drawn.
     */
    public void applyScroll(int current) {
        // Example: current 30 moves the drawing 30 px to the right, so the ball's rightmost 30 px
        // fall outside the view and are clipped.
        scrollTo(-current, 0);
    }

    public void performDismiss() {
        setVisibility(GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's specs, so the view is always a conf.size square.
        setMeasuredDimension(conf.size, conf.size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: size 120 gives radius 60, and a red dot of radius 15 centered at (105, 15).
        float r = conf.size / 2f;
        // 128 out of 255 is about half opacity.
        paint.setAlpha(atEdge || hidden ? 128 : 255);
        if (icon != null) {
            // With a null source rect the whole bitmap is scaled into the square, whatever its own
            // size.
            canvas.drawBitmap(icon, null, new RectF(0, 0, conf.size, conf.size), paint);
        } else {
            // Context.getColor(int) is only available from API 23.
            paint.setColor(getContext().getColor(Res.color("thee_ope_fab_ball")));
            canvas.drawCircle(r, r, r, paint);
        }
        if (!TextUtils.isEmpty(RedDotProvider.getInstance().key)) {
            paint.setColor(getContext().getColor(Res.color("thee_ope_fab_red_dot")));
            canvas.drawCircle(conf.size - r / 4, r / 4, r / 4, paint);
        }
    }

    public static class Conf {
        /** The ball's diameter in px. */
        public final int size;

        public Conf(int size) {
            this.size = size;
        }
    }
}
