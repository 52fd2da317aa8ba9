/*
 * A spinner-and-message dialog built in code with no layout file. show builds one, shows it and
 * returns it so the caller can dismiss it later.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivaria.operate.support.Res;

/**
 * A spinner with a message.
 */
public class ProgressDialog extends Dialog {

    public ProgressDialog(Activity activity, int msgRes) {
        super(activity);
        // Back cannot close the dialog, so the caller must dismiss it when the work ends.
        setCancelable(false);
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // 16 dp in pixels, used around the box and between the spinner and the text.
        int padding = Res.dip2px(16);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(activity));
        TextView message = new TextView(activity);
        // msgRes must be a string resource id.
        message.setText(msgRes);
        message.setPadding(padding, 0, 0, 0);
        layout.addView(message);
        setContentView(layout);
    }

    public static ProgressDialog show(Activity activity, int msgRes) {
        ProgressDialog dialog = new ProgressDialog(activity, msgRes);
        dialog.show();
        return dialog;
    }
}
