/*
 * Holds the current player in a volatile field that is never null; a shared empty-uid player
 * stands for logged out.
 */
package com.mivaria.operate.account.userinfo;

import android.text.TextUtils;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.provider.OperateProvider;

/**
 * The logged-in player; an empty uid means nobody is logged in.
 */
public class UserProvider {
    private static final LoginEntity LOGGED_OUT = new LoginEntity("", "");

    private volatile LoginEntity loginEntity = LOGGED_OUT;

    public enum LoginStatus {
        onLogin, onLogout
    }

    public LoginEntity getLoginEntity() {
        return loginEntity;
    }

    public boolean isLogin() {
        return !TextUtils.isEmpty(loginEntity.getUid());
    }

    /**
     * Holds the player (null logs out) and tells the provider's observers.
     */
    public void setLoginEntity(LoginEntity entity) {
        loginEntity = entity == null ? LOGGED_OUT : entity;
        // Observers are told on every set, even when the status is unchanged; setting null twice
        // sends onLogout twice.
        OperateProvider.getInstance().notifyLoginStatus(isLogin() ? LoginStatus.onLogin : LoginStatus.onLogout);
    }
}
