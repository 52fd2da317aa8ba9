/*
 * BaseLoginDialog calls initWithConfig first, then checkPreLogin only if init gave 0, then
 * getPreLoginStatus for the terms and loginWithUi from the button. Code 0 means success.
 */
package com.mivaria.operate.account.onekey.main;

import android.app.Activity;

import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.OnLoginFinishedListener;
import com.mivaria.operate.account.onekey.api.OnResultListener;
import com.mivaria.operate.account.onekey.api.PreLoginStatus;

/**
 * A one-key login through an operator's SDK.
 */
public interface LoginImpl {
    String getLoginId();

    void initWithConfig(ClientConfig config, OnResultListener listener);

    void checkPreLogin(OnResultListener listener);

    PreLoginStatus getPreLoginStatus();

    boolean isPreLoginSupported();

    void loginWithUi(Activity activity, ClientConfig config, LoginUiModel model, OnLoginFinishedListener listener);
}
