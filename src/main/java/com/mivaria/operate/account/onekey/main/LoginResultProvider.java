/*
 * Built per operator with its name, SDK version and service name; init then records the operator
 * app id. request posts the caller's signed body to the given URL with those three values as
 * params. On success it builds a LoginEntity from the answer and stores it in the user provider,
 * which notifies login observers, before telling the listener.
 */
package com.mivaria.operate.account.onekey.main;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.onekey.api.OnLoginFinishedListener;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.toolbox.JSONModel;

import org.json.JSONObject;

import java.util.Map;

/**
 * Exchanges an operator token for the player at the platform, and logs the player in.
 */
public class LoginResultProvider {
    private final String operator;
    private final String sdkVersion;
    private final String serviceName;
    /**
     * Set by init, not the constructor, so init must come before request for the app id to be
     * sent.
     */
    private String operatorAppId;

    public LoginResultProvider(String operator, String sdkVersion, String serviceName) {
        this.operator = operator;
        this.sdkVersion = sdkVersion;
        this.serviceName = serviceName;
    }

    public void init(String operatorAppId) {
        this.operatorAppId = operatorAppId;
    }

    /**
     * Posts the signed params with the operator's name, SDK version and app id; the platform's
     * uid, token and profile are kept as the logged-in player.
     */
    public void request(String apiUrl, Map<String, String> params, OnLoginFinishedListener listener) {
        AlLog.d("====== 4 %s token exchange: %s", serviceName, apiUrl);
        Request.post().api(apiUrl).body(params).params("operator", operator)
                .params("operator_sdk_version", sdkVersion).params("operator_app_id", operatorAppId)
                .execute(JSONModel.class, result -> {
                    if (!result.success()) {
                        // Failures go through notifyFailure, which posts to the main handler and
                        // skips a null listener; the stored player is left untouched.
                        LoginContext.notifyFailure(listener, result.code(), result.message());
                        return;
                    }
                    JSONObject json = result.data().json();
                    // Missing fields become empty strings through optString, so an answer without
                    // a uid stores a player that isLogin reports as logged out.
                    LoginEntity entity = new LoginEntity(json.optString("uid"), json.optString("token"),
                            json.optString("nickname"), json.optString("show_phone"), json.optString("icon"));
                    // Stored before the listener runs, so a listener that checks isLoggedIn
                    // already sees the new player.
                    OperateProvider.getInstance().getUserProvider().setLoginEntity(entity);
                    if (listener != null) {
                        // Success is told directly in the request callback, with the result's
                        // status carried over and the entity as data.
                        listener.onLoginFinished(new AlResult<>(result, entity));
                    }
                });
    }
}
