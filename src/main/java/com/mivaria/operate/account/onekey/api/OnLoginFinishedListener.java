/*
 * LoginContext.notifyFailure posts failures on the main handler, while LoginResultProvider tells
 * success directly in its request callback.
 */
package com.mivaria.operate.account.onekey.api;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.support.AlResult;

/**
 * Told once how a login ended: the player on success, else the code and message.
 */
public interface OnLoginFinishedListener {
    void onLoginFinished(AlResult<LoginEntity> result);
}
