/*
 * Holds the platform's config as five immutable parts, each built from its JSON object or from an
 * empty one, so the defaults are 0, false and the empty string. The object starts with all
 * defaults. Once isSuccess accepts a response, parse swaps in every part at once, and a part
 * missing from the answer falls back to its defaults rather than keeping an earlier value.
 */
package com.mivaria.operate.provider;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The platform's config for this game; each part has its defaults until the platform answers.
 */
public class ConfigModel implements ResponseModel {
    public Anti anti = new Anti(null);
    public Health health = new Health(null);
    public Fab fab = new Fab(null);
    public LintPrompt lintPrompt = new LintPrompt(null);
    public VendingApp vendingApp = new VendingApp(null);

    /**
     * The HTTP code is ignored; JSONLint judges success on the body's code and result fields.
     */
    @Override
    public boolean isSuccess(int code, JSONObject body) {
        return new JSONLint().same(0, "code").notEmpty("result").on(body);
    }

    @Override
    public void parse(JSONObject json) {
        // Each field gets a new object, so references taken before parse keep the old parts.
        anti = new Anti(json.optJSONObject("anti"));
        health = new Health(json.optJSONObject("health"));
        fab = new Fab(json.optJSONObject("fab"));
        lintPrompt = new LintPrompt(json.optJSONObject("lint_prompt"));
        vendingApp = new VendingApp(json.optJSONObject("vending_app"));
    }

    /**
     * Lets every constructor use opt* reads without null checks.
     */
    private static JSONObject orEmpty(JSONObject json) {
        return json == null ? new JSONObject() : json;
    }

    public static class Anti {
        /** Heartbeats retried while offline; 0 means none. */
        public final int netRetryTimes;
        /** Seconds between those retries. */
        public final int netRetryInterval;
        public final String ptid;
        /** Heartbeat answers are signed md5(json + secret). */
        public final String secret;
        /** When true, an unsigned heartbeat answer is a failure. */
        public final boolean forceSign;

        Anti(JSONObject json) {
            json = orEmpty(json);
            netRetryTimes = json.optInt("net_retry_times");
            netRetryInterval = json.optInt("net_retry_interval");
            ptid = json.optString("ptid");
            secret = json.optString("secret");
            forceSign = json.optBoolean("force_sign");
        }
    }

    public static class Health {
        public final boolean enabled;
        public final int maxTimes;

        Health(JSONObject json) {
            json = orEmpty(json);
            enabled = json.optBoolean("enabled");
            maxTimes = json.optInt("max_times");
        }
    }

    public static class Fab {
        public final boolean enabled;
        /** The user-center tab a ball click opens. */
        public final String defaultTab;

        Fab(JSONObject json) {
            json = orEmpty(json);
            enabled = json.optBoolean("enabled");
            defaultTab = json.optString("default_tab");
        }
    }

    /**
     * How the integration check runs.
     */
    public static class LintPrompt {
        /** Runs the check. */
        public final boolean enabled;
        /** Shows its dialog. */
        public final boolean showDialog;
        /** Heads its report. */
        public final String header;
        /** The doc URL. */
        public final String docUrl;
        /** The class names to look for. */
        public final String[] symbols;

        /**
         * symbols stays null, not an empty array, when f is absent or is not an array, so callers
         * must check for null.
         */
        LintPrompt(JSONObject json) {
            json = orEmpty(json);
            enabled = json.optBoolean("a");
            showDialog = json.optBoolean("b");
            header = json.optString("c");
            docUrl = json.optString("e");
            JSONArray classes = json.optJSONArray("f");
            symbols = classes == null ? null : new String[classes.length()];
            // The null check in the loop condition skips the loop when f is missing.
            for (int i = 0; symbols != null && i < symbols.length; i++) {
                symbols[i] = classes.optString(i);
            }
        }
    }

    public static class VendingApp {
        /** The vending app's apk. */
        public final String downloadUrl;
        /** When true, actions run whatever vending app version is installed. */
        public final boolean skipCheck;

        /**
         * With no vending_app part, downloadUrl is empty and skipCheck is false.
         */
        VendingApp(JSONObject json) {
            json = orEmpty(json);
            downloadUrl = json.optString("download_url");
            skipCheck = json.optBoolean("skip_check");
        }
    }
}
