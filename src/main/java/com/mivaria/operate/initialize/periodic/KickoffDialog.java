/*
 * Shows one dialog at a time whose confirm action logs the user out, asks the fab controller to
 * show its dialog on the configured default tab, and then dismisses. show builds a UiModel from
 * the JSON, closes open login and account-selector dialogs, and sets the static visible flag that
 * the dismiss listener clears. The confirm button's label counts down once per second and triggers
 * the same confirm action at zero. The Counter is created in onShowContent and stopped in dismiss.
 */
package com.mivaria.operate.initialize.periodic;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.widget.TextView;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.accountselector.BaseAccountsSelectorDialog;
import com.mivaria.operate.account.dialog.BaseLoginDialog;
import com.mivaria.operate.extension.index.UserCenterNewHandler;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;

import org.json.JSONObject;

class KickoffDialog extends ConfirmDialog {
    /**
     * While true, later show calls return without doing anything.
     */
    public static boolean visible = false;

    public Counter counter;
    public final UiModel model;

    public KickoffDialog(Activity activity, UiModel uiModel) {
        super(activity, new AbsDialog.Builder().title(uiModel.title));
        setOwnerActivity(activity);
        // Button taps and the countdown reaching zero both go through onConfirm.
        builder.positiveButton(uiModel.buttonText, (btn, type) -> onConfirm(KickoffDialog.this));
        model = uiModel;
    }

    @Override
    public void dismiss() {
        // Requires onShowContent to have run, since counter is only assigned there.
        counter.stop();
        super.dismiss();
    }

    /**
     * Nothing is shown when the top activity is invalid or a dialog is already visible.
     */
    public static synchronized void show(JSONObject jsonObject) {
        Activity ownerActivity = OperateProvider.getInstance().getTopActivity();
        if (!AlChecker.isActivityValid(ownerActivity) || visible) {
            return;
        }
        Dialog dialog = new KickoffDialog(ownerActivity, new UiModel(jsonObject));
        dialog.setOnDismissListener(d -> visible = false);
        dismissLoginDialogs(ownerActivity);
        dialog.show();
        visible = true;
    }

    public static void dismissLoginDialogs(Activity activity) {
        BaseLoginDialog.dismissAll(activity);
        BaseAccountsSelectorDialog.dismissAll(activity);
    }

    public final void onConfirm(AbsDialog dialog) {
        if (ApiAccount.isLoggedIn()) {
            ApiAccount.logout();
            OperateProvider.getInstance().getFabController().showDialog(OperateProvider.getInstance().getConfig().fab.defaultTab);
        } else {
            AlLog.v("Not login now, so ignore it...");
        }
        // Keeps a second onConfirm from dismissing a dialog that is already closed.
        if (isShowing()) {
            dismiss();
        }
    }

    @Override
    public void onShowContent() {
        super.onShowContent();

        TextView positive = findViewById(Res.id("thee_id_tv_positive"));
        counter = new Counter(positive);
        counter.start();
    }

    public static class UiModel {
        public final String title;
        public final String buttonText;
        public final String buttonAction;
        public final int countdown;
        public final String countdownText;

        public UiModel(JSONObject json) {
            title = json.optString("text");

            JSONObject button = json.optJSONObject("button");
            if (button != null) {
                buttonText = button.optString("text");
                buttonAction = button.optString("func");
                // Missing keys fall back to a 10-second countdown and a resource format;
                // countdownText is formatted with remaining, so it needs one integer placeholder.
                countdown = button.optInt("countdown", 10);
                countdownText = button.optString("countdown_text",
                        Res.getString(Res.string("thee_ope_init_kickoff_action_fmt")));
            } else {
                // Without a button object the label comes from a resource and the action is
                // "login".
                buttonText = Res.getString(Res.string("thee_ope_account_login_again"));
                buttonAction = "login";
                countdown = 10;
                countdownText = Res.getString(Res.string("thee_ope_init_kickoff_action_fmt"));
            }
        }

        @Override
        public String toString() {
            return "UiModel{" +
                "title='" + title + '\'' +
                ", btnText='" + buttonText + '\'' +
                ", btnAction='" + buttonAction + '\'' +
                ", countdown=" + countdown +
                "', countdown_text=" + countdownText +
                '}';
        }
    }

    // counts down on the positive button and confirms when it reaches zero
    public class Counter {
        public final TextView textView;
        public int remaining;

        public Counter(TextView textView) {
            this.textView = textView;
            remaining = model.countdown;
        }

        public void start() {
            textView.setText(String.format(model.countdownText, remaining));
            textView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // With countdown 10 the label shows 10, then 9 down to 1 a second apart, and
                    // the tick reaching 0 confirms instead; a countdown of 0 or less matches
                    // neither branch, so nothing more happens.
                    remaining--;
                    if (remaining > 0) {
                        textView.setText(String.format(model.countdownText, remaining));
                        textView.postDelayed(this, 1000);
                    } else if (remaining == 0) {
                        onConfirm(KickoffDialog.this);
                    }
                }
            }, 1000);
        }

        public void stop() {
            Handler handler = textView.getHandler();
            if (handler != null) {
                // Clears every pending callback on the view's handler, ending the countdown chain.
                handler.removeCallbacksAndMessages(null);
            }
        }
    }
}
