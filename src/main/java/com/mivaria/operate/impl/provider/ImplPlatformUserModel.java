/*
 * Reads the player's fields straight from the login entity given at construction; authKey is the
 * entity's token, and a null entity makes every getter throw.
 */
package com.mivaria.operate.impl.provider;

import com.mivaria.operate.account.dialog.LoginEntity;

/**
 * The logged-in player as the vending app is told of them.
 */
public class ImplPlatformUserModel {
    private final LoginEntity player;

    ImplPlatformUserModel(LoginEntity player) {
        this.player = player;
    }

    public String nickname() {
        return player.getNickname();
    }

    public String showPhone() {
        return player.getShowPhone();
    }

    public String authKey() {
        return player.getToken();
    }

    public String icon() {
        return player.getIcon();
    }
}
