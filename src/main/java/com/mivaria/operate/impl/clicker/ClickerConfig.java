package com.mivaria.operate.impl.clicker;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's clicker settings and schemes, from the tool config. The settings win over each
 * scheme's own.
 */
public class ClickerConfig {
    public int spotKept;
    public double spotRadius;
    public int spotOutRadius;
    public int textSize;
    public int largeTextSize;
    public JSONObject spotExt;
    public int pretendMode;
    public final List<Scheme> schemes = new ArrayList<>();

    /**
     * Without spot_ext the circles take the sizes of recorded schemes.
     */
    public ClickerConfig(JSONObject json) {
        JSONObject config = json == null ? new JSONObject() : json;
        spotKept = config.optInt("spot_kept");
        pretendMode = config.optInt("pretend_mode");
        spotExt = config.optJSONObject("spot_ext");
        JSONObject ext = spotExt == null ? new JSONObject() : spotExt;
        spotRadius = ext.optDouble("spot_radius", 13.5);
        spotOutRadius = ext.optInt("spot_out_radius", 15);
        textSize = ext.optInt("text_size", 17);
        largeTextSize = ext.optInt("large_text_size", 15);
        JSONArray list = config.optJSONArray("schemes");
        for (int k = 0; list != null && k < list.length(); k++) {
            Scheme scheme = new Scheme();
            scheme.parse(list.optJSONObject(k));
            schemes.add(scheme);
        }
    }
}
