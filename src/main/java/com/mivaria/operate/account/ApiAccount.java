package com.mivaria.operate.account;

import com.mivaria.operate.provider.OperateProvider;

/**
 * The account's public calls.
 */
public class ApiAccount {

    public static boolean isLoggedIn() {
        return OperateProvider.getInstance().getUserProvider().isLogin();
    }

    public static void logout() {
        OperateProvider.getInstance().getUserProvider().setLoginEntity(null);
    }
}
