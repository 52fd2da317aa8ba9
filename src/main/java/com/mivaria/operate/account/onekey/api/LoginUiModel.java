/*
 * Keeps the map passed in without copying it, so later changes to that map show through params().
 */
package com.mivaria.operate.account.onekey.api;

import java.util.Map;

/**
 * What a UI login carries: the platform request's base params.
 */
public class LoginUiModel {
    private final Map<String, String> params;

    public LoginUiModel(Map<String, String> params) {
        this.params = params;
    }

    public Map<String, String> params() {
        return params;
    }
}
