/*
 * Builds an exception report through chained setters and sends it with EventReport.send when
 * report is called.
 */
package com.mivaria.operate.report;

import android.util.Log;

import java.util.HashMap;

/**
 * A report of an operations fault: an event, its fields and the error, sent to the track
 * endpoint.
 */
public class OpeExpReport {
    public static final String EVENT_TYPE = "exception";

    /**
     * Field initializers run before the constructor, so the map starts with an empty event and
     * event_type operate. The constructor then replaces event_type.
     */
    private final HashMap<String, String> params = EventReport.track("");

    public OpeExpReport() {
        params.put("event_type", EVENT_TYPE);
    }

    public OpeExpReport setEvent(String event) {
        params.put("event", event);
        return this;
    }

    public OpeExpReport put(String key, String value) {
        params.put(key, value);
        return this;
    }

    public OpeExpReport error(Throwable error) {
        // The whole stack trace goes as one string under error.
        params.put("error", Log.getStackTraceString(error));
        return this;
    }

    public void report() {
        EventReport.send(params);
    }
}
