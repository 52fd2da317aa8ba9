/*
 * Sends operations events to the track endpoint. Every report starts from track, which takes the
 * common params and adds event_type and event. The report then adds its own fields and goes
 * through send, which commits the request. reportClick reads the shared EventId.EventAttribute
 * values at call time, so the UI must set them before calling it.
 */
package com.mivaria.operate.report;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.network.Request;

import java.util.HashMap;

/**
 * Operations reports, sent to the platform's track endpoint with the common params.
 */
public class EventReport {
    public static final String EVENT_TYPE = "operate";

    /**
     * jsonStr travels as one string under data. For example, report("x", "{\"a\":1}") sends event
     * x with data {"a":1}.
     */
    public static void report(String event, String jsonStr) {
        HashMap<String, String> params = track(event);
        params.put("data", jsonStr);
        send(params);
    }

    /**
     * Reports a click on EventAttribute.clickName, with the login tabs.
     */
    public static void reportClick() {
        HashMap<String, String> params = track("click");
        params.put("click_name", EventId.EventAttribute.clickName);
        params.put("login_type", EventId.EventAttribute.loginType);
        params.put("default_tab", EventId.EventAttribute.defaultTab);
        send(params);
    }

    public static void reportBallClick() {
        send(track("ball_click"));
    }

    /**
     * Package-private so OpeExpReport can reuse it. It writes its keys into the map that
     * getCommonParams returns.
     */
    static HashMap<String, String> track(String event) {
        HashMap<String, String> params = OperateProvider.getInstance().getCommonParams();
        params.put("event_type", EVENT_TYPE);
        params.put("event", event);
        return params;
    }

    static void send(HashMap<String, String> params) {
        Request.get().api(ApiProvider.trackApi()).params(params).commit();
    }
}
