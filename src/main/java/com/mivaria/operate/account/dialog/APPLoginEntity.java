/*
 * Takes its JSON section but reads none of it, so an instance carries no data.
 */
package com.mivaria.operate.account.dialog;

import org.json.JSONObject;

/**
 * The "enter_quick" part of the login config: quick login through the platform app. Nothing of it is offered yet.
 */
public class APPLoginEntity {

    public APPLoginEntity(JSONObject json) {
    }
}
