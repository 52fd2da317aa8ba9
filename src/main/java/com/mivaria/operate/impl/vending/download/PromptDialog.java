/*
 * Passes the prompt as ConfirmDialog's message, so it shows under the builder's title between its
 * two buttons.
 */
package com.mivaria.operate.impl.vending.download;

import android.app.Activity;

import com.mivaria.operate.impl.support.app.ConfirmDialog;

/**
 * The operations prompt box that offers the vending app's download.
 */
public class PromptDialog extends ConfirmDialog {

    public PromptDialog(Activity activity, Builder builder, String prompt) {
        super(activity, builder, prompt);
    }
}
