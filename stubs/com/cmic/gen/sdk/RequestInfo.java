package com.cmic.gen.sdk;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the operator SDK's record of one call: the fields it reports, the SDK config it
 * runs with and the exceptions it met.
 */
public class RequestInfo {
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Trace trace = new Trace();
    private JSONObject config = new JSONObject();

    public static class Trace {
        public final List<Throwable> exceptions = Collections.synchronizedList(new ArrayList<>());
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public void setConfig(JSONObject config) {
        this.config = config;
    }

    /**
     * A value put here, else the config's.
     */
    public boolean getBoolean(String key, boolean def) {
        Object value = values.get(key);
        return value == null ? config.optBoolean(key, def) : Boolean.parseBoolean(value.toString());
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? "" : value.toString();
    }

    public int getInt(String key) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public Trace getTrace() {
        return trace;
    }
}
