/*
 * Login state calls for the host, all going through the user provider held by OperateProvider's
 * singleton.
 */
package com.mivaria.operate.account;

import com.mivaria.operate.provider.OperateProvider;

/**
 * The account's public calls.
 */
public class ApiAccount {

    /**
     * Readies the account state that a report carries; the player is held in memory, so there is
     * nothing to load.
     */
    public static void prepare() {
    }

    public static boolean isLoggedIn() {
        return OperateProvider.getInstance().getUserProvider().isLogin();
    }

    /**
     * Null makes the provider hold its empty-uid player, so isLoggedIn turns false and observers
     * get onLogout.
     */
    public static void logout() {
        OperateProvider.getInstance().getUserProvider().setLoginEntity(null);
    }
}
