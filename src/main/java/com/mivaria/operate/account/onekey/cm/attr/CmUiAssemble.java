package com.mivaria.operate.account.onekey.cm.attr;

import android.app.Activity;

import com.cmic.gen.sdk.view.GenAuthThemeConfig;
import com.mivaria.operate.account.onekey.api.LoginUiModel;

/**
 * Dresses the operator SDK's auth page from the login's UI model.
 */
public class CmUiAssemble {
    private String protocol = "";

    public void load(LoginUiModel model) {
        protocol = model.protocol;
    }

    /**
     * The page shows the terms the player accepts.
     */
    public GenAuthThemeConfig.Builder assemble(Activity activity, LoginUiModel model) {
        return new GenAuthThemeConfig.Builder().setPrivacyText(protocol);
    }
}
