package com.mivaria.operate.account.dialog;

/**
 * A logged-in player: the platform's uid and access token.
 */
public class LoginEntity {
    private final String uid;
    private final String token;

    public LoginEntity(String uid, String token) {
        this.uid = uid;
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }
}
