/*
 * Reads no JSON field; its type alone selects the dialog's phone tab, index 1.
 */
package com.mivaria.operate.account.dialog;

import org.json.JSONObject;

/**
 * A "phone" entry of the login config: SMS-code login, offered as a tab.
 */
public class SMSLoginEntity {

    public SMSLoginEntity(JSONObject json) {
    }
}
