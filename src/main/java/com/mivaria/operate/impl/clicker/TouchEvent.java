package com.mivaria.operate.impl.clicker;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One tap of a scheme. Click schemes hold x and y as fractions of the game content's size,
 * recorded ones in pixels.
 */
public class TouchEvent {
    /** The view id of the circle that shows it. */
    public int id;
    /** The MotionEvent action. */
    public int action;
    public float x;
    public float y;
    /** Set when its circle was released on a new place. */
    public boolean moved;
    /** Milliseconds into the recording. */
    public long sampleAt;

    public TouchEvent(float x, float y, int action, int id) {
        this.x = x;
        this.y = y;
        this.action = action;
        this.id = id;
    }

    /**
     * A tap as toString writes it; taps read back get new circle ids.
     */
    public TouchEvent(JSONObject json) {
        this((float) json.optDouble("x"), (float) json.optDouble("y"), json.optInt("action"), View.generateViewId());
        sampleAt = json.optLong("sample_at");
    }

    /**
     * The compact form [sample_at, action, x, y].
     */
    public TouchEvent(JSONArray compact) {
        this((float) compact.optDouble(2), (float) compact.optDouble(3), compact.optInt(1), View.generateViewId());
        sampleAt = compact.optLong(0);
    }

    @Override
    public String toString() {
        return "{\"sample_at\":" + sampleAt + ",\"action\":" + action + ",\"x\":" + x + ",\"y\":" + y + "}";
    }
}
