/*
 * Parses the SDK's JSON with opt getters, so a missing resultCode reads as 0, which isSuccess
 * treats as failure, and missing strings become empty.
 */
package com.mivaria.operate.account.onekey.cm;

import org.json.JSONObject;

/**
 * The operator SDK's login answer: its resultCode (103000 on success), resultDesc and token.
 */
class CmLoginResult {
    public int code;
    public String message;
    public String accessToken;

    public static CmLoginResult parse(JSONObject json) {
        CmLoginResult result = new CmLoginResult();
        result.code = json.optInt("resultCode");
        result.message = json.optString("resultDesc");
        result.accessToken = json.optString("token");
        return result;
    }

    public boolean isSuccess() {
        return code == CmIdProvider.SUCCESS;
    }
}
