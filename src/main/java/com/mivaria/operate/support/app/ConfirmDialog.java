/*
 * A dialog that shows builder.title and one positive button, whose tap calls
 * builder.positiveListener.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import com.mivaria.operate.support.Res;

/**
 * A confirm box: the builder's title and its positive button.
 */
public class ConfirmDialog extends AbsDialog {

    public ConfirmDialog(Activity activity, Builder builder) {
        // Sets the layout on the caller's builder, replacing any layout it already held.
        super(activity, builder.layout(Res.layout("thee_confirm_dialog")));
    }

    @Override
    public void onShowContent() {
        super.onShowContent();
        TextView title = findViewById(Res.id("thee_id_tv_title"));
        title.setText(builder.title);
        TextView positive = findViewById(Res.id("thee_id_tv_positive"));
        positive.setText(builder.positiveText);
        // The dialog does not dismiss itself. The listener gets this dialog and BUTTON_POSITIVE
        // and must dismiss it. With no listener, a tap does nothing.
        positive.setOnClickListener(v -> {
            if (builder.positiveListener != null) {
                builder.positiveListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
            }
        });
    }
}
