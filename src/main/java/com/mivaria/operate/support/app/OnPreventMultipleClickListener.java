/*
 * Throttles a view's clicks. onClick is final and forwards a tap to OnPreventMultipleClick only
 * when at least 500 ms have passed since the last forwarded tap.
 */
package com.mivaria.operate.support.app;

import android.os.SystemClock;
import android.view.View;

/**
 * Drops taps that come within a short time of the last one passed on.
 */
public abstract class OnPreventMultipleClickListener implements View.OnClickListener {
    public static final long MIN_INTERVAL_MS = 500;
    private long lastClick;

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // The interval is measured from the last forwarded tap. For example, taps at 1000, 1300
        // and 1600 ms pass, drop and pass (300 < 500, 600 ≥ 500). A lastClick of 0 means no tap
        // yet, and elapsedRealtime ignores wall-clock changes.
        if (lastClick == 0 || now - lastClick >= MIN_INTERVAL_MS) {
            lastClick = now;
            OnPreventMultipleClick(v);
        }
    }

    public abstract void OnPreventMultipleClick(View v);
}
