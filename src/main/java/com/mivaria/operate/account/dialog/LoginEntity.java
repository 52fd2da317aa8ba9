/*
 * Immutable holder of one player; the two-argument form fills the profile with empty strings, and
 * UserProvider uses it with an empty uid as its logged-out value.
 */
package com.mivaria.operate.account.dialog;

/**
 * A logged-in player: the platform's uid and access token, and the profile its login answer
 * carries (nickname, the phone as shown to the player, icon URL), empty when it carries none.
 */
public class LoginEntity {
    private final String uid;
    private final String token;
    private final String nickname;
    private final String showPhone;
    private final String icon;

    /**
     * The profile getters of a player built here return "", not null.
     */
    public LoginEntity(String uid, String token) {
        this(uid, token, "", "", "");
    }

    public LoginEntity(String uid, String token, String nickname, String showPhone, String icon) {
        this.uid = uid;
        this.token = token;
        this.nickname = nickname;
        this.showPhone = showPhone;
        this.icon = icon;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public String getNickname() {
        return nickname;
    }

    public String getShowPhone() {
        return showPhone;
    }

    public String getIcon() {
        return icon;
    }
}
