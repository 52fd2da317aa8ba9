package com.mivaria.operate.impl.provider;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * The platform's code for the logged-in player, which the vending app is handed as a_code.
 */
public class ImplPlatformCodeProvider {

    public static void fetchCode(AlListener<String> listener) {
        Request.get().api(ImplApiProvider.codeApi()).params(ImplOpeProvider.getInstance().getCommonParams()).execute(result -> {
            JSONObject json = result.success() ? result.data().json() : null;
            if (new JSONLint().same(0, "code").notEmpty("result").on(json)) {
                listener.onFinished(new AlResult<>(0, true, "", json.optJSONObject("result").optString("a_code")));
            } else {
                listener.onFinished(new AlResult<>(json == null ? result.code() : json.optInt("code"), false, json == null ? result.message() : json.optString("message")));
            }
        });
    }
}
