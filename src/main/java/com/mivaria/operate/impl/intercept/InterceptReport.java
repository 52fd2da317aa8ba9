/*
 * Sends the intercept dialogs' events: each public method fixes an event name, and report builds
 * the params, adds name and recharge_amount, then sends them.
 */
package com.mivaria.operate.impl.intercept;

import com.mivaria.operate.impl.report.ImplEventReport;

import java.util.Map;

/**
 * Reports the intercept dialogs' shows and clicks, with the intercept's name and recharge.
 */
class InterceptReport {

    public static void reportEndShow(String name, String recharge) {
        report("trial_play_end_show", name, recharge, null);
    }

    public static void reportEndClick(String name, String recharge, String buttonText) {
        report("trial_play_end_click", name, recharge, buttonText);
    }

    public static void reportBuyShow(String name, String recharge) {
        report("trial_play_buy_show", name, recharge, null);
    }

    public static void reportBuyClick(String name, String recharge, String buttonText) {
        report("trial_play_buy_click", name, recharge, buttonText);
    }

    private static void report(String event, String name, String recharge, String buttonText) {
        // track gives a fresh map of common params with event_type and event set, so keys added
        // here reach no other report.
        Map<String, String> params = ImplEventReport.track(event);
        params.put("name", name);
        params.put("recharge_amount", recharge);
        // Show events pass null, so only click events carry element_name, the text of the button
        // pressed.
        if (buttonText != null) {
            params.put("element_name", buttonText);
        }
        ImplEventReport.send(params);
    }
}
