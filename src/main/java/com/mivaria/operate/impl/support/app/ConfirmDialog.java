/*
 * Fills a layout with the builder's title, the given message and a negative and a positive button,
 * and routes each button's click to the builder's listener for it. The layout is chosen here and
 * put on the builder, and initView binds the views from it.
 */
package com.mivaria.operate.impl.support.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import com.mivaria.operate.support.Res;

/**
 * A prompt box: the builder's title and buttons around a message.
 */
public class ConfirmDialog extends AbsDialog {
    private final CharSequence message;

    public ConfirmDialog(Activity activity, Builder builder, CharSequence message) {
        // The layout is set on the builder inside the super call, so the base class builds the
        // dialog from it.
        super(activity, builder.layout(Res.layout("thee_ope_impl_confirm_dialog")));
        this.message = message;
    }

    @Override
    public void initView() {
        ((TextView) findViewById(Res.id("thee_ope_impl_confirm_title"))).setText(builder.title);
        ((TextView) findViewById(Res.id("thee_ope_impl_confirm_message"))).setText(message);
        button(Res.id("thee_ope_impl_confirm_negative"), builder.negativeText, builder.negativeListener, DialogInterface.BUTTON_NEGATIVE);
        button(Res.id("thee_ope_impl_confirm_positive"), builder.positiveText, builder.positiveListener, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * The button's visibility follows whether text is non-null. The click is always wired, but
     * with no listener it does nothing, and the which code lets one listener tell the two buttons
     * apart.
     */
    private void button(int id, String text, DialogInterface.OnClickListener listener, int which) {
        TextView button = findViewById(id);
        button.setText(text);
        setVisible(id, text != null);
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(this, which);
            }
        });
    }
}
