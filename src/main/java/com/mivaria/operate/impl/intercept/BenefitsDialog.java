/*
 * Shows the trial-play end dialog with a DLR-filled header and the model's subtitle. Its button
 * reports the click and dispatches the model's action protocol. A progress bar fills over 10
 * seconds and then closes the dialog. Closing goes through finishDialog, which acts at most once
 * thanks to the dismissed flag and notifies ImplMain before dismissing; dismiss itself releases
 * the header image. Focus changes are tracked so the controller hears when the dialog regains
 * focus after losing it, and show reports the impression.
 */
package com.mivaria.operate.impl.intercept;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivaria.operate.impl.dlr.DLR;
import com.mivaria.operate.impl.dlr.DLRFillOptions;
import com.mivaria.operate.impl.main.ImplMain;
import com.mivaria.operate.impl.report.ImplEventId;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.app.AbsDialog;
import com.mivaria.operate.impl.vending.action.OperateActionImpl;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;

class BenefitsDialog extends AbsDialog {

    public final TrialPlayInterceptModel model;
    public boolean wasUnfocused = false;
    public boolean dismissed;

    public BenefitsDialog(Activity activity, TrialPlayInterceptModel model) {
        // Width and layout are resolved by name through Res before the base dialog is built.
        super(activity, new Builder()
                .width(Res.dimen("thee_ope_impl_trial_play_dialog_width"))
                .layout(Res.layout("thee_ope_impl_trial_play_end_intercept_dialog")));
        this.model = model;
	    // The owner activity set here is the one the button handler later passes to
	    // dispatchProtocol.
	    setOwnerActivity(activity);
    }

    @Override
    public void onPrepare() {
    }

    @Override
    public void initViews() {
        setupWindow();
        // 顶部头图通过 DLR 填充
        ImageView ivHeader = findViewById(Res.id("thee_ope_impl_trial_play_iv_end_header"));
        // The header is filled from the DLR index under this name and released under the same name
        // in dismiss.
        DLR.fill(new DLRFillOptions("thee_ope_impl_trial_play_end_header", ivHeader).build());
        TextView goOn = findViewById(Res.id("thee_ope_impl_trial_play_edn_intercept_tv_sub"));
        goOn.setText(model.subtitle());
        setOnClick(Res.id("thee_ope_impl_trial_play_edn_intercept_tv_btn"), new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                InterceptReport.reportEndClick(model.name(), model.rechargeAmount(),
                        DLLRes.getString(Res.string("thee_ope_impl_trial_play_end_intercept_btn")));
                OperateActionImpl.ProtocolSupportModel support = new OperateActionImpl.ProtocolSupportModel();
                support.parse(model.action());
                // The shared static download source is set before dispatch so it is already in
                // place for any download the protocol starts.
                ImplEventId.EventAttribute.downloadSource = DLLRes.getString(Res.string("thee_ope_impl_trial_play_intercept_download_source"));
		        OperateActionImpl.dispatchProtocol(getOwnerActivity(), support);
            }
        });
        final ProgressBar progressBar = findViewById(Res.id("thee_ope_impl_trial_play_edn_intercept_pb"));
        // Tapping the progress bar acts as a close: it reports with the close label and ends the
        // dialog early.
        progressBar.setOnClickListener(v -> {
            InterceptReport.reportEndClick(model.name(), model.rechargeAmount(),
                    DLLRes.getString(Res.string("thee_ope_impl_trial_play_close")));
            finishDialog();
        });

        // 该机型用 CountDownTimer 按秒推进进度，其余机型用属性动画
        if ("HMA-AL00".equals(Build.MODEL)) {
            new CountDownTimer(10000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    int remainingSeconds = (int) (millisUntilFinished / 1000);
                    // Ticks arrive about once per second: with 7000 ms left, remainingSeconds is 7
                    // and progress is (10 - 7) / 10 * 100 = 30.
                    progressBar.setProgress((int) (((10 - remainingSeconds) / 10.0) * 100));
                }

                @Override
                public void onFinish() {
                    finishDialog();
                }
            }.start();
        } else {
            ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 100);
            valueAnimator.setDuration(10000);
            valueAnimator.addUpdateListener(animation -> progressBar.setProgress((Integer) animation.getAnimatedValue()));
            valueAnimator.start();
            // The animator never closes the dialog itself; this delayed post does at the same 10
            // seconds, and finishDialog's flag makes it a no-op if the dialog already closed.
            progressBar.postDelayed(this::finishDialog, 10000);
        }
    }

    @Override
    public void dismiss() {
        // Setting the flag here as well means that after any dismiss, a later finishDialog from
        // the timers returns early and does not call onInterceptFinished.
        dismissed = true;
        // 释放头图
        DLR.release("thee_ope_impl_trial_play_end_header");
        super.dismiss();
    }

    public final void finishDialog() {
        // Guards against the timer, the delayed post and the close tap each trying to finish the
        // dialog.
        if (dismissed) return;
        dismissed = true;
        ImplMain.onInterceptFinished();
        dismiss();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // wasUnfocused stays true once set, so every later regain of focus notifies the
        // controller, not only the first.
        if (!dismissed) {
            // 失焦后重新获得焦点时通知控制器
            if (hasFocus && wasUnfocused)
                TrialPlayInterceptController.onDialogRefocused(this);
            if (!hasFocus) {
                wasUnfocused = true;
            }
        }
    }

    @Override
    public void show() {
        super.show();
        InterceptReport.reportEndShow(model.name(), model.rechargeAmount());

    }
}
