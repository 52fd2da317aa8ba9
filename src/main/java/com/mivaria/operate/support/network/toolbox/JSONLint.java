/*
 * Builds a list of checks on a JSON object, fluently, then runs them in the order added. on stops
 * at the first failing check.
 */
package com.mivaria.operate.support.network.toolbox;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Rules a JSON object must meet; on() is true only if every rule holds.
 */
public class JSONLint {
    private final List<Rule> rules = new ArrayList<>();

    private interface Rule {
        boolean test(JSONObject json);
    }

    public JSONLint same(int expected, String key) {
        // has() rules out a missing key. The default expected + 1 makes a non-numeric value fail:
        // same(0,"code") passes {"code":0} and {"code":"0"}, and fails {"code":"x"}.
        rules.add(json -> json.has(key) && json.optInt(key, expected + 1) == expected);
        return this;
    }

    public JSONLint notEmpty(String key) {
        rules.add(json -> {
            Object value = json.opt(key);
            // Both a missing key and an explicit JSON null fail.
            if (value == null || value == JSONObject.NULL) {
                return false;
            } else if (value instanceof JSONObject) {
                return ((JSONObject) value).length() > 0;
            } else if (value instanceof JSONArray) {
                return ((JSONArray) value).length() > 0;
            }
            // Other values are judged by their text: "" fails, while 0 and false pass.
            return value.toString().length() > 0;
        });
        return this;
    }

    public boolean on(JSONObject json) {
        // A null object always fails. A non-null one with no rules added passes.
        if (json == null) {
            return false;
        }
        for (Rule rule : rules) {
            if (!rule.test(json)) {
                return false;
            }
        }
        return true;
    }
}
