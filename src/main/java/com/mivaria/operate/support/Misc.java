/*
 * Turns an intent into JSON for logs by filling ordered ChainedMaps and converting them with
 * jsonfy.
 */
package com.mivaria.operate.support;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

public class Misc {

    /**
     * The intent's action, package, data and extras as JSON, for logs.
     */
    public static JSONObject toJSONObject(Intent intent) {
        ChainedMap<String, Object> map = new ChainedMap<String, Object>()
                .chain("action", intent.getAction())
                .chain("package", intent.getPackage())
                .chain("data", intent.getDataString());
        // The extras key appears only when the intent has a bundle. Each value is stored as its
        // String.valueOf text; for example, an int 3 becomes "3".
        Bundle extras = intent.getExtras();
        if (extras != null) {
            ChainedMap<String, Object> extraMap = new ChainedMap<>();
            for (String key : extras.keySet()) {
                extraMap.chain(key, String.valueOf(extras.get(key)));
            }
            map.chain("extras", extraMap.jsonfy());
        }
        return map.jsonfy();
    }
}
