/*
 * Builds and sends report requests: track starts a fresh common-params map tagged with event_type
 * "impl" and the event name, callers add their keys, and send posts the map to the report API.
 */
package com.mivaria.operate.impl.report;

import com.mivaria.operate.impl.provider.ImplApiProvider;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.network.Request;

import java.util.Map;

/**
 * The impl's operations reports, sent to the platform with the common params.
 */
public class ImplEventReport {
    public static final String EVENT_TYPE = "impl";

    /**
     * Reports the event that the string resource names.
     */
    public static void report(int nameResId) {
        // The string resource's text is the event name.
        send(track(DLLRes.getString(nameResId)));
    }

    /**
     * Reports EventAttribute.action.
     */
    public static void reportSpeedupEvent() {
        Map<String, String> params = track("speedup_event");
        // Read at send time, so whatever value was last written to EventAttribute.action goes out.
        params.put("action", ImplEventId.EventAttribute.action);
        send(params);
    }

    public static void reportSpeedupUse(String log) {
        Map<String, String> params = track("speedup_use");
        params.put("log", log);
        send(params);
    }

    public static Map<String, String> track(String event) {
        Map<String, String> params = ImplOpeProvider.getInstance().getCommonParams();
        params.put("event_type", EVENT_TYPE);
        params.put("event", event);
        return params;
    }

    public static void send(Map<String, String> params) {
        // commit takes no callback, so a failed report is not seen here.
        Request.get().api(ImplApiProvider.reportApi()).params(params).commit();
    }
}
