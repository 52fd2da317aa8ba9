/*
 * Presents anti-addiction UI for the model it owns, always over OperateProvider's top activity. It
 * keeps two dialog slots: notice-level tips go in one, and every other tip and confirm dialog go
 * in the other. Showing a new dialog dismisses only the previous one in its own slot. Confirm
 * dialogs either finish the activity or ask the model to retry, and tip dialogs can be cancelled
 * unless their level is FORCE. Bubbles are shown as long toasts.
 */
package com.mivaria.operate.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivaria.operate.anti.entity.BubbleEntity;
import com.mivaria.operate.anti.entity.StyleEntity;
import com.mivaria.operate.anti.entity.TipEntity;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;

/**
 * The SDK's anti-addiction UI over the game's top Activity, for its own AntiModel: tip dialogs
 * (those that block play, the block and a failed check can't be dismissed by the player), the
 * notice tip aside, and bubbles.
 */
public class AntiPresenter {
    /**
     * Built with this presenter, so model and presenter refer to each other; AntiHeartbeat reaches
     * the presenter through this model.
     */
    public final AntiModel model = new AntiModel(this);
    /**
     * Slot for non-notice tips and confirm dialogs.
     */
    private Dialog dialog;
    /**
     * Slot for notice tips, kept apart so a notice and a blocking dialog can be up at the same
     * time.
     */
    private Dialog notice;

    public void updateAge(int age) {
        // The age is stored against the uid that is logged in when it arrives.
        AdultStatusProvider.setAge(age);
    }

    /**
     * Takes the notice tip away.
     */
    public void dismissTip() {
        dismiss(notice);
    }

    /**
     * Takes the tip dialog away and lets the player play on, with the bubble kept back meanwhile.
     */
    public void reset() {
        dismiss(dialog);
        model.setBlocked(false);
        BubbleEntity bubble = model.getBubble();
        if (bubble != null) {
            // Cleared from the model before it is shown, so a later reset does not replay the same
            // bubble.
            model.clearBubble();
            show(bubble, null);
        }
    }

    public void onBlocked() {
        // The single button finishes the top activity.
        confirm("thee_anti_blocked", "thee_anti_exit", (d, which) -> activity().finish());
    }

    public void onHealthFailed(long duration) {
        // Retry hands the dialog and the duration to the model.
        confirm("thee_anti_health_failed", "thee_anti_retry", (d, which) -> model.retryAndDismiss(d, duration));
    }

    public boolean isShowing() {
        // True if either slot holds a dialog that is on screen.
        return dialog != null && dialog.isShowing() || notice != null && notice.isShowing();
    }

    public void show(TipEntity tip, StyleEntity style) {
        show(tip, null, style);
    }

    /**
     * Shows the tip, or the content tip in its place, whose text is rich (HTML).
     */
    public void show(TipEntity tip, TipEntity content, StyleEntity style) {
        TipEntity shown = content == null ? tip : content;
        // Only the content tip's text is parsed as legacy HTML; a plain tip's text is used as it
        // is. The shown tip's level chooses the slot and whether the dialog can be cancelled.
        CharSequence text = content == null ? tip.text : Html.fromHtml(content.text, Html.FROM_HTML_MODE_LEGACY);
        Dialog next = new TipDialog(activity(), shown, text);
        // Replacing a dialog in the same slot dismisses the old one first, so each slot shows at
        // most one dialog.
        if (shown.level == TipEntity.NOTICE) {
            dismiss(notice);
            notice = next;
        } else {
            dismiss(dialog);
            dialog = next;
        }
        next.show();
    }

    public void show(BubbleEntity bubble, StyleEntity style) {
        // The style is ignored; every bubble is a long toast on the application context.
        Toast.makeText(AlContext.appContext(), bubble.text, Toast.LENGTH_LONG).show();
    }

    private void confirm(String title, String button, DialogInterface.OnClickListener listener) {
        dismiss(dialog);
        dialog = new ConfirmDialog(activity(), new AbsDialog.Builder().title(Res.getString(Res.string(title)))
                .positiveButton(Res.getString(Res.string(button)), listener).cancelable(false));
        dialog.show();
    }

    /**
     * Accepts null, so empty slots can be dismissed without checks.
     */
    private static void dismiss(Dialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private static Activity activity() {
        // Read at each call, so dialogs open over whichever activity is on top when they are
        // created, and button actions act on the top one at click time.
        return OperateProvider.getInstance().getTopActivity();
    }

    private static class TipDialog extends AbsDialog {
        private final TipEntity tip;
        private final CharSequence text;

        TipDialog(Activity activity, TipEntity tip, CharSequence text) {
            super(activity, new Builder().layout(Res.layout("thee_anti_tip_dialog")).title(tip.title)
                    .cancelable(tip.level != TipEntity.FORCE));
            this.tip = tip;
            this.text = text;
        }

        @Override
        public void onShowContent() {
            ((TextView) findViewById(Res.id("thee_id_tv_title"))).setText(builder.title);
            ((TextView) findViewById(Res.id("thee_anti_tv_text"))).setText(text);
            LinearLayout buttons = findViewById(Res.id("thee_anti_ll_buttons"));
            // One button view per tip button, in the order of the tip's list.
            for (TipEntity.Button button : tip.buttons) {
                TextView view = (TextView) getLayoutInflater().inflate(Res.layout("thee_anti_tip_button"), buttons, false);
                view.setText(button.text);
                view.setOnClickListener(v -> {
                    // A button with a URL opens it through a view intent and leaves the dialog up.
                    // Otherwise a cancelable dialog closes, and a FORCE one finishes the top
                    // activity.
                    if (!TextUtils.isEmpty(button.url)) {
                        ActivityExt.start(activity(), new Intent(Intent.ACTION_VIEW, Uri.parse(button.url)));
                    } else if (builder.cancelable) {
                        dismiss();
                    } else {
                        activity().finish();
                    }
                });
                buttons.addView(view);
            }
        }
    }
}
