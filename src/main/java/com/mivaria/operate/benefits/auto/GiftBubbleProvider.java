/*
 * Follows the login status through OperateProvider's observers: onLogin requests the bubble and
 * onLogout clears the model being shown. shown works as a latch, so while it is set any further
 * responses are dropped. The GiftBubble view is made the first time a bubble shows and is reused
 * after that.
 */
package com.mivaria.operate.benefits.auto;

import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.network.Request;

import java.util.Observer;

/**
 * After each login asks the platform for the player's gift bubble and shows it; one bubble at a
 * time, until it is removed or the player logs out.
 */
public class GiftBubbleProvider {
    private static final Observer LOGIN = (o, arg) -> {
        // Compared by identity with the LoginStatus constants; any other arg is ignored.
        if (arg == UserProvider.LoginStatus.onLogin) {
            fetch();
        } else if (arg == UserProvider.LoginStatus.onLogout) {
            clear();
        }
    };
    /**
     * Package-visible, created on the first successful fetch and reused for every bubble after it.
     */
    static GiftBubble bubble;
    private static GiftBubbleModel shown;

    public static void start() {
        OperateProvider.getInstance().addObserver(LOGIN);
    }

    static void fetch() {
        Request.get().api(ApiProvider.bubbleApi()).params(OperateProvider.getInstance().getCommonParams()).execute(GiftBubbleModel.class, result -> {
            // The first bubble shown stays: the response to a later login is dropped until clear
            // resets shown.
            if (result.success() && shown == null) {
                shown = result.data();
                if (bubble == null) {
                    bubble = new GiftBubble();
                }
                bubble.show(shown);
            }
        });
    }

    public static void clear() {
        // Resets only the latch, so the next onLogin can show its response; the bubble view is
        // left as it is.
        shown = null;
    }
}
