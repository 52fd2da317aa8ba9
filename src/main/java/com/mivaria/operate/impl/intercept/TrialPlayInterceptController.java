/*
 * Opens the trial-play intercept dialog that the model's type selects, and hides the system bars
 * again on a dialog's own window.
 */
package com.mivaria.operate.impl.intercept;

import android.app.Activity;

import com.mivaria.operate.impl.support.app.AbsDialog;
import com.mivaria.operate.support.ActivityExt;

/**
 * Shows the intercept's dialog over the game.
 */
public class TrialPlayInterceptController {

    public static void show(Activity activity, TrialPlayInterceptModel model) {
        // Only the exact type "end" gives BenefitsDialog; a missing or any other type gives
        // BuyDialog.
        AbsDialog dialog = "end".equals(model.type()) ? new BenefitsDialog(activity, model) : new BuyDialog(activity, model);
        dialog.show();
    }

    /**
     * Back from another app, the dialog hides the system bars again, as the game does.
     */
    public static void onDialogRefocused(AbsDialog dialog) {
        ActivityExt.hideVirtualNavigation(dialog.getWindow());
    }
}
