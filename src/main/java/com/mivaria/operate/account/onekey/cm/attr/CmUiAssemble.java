/*
 * Both methods ignore the model: load does nothing, and assemble returns a fresh default builder,
 * so the auth page keeps the SDK's own theme.
 */
package com.mivaria.operate.account.onekey.cm.attr;

import android.app.Activity;

import com.cmic.gen.sdk.view.GenAuthThemeConfig;
import com.mivaria.operate.account.onekey.api.LoginUiModel;

/**
 * Dresses the operator SDK's auth page from the login's UI model; the SDK's page is its plain one.
 */
public class CmUiAssemble {

    public void load(LoginUiModel model) {
    }

    public GenAuthThemeConfig.Builder assemble(Activity activity, LoginUiModel model) {
        return new GenAuthThemeConfig.Builder();
    }
}
