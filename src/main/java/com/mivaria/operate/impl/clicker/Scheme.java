/*
 * Holds one clicker scheme: its timing, repeat and spot-display settings and its list of touch
 * events. A scheme is filled either from the global clicker config by initDefaults or from a
 * server JSON object by parse. parse reads the scalar fields on the calling thread and then hands
 * the "spots" value to parseSpotsAsync. That method builds TouchEvent objects on a shared thread
 * pool and releases spotsLatch when it ends. awaitSpots and toString wait on that latch for up to
 * five seconds, so readers see a complete list. toString writes the scheme back as JSON text and
 * uses the raw spots array while parsing is still pending.
 */
package com.mivaria.operate.impl.clicker;

import android.text.TextUtils;

import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.provider.GameToolConf;
import com.mivaria.operate.impl.support.DLLJson;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Scheme implements ResponseModel {

    /**
     * Shared by every Scheme; a cached pool creates threads on demand, so spot parses of several
     * schemes can run at the same time.
     */
    public static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Copy-on-write, so toString and SchemeManage.schemeParams can iterate while the background
     * parse is still appending; it is cleared at the start of each parseSpotsAsync.
     */
    public List<TouchEvent> touchEvents = new CopyOnWriteArrayList<>();
    /**
     * Raw text of the spots array, set only when the incoming JSON held "spots" as a real JSON
     * array; it stays null for string or compressed spots.
     */
    public String spotsJson;

    /**
     * Has a count of one and is released in the finally block of the background parse, so waiters
     * are freed whether parsing succeeded or threw.
     */
    public final CountDownLatch spotsLatch = new CountDownLatch(1);
    /**
     * Set before the parse task is queued, while spotsParsed is set when it ends; together they
     * tell toString whether a parse is still pending.
     */
    public volatile boolean spotsLoading = false;
    public volatile boolean spotsParsed = false;

    public int id;
    public int type;
    public String displayName;
    public String desc;
    public String snapshot;
    public int repeatType;
    public int repeatInterval;
    public int timeStrategy;
    public int spotKept;
    /**
     * Held as "H:M:S" text; parse splits it into the three fields below, e.g. "1:30:0" gives
     * delayHours 1, delayMinutes 30 and delaySeconds 0.
     */
    public String timeDelay;
    public int delayHours;
    public int delayMinutes;
    public int delaySeconds;
    public boolean repeatEnabled;
    public double spotRadius;
    public int spotOutRadius;
    public int textSize;
    public int largeTextSize;
    /**
     * Bag of display settings read by parse for the radius and text sizes; parse also stores this
     * scheme's single_duration in it.
     */
    public JSONObject spotExt;
    public String singleDuration;
    public int sourceSchemeId;
    public int sourceSchemeType;
    public int prevSchemeId;
    public int prevSchemeType;
    public String sourceSchemeName;
    public String prevSchemeName;
    public int level;
    public int execCount;
    public String shareCode;

    /**
     * Writes straight into the scheme given to its constructor, so build returns that same
     * instance rather than a new one.
     */
    public static class Builder {

        public final Scheme scheme;

        public Builder(Scheme scheme) {
            this.scheme = scheme;
        }

        public Builder setId(int id) {
            scheme.id = id;
            return this;
        }

        public Builder setRepeatType(int repeatType) {
            scheme.repeatType = repeatType;
            return this;
        }

        public Builder setSpotKept(int spotKept) {
            scheme.spotKept = spotKept;
            return this;
        }

        public Builder setTimeStrategy(int timeStrategy) {
            scheme.timeStrategy = timeStrategy;
            return this;
        }

        public Builder setType(int type) {
            scheme.type = type;
            return this;
        }

        public Builder setDisplayName(String displayName) {
            scheme.displayName = displayName;
            return this;
        }

        public Builder setTimeDelay(String timeDelay) {
            scheme.timeDelay = timeDelay;
            return this;
        }

        public Builder setRepeatEnabled(boolean repeatEnabled) {
            scheme.repeatEnabled = repeatEnabled;
            return this;
        }

        public Builder setSpotRadius(double spotRadius) {
            scheme.spotRadius = spotRadius;
            return this;
        }

        public Scheme build() {
            return scheme;
        }
    }

    /**
     * Prepares a new scheme of the given type from the global clicker config. Type 2 gets fixed
     * sizes (radius 13.5, outer 15, text 17, large text 15) instead of the config values. Type 1
     * takes the click name resource and any other type the record name, formatted with the current
     * scheme count plus one, e.g. 3 when two schemes exist.
     */
    public void initDefaults(int type) {
        this.type = type;
        this.timeStrategy = 1;
        ClickerConfig config = GameTool.getInstance().getConfHolder().getConf().clickerConfig;
        boolean isRecordType = (type == 2);
        this.spotKept = config.spotKept;
        this.spotRadius = isRecordType ? 13.5 : config.spotRadius;
        this.spotOutRadius = isRecordType ? 15 : config.spotOutRadius;
        this.textSize = isRecordType ? 17 : config.textSize;
        this.largeTextSize = isRecordType ? 15 : config.largeTextSize;
        // Assigned by reference, unlike parse, which copies it, so changes made through
        // this.spotExt are seen by the global config too.
        this.spotExt = config.spotExt;
        this.displayName = DLLRes.getString(Res.string(type == 1 ? "thee_ope_clicker_click_display_name_default" : "thee_ope_clicker_record_display_name_default"),
            GameTool.getInstance().getConfHolder().getConf().clickerConfig.schemes.size() + 1);
        this.timeDelay = "0:0:0";
    }

    /**
     * Stores the raw array text on the calling thread, so toString can output it before parsing
     * finishes. The background step reads a non-array "spots" value as a string, Base64-inflates
     * it for type 2, and parses it as a JSON array. Any exception is logged, and the finally block
     * always marks the parse done.
     */
    public final void parseSpotsAsync(final JSONObject json, final int schemeType) {
        final JSONArray directArray = json.optJSONArray("spots");
        if (directArray != null) {
            this.spotsJson = directArray.toString();
        }
        spotsLoading = true;
        // Cleared before the task is queued, so parsing the same object again does not append to
        // the old events.
        touchEvents.clear();
        executor.execute(() -> {
            try {
                JSONArray spotsArray = json.optJSONArray("spots");
                if (spotsArray == null) {
                    String spotsContent = json.optString("spots");
                    // Only type 2 strings are treated as compressed; type 1 strings are parsed
                    // directly as JSON text.
                    if (schemeType == 2 && !TextUtils.isEmpty(spotsContent)) {
                        spotsContent = SchemeManage.inflateBase64(spotsContent);
                    }
                    if (!TextUtils.isEmpty(spotsContent)) {
                        try {
                            spotsArray = new JSONArray(spotsContent);
                        } catch (JSONException e) {
                            AlLog.e(e, "this is a clicker parse exception: %s", e.getMessage());
                        }
                    }
                }
                if (spotsArray != null && spotsArray.length() > 0) {
                    // The form is chosen from the first element alone. Type 1, or a list whose
                    // first element is an object, is read as objects.
                    if (spotsArray.optJSONObject(0) != null || schemeType == 1) {
                        for (int i = 0; i < spotsArray.length(); ++i) {
                            touchEvents.add(new TouchEvent(spotsArray.optJSONObject(i)));
                        }
                    } else if (schemeType == 2) {
                        for (int i = 0; i < spotsArray.length(); ++i) {
                            touchEvents.add(new TouchEvent(spotsArray.optJSONArray(i)));
                        }
                    }
                }
            } catch (Exception e) {
                AlLog.e(e, "this is a clicker parse exception: %s", e.getMessage());
            } finally {
                spotsParsed = true;
                spotsLatch.countDown();
            }
        });
    }

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // The HTTP code argument is ignored; only the body is checked, through a JSONLint chain on
        // a "code" of 0 and a non-empty "result".
        return new JSONLint().same(0, "code").notEmpty("result").on(json);
    }

    /**
     * Integer fields sent as strings are parsed only when present and non-empty, so an absent key
     * keeps the old value; a non-numeric value throws NumberFormatException out of parse. Plain
     * string and int fields are overwritten with the optString or optInt defaults, "" or 0.
     */
    @Override
    public void parse(JSONObject json) {
        if (!TextUtils.isEmpty(json.optString("id"))) {
            this.id = Integer.parseInt(json.optString("id"));
        }
        if (!TextUtils.isEmpty(json.optString("type"))) {
            this.type = Integer.parseInt(json.optString("type"));
        }
        this.displayName = json.optString("display_name");
        this.desc = json.optString("desc");
        this.snapshot = json.optString("snapshot");
        this.sourceSchemeId = json.optInt("source_scheme_id");
        this.prevSchemeId = json.optInt("prev_scheme_id");
        this.prevSchemeType = json.optInt("prev_scheme_type");
        this.sourceSchemeName = json.optString("source_scheme_name");
        this.prevSchemeName = json.optString("prev_scheme_name");
        this.level = json.optInt("level");
        this.sourceSchemeType = json.optInt("source_scheme_type");
        this.execCount = json.optInt("exec_count", 0);
        this.shareCode = json.optString("share_code", "share_code_fallback");
        if (!TextUtils.isEmpty(json.optString("repeat"))) {
            this.repeatType = Integer.parseInt(json.optString("repeat"));
        }
        // Derived after repeatType may have been updated: "repeat":"2" gives true, and an absent
        // key keeps the earlier type's result.
        this.repeatEnabled = this.repeatType != 0;
        if (!TextUtils.isEmpty(json.optString("repeat_int"))) {
            this.repeatInterval = Integer.parseInt(json.optString("repeat_int"));
        }
        if (!TextUtils.isEmpty(json.optString("time_strategy"))) {
            this.timeStrategy = Integer.parseInt(json.optString("time_strategy"));
        }
        this.timeDelay = json.optString("time_delay");
        if (!TextUtils.isEmpty(this.timeDelay)) {
            String[] delayComponents = this.timeDelay.split(":");
            // Only exactly three parts are used, so "1:30" leaves the delay fields unchanged. A
            // bad part stops the parse at that part, e.g. "1:x:5" sets only delayHours to 1.
            if (delayComponents.length == 3) {
                try {
                    this.delayHours = Integer.parseInt(delayComponents[0]);
                    this.delayMinutes = Integer.parseInt(delayComponents[1]);
                    this.delaySeconds = Integer.parseInt(delayComponents[2]);
                } catch (NumberFormatException e) {
                    AlLog.e(e, "this is a clicker parse exception: %s", e.getMessage());
                }
            }
        }
        GameToolConf toolConf = null;
        // Any Throwable from the config lookup is logged and treated as no config, so the values
        // carried in json are used instead.
        try {
            toolConf = GameTool.getInstance().getConfHolder().getConf();
        } catch (Throwable t) {
            AlLog.e(t, "this is a clicker parse exception: %s", t.getMessage());
        }
        // When a global config exists, its spot_kept and spot_ext win over the values in json.
        if (toolConf != null) {
            ClickerConfig config = toolConf.clickerConfig;
            this.spotKept = config.spotKept;
            // A copy, so the single_duration below stays this scheme's own.
            this.spotExt = config.spotExt == null ? null : new DLLJson(config.spotExt.toString()).toJSONObject();
        } else {
            if (!TextUtils.isEmpty(json.optString("spot_kept"))) {
                this.spotKept = Integer.parseInt(json.optString("spot_kept"));
            }
            this.spotExt = json.optJSONObject("spot_ext");
        }
        // single_duration always comes from the incoming spot_ext, even when the rest of spotExt
        // was taken from the global config.
        String rawSpotExt = json.optString("spot_ext");
        if (!TextUtils.isEmpty(rawSpotExt)) {
            this.singleDuration = new DLLJson(rawSpotExt).getString("single_duration");
            DLLJson.putTo(this.spotExt, "single_duration", singleDuration);
        }
        if (this.spotExt != null) {
            boolean isRecordType = (this.type == 2);
            // Type 2 keeps the fixed sizes of initDefaults; for other types a missing spot_radius
            // gives NaN from optDouble, and missing ints give 0.
            this.spotRadius = isRecordType ? 13.5 : this.spotExt.optDouble("spot_radius");
            this.spotOutRadius = isRecordType ? 15 : this.spotExt.optInt("spot_out_radius");
            this.textSize = isRecordType ? 17 : this.spotExt.optInt("text_size");
            this.largeTextSize = isRecordType ? 15 : this.spotExt.optInt("large_text_size");
        }
        // Started last, so every field above is set before the background parse starts; it uses
        // the type just read.
        parseSpotsAsync(json, type);
    }

    @Override
    public String toString() {
        // Wait for the background parse when no raw spots JSON is available yet
        if (spotsLoading && !spotsParsed && spotsJson == null) {
            awaitSpots();
        }
        String spotsStr;
        if (spotsParsed || spotsJson == null) {
            // Copied into an ArrayList so the text reflects one snapshot of the events.
            spotsStr = String.valueOf(new ArrayList<>(touchEvents));
        } else {
            spotsStr = spotsJson;
        }
        // The source and prev scheme ids and types, level and exec_count are written as bare
        // numbers, the other fields as quoted strings, the names and desc escaped. A null spotExt
        // is written as null.
        return "{" + "\"id\":" + "\"" + this.id + "\"," + "\"type\":" + "\"" + this.type + "\"," + "\"display_name\":" + JSONObject.quote(this.displayName == null ? "" : this.displayName) + "," + "\"desc\":" + JSONObject.quote(flattenText(desc)) + "," + "\"snapshot\":" + "\"" + (this.snapshot == null ? "" : this.snapshot) + "\"," + "\"repeat\":" + "\"" + this.repeatType + "\"," + "\"repeat_int\":" + "\"" + this.repeatInterval + "\"," + "\"time_strategy\":" + "\"" + this.timeStrategy + "\"," + "\"time_delay\":" + "\"" + this.timeDelay + "\"," + "\"spot_kept\":" + "\"" + this.spotKept + "\"," + "\"source_scheme_id\":" + this.sourceSchemeId + "," + "\"prev_scheme_type\":" + this.prevSchemeType + "," + "\"prev_scheme_id\":" + this.prevSchemeId + "," + "\"source_scheme_name\":" + JSONObject.quote(this.sourceSchemeName == null ? "" : this.sourceSchemeName) + "," + "\"prev_scheme_name\":" + JSONObject.quote(this.prevSchemeName == null ? "" : this.prevSchemeName) + "," + "\"level\":" + this.level + "," + "\"source_scheme_type\":" + this.sourceSchemeType + "," + "\"exec_count\":" + this.execCount + "," + "\"share_code\":" + "\"" + this.shareCode + "\"," + "\"spot_ext\":" + this.spotExt + "," + "\"spots\":" + spotsStr + "}";
    }

    // Replaces real and escaped line breaks with spaces
    public static String flattenText(String value) {
        // Null and empty both give "", so JSONObject.quote in toString always receives a string.
        if (value == null || value.isEmpty()) {
            return "";
        }
        // The pairs are replaced before the single breaks, so "a\r\nb" gives "a b" with one space,
        // not two; the escaped two-character sequences are handled the same way.
        return value.replace("\r\n", " ").replace("\n", " ").replace("\r", " ").replace("\\r\\n", " ").replace("\\n", " ").replace("\\r", " ");
    }

    /**
     * Returns true at once if parsing has finished; otherwise it waits at most five seconds and
     * returns false on timeout. An interrupt restores the thread's flag and returns false.
     */
    public boolean awaitSpots() {
        if (spotsParsed) {
            return true;
        }
        try {
            return spotsLatch.await(5L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * The same as parse, including starting a new background spot parse.
     */
    public void loadFrom(JSONObject json) {
        this.parse(json);
    }

    /**
     * Null unless a parse saw "spots" as a real JSON array.
     */
    public String getSpotsJson() {
        return spotsJson;
    }
}
