/*
 * Holds the client config given at init and a cached pre-login status. check serves the cache
 * while it is available and otherwise asks the operator auth helper, replacing the cache with the
 * helper's JSON. init must run first, since check reads the config's id and key. invalidate swaps
 * in a fresh status so the next check queries again.
 */
package com.mivaria.operate.account.onekey.cm;

import com.mivaria.operate.account.onekey.api.OnResultListener;
import com.mivaria.operate.account.onekey.api.PreLoginStatus;
import com.mivaria.operate.account.onekey.main.ClientConfig;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;

/**
 * Runs the operator SDK's pre-login and keeps its answer while it is available.
 */
public class CmPreLoginStatusProvider {
    private ClientConfig config;
    /**
     * Replaced whole and never changed in place, so readers see either the old answer or the new
     * one.
     */
    private volatile CmPreLoginStatus status = new CmPreLoginStatus();

    /**
     * Keeps the operator app's id and key, and tells the listener the SDK is ready.
     */
    public void init(String serviceName, ClientConfig config, OnResultListener listener) {
        this.config = config;
        AlLog.v("****** 1 CmUnion ready for %s", serviceName);
        listener.onResult(0, "");
    }

    /**
     * Answers from the kept status while it is available, else runs a new pre-login.
     */
    public void check(AlListener<Void> listener) {
        if (status.isAvailable()) {
            listener.onFinished(result());
            return;
        }
        CmLoginImpl.createAuthHelper().preLogin(config.cmId(), config.cmKey(), (requestCode, json) -> {
            status = CmPreLoginStatus.fromJson(json);
            AlLog.v("****** 2 CmUnion pre-login: %s", status);
            listener.onFinished(result());
        });
    }

    private AlResult<Void> result() {
        // The result's code and message come from the status, and success means the status is
        // still available.
        return new AlResult<>(status.resultCode, status.isAvailable(), status.resultDesc);
    }

    /**
     * The operator of the kept status: its operatorType 1, 2, 3 as 0, 1, 2.
     */
    public PreLoginStatus status() {
        try {
            // Example: operatorType "2" gives 1; a non-numeric type gives -1.
            return new PreLoginStatus(Integer.parseInt(status.operatorType) - 1);
        } catch (NumberFormatException e) {
            return new PreLoginStatus(-1);
        }
    }

    public void invalidate() {
        status = new CmPreLoginStatus();
    }
}
