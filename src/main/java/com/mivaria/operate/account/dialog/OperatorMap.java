/*
 * Maps operator keys to a display name and URL pair read from a protocol JSON array, and puts them
 * into text placeholders. The constructor keys each array object by its name_en value and keeps
 * the first object as a fallback. replaceOperator turns an int operator into a key through
 * operatorCode, looks up the pair, falls back to the first object when the key is not found, and
 * replaces both placeholders.
 */
package com.mivaria.operate.account.dialog;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class OperatorMap {
    public static final String OPERATOR_PLACEHOLDER = "##operator##";
    public static final String OPERATOR_URL_PLACEHOLDER = "##operator_url##";
    public static final String UNKNOWN_OPERATOR = "99";

    /**
     * Each value is {name, trimmed url}. A repeated name_en overwrites the earlier pair, and a
     * missing name_en is stored under the empty string.
     */
    public final Map<String, String[]> operators = new HashMap<String, String[]>();
    public String[] defaultOperator;

    public OperatorMap(JSONArray protocol) {
        if (protocol != null) {
            for (int index = 0; index < protocol.length(); index++) {
                JSONObject json = protocol.optJSONObject(index);
                if (json != null) {
                    String[] item = new String[]{
                            json.optString("name"),
                            json.optString("url").trim()
                    };
                    operators.put(json.optString("name_en"), item);

                    // The fallback is the first non-null array object, even if a later object with
                    // the same name_en replaces it in the map.
                    if (defaultOperator == null) {
                        defaultOperator = item;
                    }
                }
            }
        }
    }

    public String replaceOperator(String text, int operator) {
        // Every placeholder starts with ##operator, so text without that prefix skips the lookup.
        // With no map match and no fallback, the text comes back unchanged.
        if (!TextUtils.isEmpty(text) && text.contains("##operator")) {
            String[] op = operators.get(operatorCode(operator));
            if (op == null) {
                op = defaultOperator;
            }
            if (op == null) {
                return text;
            }
            text = text.replace(OPERATOR_URL_PLACEHOLDER, op[1])
                    .replace(OPERATOR_PLACEHOLDER, op[0]);
        }
        return text;
    }

    /**
     * Maps 0, 1 and 2 to the keys expected in name_en. Any other number gives the empty string,
     * which matches only an entry whose name_en was missing or empty; otherwise replaceOperator
     * uses defaultOperator.
     */
    public static String operatorCode(int operator) {
        switch (operator) {
            case 0:
                return "cmcc";
            case 1:
                return "cucc";
            case 2:
                return "ctcc";
        }
        return "";
    }
}
