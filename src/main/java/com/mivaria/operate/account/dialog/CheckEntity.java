/*
 * Takes its JSON section but reads nothing from it, so instances carry no data.
 */
package com.mivaria.operate.account.dialog;

import org.json.JSONObject;

/**
 * The "device_check" part of the login config. Nothing of it is checked yet.
 */
public class CheckEntity {

    public CheckEntity(JSONObject json) {
    }
}
