/*
 * Starts an activity for a page's link from the application context and swallows the failure when
 * nothing handles it.
 */
package com.mivaria.operate.support.component.webview;

import android.content.Intent;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;

public class WebviewContext {

    /**
     * Hands a page's link to the app that takes it; a link no app takes is logged.
     */
    public static void handleIntent(Intent intent) {
        // The application context is not an Activity, and starting an activity from it needs this
        // flag or the call throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            AlContext.appContext().startActivity(intent);
        } catch (RuntimeException e) {
            AlLog.e(e, "[WEBVIEW] no app for %s", intent);
        }
    }
}
