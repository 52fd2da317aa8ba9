/*
 * Reads no JSON field; the dialog gives any entry that is neither one-key nor SMS the password
 * tab.
 */
package com.mivaria.operate.account.dialog;

import org.json.JSONObject;

/**
 * A "password" entry of the login config: password login, offered as a tab.
 */
public class PSWLoginEntity {

    public PSWLoginEntity(JSONObject json) {
    }
}
