/*
 * Adds a trace to the vending app's download url before the download runs: call withTrace, then
 * prepare, then start.
 */
package com.mivaria.operate.impl.vending.action;

import android.net.Uri;
import android.text.TextUtils;

import com.mivaria.operate.impl.vending.download.VendingAppDownload;

/**
 * Installs or updates the vending app when it can't take an action, carrying the action's trace.
 */
class ImplVendingAppAction extends VendingAppDownload {
    private String trace;

    public ImplVendingAppAction withTrace(String trace) {
        this.trace = trace;
        return this;
    }

    /**
     * Puts the trace on the download, for the installed app to read.
     */
    public ImplVendingAppAction prepare() {
        // An empty or null trace leaves the url unchanged. Otherwise the parameter is appended, so
        // a url with no query ends in ?intent_external_trace=abc for trace abc, and each further
        // prepare appends it again.
        if (!TextUtils.isEmpty(trace)) {
            url = Uri.parse(url).buildUpon().appendQueryParameter("intent_external_trace", trace).build().toString();
        }
        return this;
    }
}
