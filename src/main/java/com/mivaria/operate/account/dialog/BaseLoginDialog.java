package com.mivaria.operate.account.dialog;

import android.app.Activity;

/**
 * The login dialogs' common part.
 */
public class BaseLoginDialog {

    /**
     * Closes the login dialogs shown over the activity. This build shows no login dialog yet, so
     * there is none to close.
     */
    public static void dismissAll(Activity activity) {
    }
}
