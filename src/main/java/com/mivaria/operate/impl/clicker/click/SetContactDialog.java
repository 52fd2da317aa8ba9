/*
 * A confirm dialog whose title is formatted with count and whose only button closes it; whichever
 * way it closes, the shared ClickCircleView.dialogOpen flag is cleared.
 */
package com.mivaria.operate.impl.clicker.click;

import android.app.Activity;

import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.app.ConfirmDialog;
import com.mivaria.operate.support.Res;

/**
 * Opens on a long press of a tap point; once it closes another point can open it.
 */
class SetContactDialog extends ConfirmDialog {

    SetContactDialog(Activity activity, Builder builder, int count) {
        super(activity, builder.title(DLLRes.getString(Res.string("thee_ope_clicker_contact_title"), count))
                .positive(DLLRes.getString(Res.string("thee_ope_clicker_contact_ok")), (dialog, which) -> dialog.dismiss()),
                DLLRes.getString(Res.string("thee_ope_clicker_contact_message")));
        // Set on dismissal rather than in the button's listener, so a back press or cancel resets
        // the flag too.
        setOnDismissListener(dialog -> ClickCircleView.dialogOpen = false);
    }
}
