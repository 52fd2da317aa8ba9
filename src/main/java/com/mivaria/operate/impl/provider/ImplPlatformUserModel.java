package com.mivaria.operate.impl.provider;

import com.mivaria.operate.account.dialog.LoginEntity;

/**
 * The logged-in player as the vending app is told of them. The host's login keeps the uid and the
 * access token only, so the profile parts stay empty.
 */
public class ImplPlatformUserModel {
    private final LoginEntity player;

    ImplPlatformUserModel(LoginEntity player) {
        this.player = player;
    }

    public String nickname() {
        return "";
    }

    public String showPhone() {
        return "";
    }

    public String authKey() {
        return player.getToken();
    }

    public String icon() {
        return "";
    }
}
