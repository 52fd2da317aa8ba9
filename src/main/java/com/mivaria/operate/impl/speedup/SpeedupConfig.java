/*
 * Turns a speedup config JSON object into public fields, with a default for each missing key, and
 * decides whether the address-based engine init has what it needs. Speedup reads these fields to
 * pick the init path and the rate, and writes rate, accelerating and enterMinimalMode back before
 * posting them. hasMissingAddress checks the addresses only for the "libunity.so" address path.
 */
package com.mivaria.operate.impl.speedup;

import org.json.JSONObject;

public class SpeedupConfig {
    public boolean switched;
    public boolean showToast;
    public String showToastMsg;
    public boolean accelerating;

    public int hookType;
    public InitType initType;
    public String soName;

    public double rate;
    public double speedUpRate;
    public double maxSpeedUpRate;
    public double speedDownRate;
    /**
     * Overwritten by the constructor; 1 is only the initial value.
     */
    public double multiple = 1;
    public boolean isSpeedUp;

    public boolean enterMinimalMode;
    public String v7aAddress;
    public String v8aAddress;

    public String speedUrl;
    public String customFunction;

    /**
     * Type 1 selects the file and word init in Speedup.initEngine; any other type selects the
     * address init.
     */
    public static class InitType {
        public int type;
        public String changeWord;
        public String replaceWord;
        public String fileName;

        /**
         * A null object keeps the defaults: type 0 and null strings.
         */
        public void parseFrom(JSONObject object) {
            if (object == null) {
                return;
            }

            // optString gives "" for a missing key, so later emptiness checks see "" rather than
            // null.
            type = object.optInt("type", 0);
            changeWord = object.optString("change_word");
            replaceWord = object.optString("replace_word");
            fileName = object.optString("file_name");
        }
    }

    /**
     * configObj must be non-null. initType is always created here, even when "init_type" is
     * absent.
     */
    public SpeedupConfig(JSONObject configObj) {
        switched = configObj.optBoolean("switched");

        showToast = configObj.optBoolean("show_toast");
        showToastMsg = configObj.optString("show_toast_msg", "");

        // Only the string "1" counts as true, so a JSON boolean true (read as "true") is false.
        accelerating = configObj.optString("open", "").equals("1");
        isSpeedUp = configObj.optString("is_speed_up", "").equals("1");

        soName = configObj.optString("so_name");
        hookType = configObj.optInt("hook_type", 0);
        initType = new InitType();
        initType.parseFrom(configObj.optJSONObject("init_type"));
        rate = configObj.optDouble("rate", 1);
        speedUpRate = configObj.optDouble("speed_up_rate", 1);
        // Missing keys default to rate 1, speed-up and speed-down rates 1, and max rate 10.
        maxSpeedUpRate = configObj.optDouble("max_rate", 10);
        speedDownRate = configObj.optDouble("speed_down_rate", 1);
        enterMinimalMode = configObj.optString("minimal", "0").equals("1");

        // A missing address defaults to "0", which parses to 0 at init. An explicit empty string
        // stays blank and is caught by hasMissingAddress.
        v7aAddress = configObj.optString("v7a_address", "0");
        v8aAddress = configObj.optString("v8a_address", "0");

        speedUrl = configObj.optString("web_url", "");
        customFunction = configObj.optString("custom_function", "");

        multiple = configObj.optDouble("multiple", 1);
        JSONObject extObj = configObj.optJSONObject("ext");
        // "ext.multiple" overrides the top-level value: top-level 2 with ext 3 gives 3.
        if (extObj != null && extObj.has("multiple")) {
            multiple = extObj.optDouble("multiple", 1);
        }
    }

    /**
     * True only on the address path with soName "libunity.so" and a blank v7a or v8a address. For
     * example, type 0 with v7a "" gives true, while type 1 gives false whatever the addresses are.
     */
    public boolean hasMissingAddress() {
        if (initType != null && initType.type == 1) {
            return false;
        } else if (!"libunity.so".equals(soName)) {
            return false;
        } else if (isBlank(v7aAddress) || isBlank(v8aAddress)) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "SpeedupConfig{"
                + "switched=" + switched
                + ", accelerating=" + accelerating
                + ", enterMinimalMode=" + enterMinimalMode
                + ", hookType=" + hookType
                + ", initType=" + (initType != null ? initType.type : "null")
                + ", soName='" + soName + '\''
                + ", rate=" + rate
                + ", speedUpRate=" + speedUpRate
                + ", speedDownRate=" + speedDownRate
                + ", maxSpeedUpRate=" + maxSpeedUpRate
                + ", multiple=" + multiple
                + ", isSpeedUp=" + isSpeedUp
                + ", v7aAddress=" + v7aAddress
                + ", v8aAddress=" + v8aAddress
                + ", speedUrl='" + speedUrl + '\''
                + '}';
    }

    /**
     * Counts whitespace-only strings as blank, since trim() empties them.
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
