/*
 * Keeps one process-wide Recovery that pages and HTTP code report failed loads to.
 */
package com.mivaria.operate.support.network;

import com.mivaria.operate.support.AlLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The network layer's shared state.
 */
public class NetworkContext {
    private static final Recovery RECOVERY = new Recovery();

    public static Recovery recovery() {
        return RECOVERY;
    }

    /**
     * Keeps the load failures that pages met, "url code" each, for the network layer to recover
     * from.
     */
    public static class Recovery {
        /**
         * Only the two report methods append, and they hold the instance lock. A reader that
         * iterates while reports may arrive must synchronize on the same Recovery.
         */
        public final List<String> failures = new ArrayList<>();

        public synchronized void reportWebView(String failingUrl, int errorCode) {
            AlLog.v("[NETWORK] webview failed: %s, %d", failingUrl, errorCode);
            // For example, reportWebView("page.html", -2) stores "page.html -2".
            failures.add(failingUrl + " " + errorCode);
        }

        public synchronized void reportHttp(String url, int httpStatus) {
            AlLog.v("[NETWORK] http failed: %s, %d", url, httpStatus);
            failures.add(url + " " + httpStatus);
        }
    }
}
