package com.mivaria.operate.account.accountselector;

import android.app.Activity;

/**
 * The account-selector dialogs' common part.
 */
public class BaseAccountsSelectorDialog {

    /**
     * Closes the account-selector dialogs shown over the activity. The SDK shows no account
     * selector yet, so there is none to close.
     */
    public static void dismissAll(Activity activity) {
    }
}
