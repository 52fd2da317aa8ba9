package com.mivaria.operate.extension.fab;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.mivaria.operate.support.AlContext;

/**
 * Turns the ball's touches into drags and clicks, and keeps its edge state: atEdge when it touches
 * the left or right edge, atRight when its centre is on the right half, hidden when part of it lies
 * past an edge.
 */
class AssistScrollerProcessor {
    public final EventSource source;
    public boolean hidden;
    public boolean atEdge;
    public boolean atRight;

    private final int touchSlop = ViewConfiguration.get(AlContext.appContext()).getScaledTouchSlop();
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    AssistScrollerProcessor(EventSource source) {
        this.source = source;
    }

    /**
     * Places the ball again on the current screen, e.g. after the screen size changed; posted, so
     * that a window add posted before it has run.
     */
    public void refresh() {
        AlContext.mainHandler.post(() -> source.onScroll(0, 0));
    }

    public void updatePosition(int x, int y) {
        int maxX = source.getScreenWidth() - source.ballSize();
        hidden = x < 0 || x > maxX;
        atEdge = x <= 0 || x >= maxX;
        atRight = x + source.ballSize() / 2 > source.getScreenWidth() / 2;
        source.onScroll(x < 0 ? x : Math.max(x - maxX, 0));
    }

    /**
     * Drops a drag in progress.
     */
    public void stop() {
        dragging = false;
    }

    /**
     * A move past the touch slop drags the ball, and its position is saved when it is let go;
     * a touch that never moved that far is a click.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getRawX();
                downY = lastY = event.getRawY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getRawX() - downX, event.getRawY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    int dx = (int) (event.getRawX() - lastX);
                    int dy = (int) (event.getRawY() - lastY);
                    lastX += dx;
                    lastY += dy;
                    source.onScroll(dx, dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    source.savePosition();
                } else {
                    source.fireClick();
                }
                dragging = false;
                return true;
            default:
                return false;
        }
    }
}
