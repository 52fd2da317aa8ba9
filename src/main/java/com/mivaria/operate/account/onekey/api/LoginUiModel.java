package com.mivaria.operate.account.onekey.api;

import java.util.Map;

/**
 * What a UI login carries: the platform request's base params and the terms the auth page shows.
 */
public class LoginUiModel {
    private final Map<String, String> params;
    public final String protocol;

    public LoginUiModel(Map<String, String> params, String protocol) {
        this.params = params;
        this.protocol = protocol;
    }

    public Map<String, String> params() {
        return params;
    }
}
