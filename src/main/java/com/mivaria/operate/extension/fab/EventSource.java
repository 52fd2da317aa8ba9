package com.mivaria.operate.extension.fab;

/**
 * The ball as AssistScrollerProcessor sees it: its position and screen, and what the processor's
 * touches make it do.
 */
interface EventSource {
    int getBallX();

    int getBallY();

    int getScreenWidth();

    int getScreenHeight();

    int ballSize();

    /**
     * Drags the ball by a delta.
     */
    void onScroll(int dx, int dy);

    /**
     * Shifts the ball's drawing by the part of it that lies past the screen's edge.
     */
    void onScroll(int current);

    void fireClick();

    void onDismissed();

    void savePosition();
}
