/*
 * BaseLoginDialog treats any nonzero code as failure and leaves one-key out.
 */
package com.mivaria.operate.account.onekey.api;

/**
 * The outcome of a login step: code 0 is success, 180 a missing config.
 */
public interface OnResultListener {
    void onResult(long code, String message);
}
