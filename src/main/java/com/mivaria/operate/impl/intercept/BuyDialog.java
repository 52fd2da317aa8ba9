/*
 * Shows the trial-play purchase intercept. initViews fills the DLR header, starts a 10-second
 * auto-close countdown on the progress bar, and binds the model's account, balance and recharge
 * data. The main button reports the click and dispatches the model's action. Unless the config
 * skips the check, an installed vending app older than the action's min_box_version starts a
 * vending app download instead of the action. finishDialog and dismiss share the dismissed flag so
 * the close path runs once, dismiss releases the header image, and regained focus after a loss is
 * forwarded to the controller.
 */
package com.mivaria.operate.impl.intercept;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivaria.operate.impl.dlr.DLR;
import com.mivaria.operate.impl.dlr.DLRFillOptions;
import com.mivaria.operate.impl.main.ImplMain;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.report.ImplEventId;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.app.AbsDialog;
import com.mivaria.operate.impl.vending.action.OperateActionImpl;
import com.mivaria.operate.impl.vending.download.VendingAppDownload;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;

import org.json.JSONObject;

class BuyDialog extends AbsDialog {

    public final TrialPlayInterceptModel model;
    public boolean wasUnfocused = false;
    public boolean dismissed;

    public BuyDialog(Activity activity, TrialPlayInterceptModel model) {
        super(activity, new Builder()
                .width(Res.dimen("thee_ope_impl_trial_play_dialog_width"))
                .layout(Res.layout("thee_ope_impl_trial_play_intercept_dialog")));
        this.model = model;
	    setOwnerActivity(activity);
    }

    @Override
    public void onPrepare() {
    }

    @Override
    public void initViews() {
        setupWindow();
        // 顶部头图通过 DLR 填充
        ImageView ivHeader = findViewById(Res.id("thee_ope_impl_trial_play_iv_intercept_header"));
        DLR.fill(new DLRFillOptions("thee_ope_impl_trial_play_intercept_header", ivHeader).build());
        startCountdown();
        bindData();
    }

    @Override
    public void dismiss() {
        // Setting the flag here too makes any later finishDialog from the countdown return early,
        // so onInterceptFinished is not called after a direct dismiss.
        dismissed = true;
        // 释放头图
        DLR.release("thee_ope_impl_trial_play_intercept_header");
        super.dismiss();
    }

    public final void startCountdown() {
        final ProgressBar progressBar = findViewById(Res.id("thee_ope_impl_trial_play_intercept_pb"));
        // Tapping the progress bar closes early, reporting the click with the close label.
        progressBar.setOnClickListener(v -> {
            InterceptReport.reportBuyClick(model.name(), model.rechargeAmount(),
                    DLLRes.getString(Res.string("thee_ope_impl_trial_play_close")));
            finishDialog();
        });
        // 该机型用 CountDownTimer 按秒推进进度，其余机型用属性动画
        if ("HMA-AL00".equals(Build.MODEL)) {
            new CountDownTimer(10000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    int remainingSeconds = (int) (millisUntilFinished / 1000);
                    // With 3000 ms left the tick computes (10 - 3) / 10 * 100 = 70; onFinish
                    // closes the dialog rather than setting progress itself.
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
            // The animator only draws progress; this post closes the dialog after the same 10
            // seconds, and the dismissed flag turns it into a no-op if the dialog already closed.
            progressBar.postDelayed(this::finishDialog, 10000);
        }
    }

    private void finishDialog() {
        // Guards against the countdown, the delayed post and the close tap each trying to finish
        // the dialog.
        if (dismissed) return;
        dismissed = true;
        ImplMain.onInterceptFinished();
        dismiss();
    }

    /**
     * 绑定 UI 数据
     */
    public final void bindData() {
        TextView tvNick = findViewById(Res.id("thee_ope_impl_trial_play_tv_nick"));
        TextView tvServer = findViewById(Res.id("thee_ope_impl_trial_play_tv_server"));
        TextView tvMoney = findViewById(Res.id("thee_ope_impl_trial_play_tv_money"));
        TextView tvBuy = findViewById(Res.id("thee_ope_impl_trial_play_tv_buy"));
        ProgressBar pbRecharge = findViewById(Res.id("thee_ope_impl_trial_play_pb_recharge"));
        TextView tvRechargePrefix = findViewById(Res.id("thee_ope_impl_trial_play_tv_recharge_prefix"));
        TextView tvRecharge = findViewById(Res.id("thee_ope_impl_trial_play_tv_recharge"));
        TextView tvBtn = findViewById(Res.id("thee_ope_impl_trial_play_tv_btn"));
        TextView tvIcon = findViewById(Res.id("thee_ope_impl_trial_play_tv_icon"));

        // 基础文本
        tvNick.setText(model.nickname());
        tvServer.setText(model.serverName());
        tvMoney.setText(model.money());
        // A recharge amount parsed as exactly 0 hides the progress row and swaps the account
        // background; any other value fills the purchase and recharge row instead.
        if (Double.parseDouble(model.rechargeAmount()) == 0) {
            findViewById(Res.id("thee_ope_impl_trial_play_ll_progress")).setVisibility(View.GONE);
            findViewById(Res.id("thee_ope_impl_trial_play_ll_account")).setBackgroundResource(Res.drawable("thee_ope_impl_trial_play_intercept_no_progress_white_bg"));
        } else {
            tvBuy.setText(String.format("\uffe5%s", model.buyAmount()));
            // Shows the share of buyAmount already recharged, truncated: recharge 30 of buy 648
            // gives 30 / 648 * 100 ≈ 4.63, shown as 4.
            pbRecharge.setProgress((int) (Double.parseDouble(model.rechargeAmount()) / Double.parseDouble(model.buyAmount()) * 100));
            tvRechargePrefix.setText(Res.string("thee_ope_impl_trial_play_intercept_recharge_prefix"));
            tvRecharge.setText(String.format("\uffe5%s", model.rechargeAmount()));
        }
        // The button label is a DLL format string that takes the model name as its single
        // argument.
        tvBtn.setText(DLLRes.getString(Res.string("thee_ope_impl_trial_play_intercept_btn"), new Object[]{model.name()}));
        tvIcon.setText(model.iconText());

        // 点击逻辑
        tvBtn.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                InterceptReport.reportBuyClick(model.name(), model.rechargeAmount(),
                        DLLRes.getString(Res.string("thee_ope_impl_trial_play_intercept_buy")));
                JSONObject json = model.action();
                JSONObject actionArgs = json.optJSONObject("action_args");
                // A missing action_args gives 0, and optInt also yields 0 for a missing key, so in
                // that case any installed version passes the check below.
                final int boxVersion = actionArgs != null ? actionArgs.optInt("min_box_version") : 0;
                ImplEventId.EventAttribute.downloadSource = DLLRes.getString(Res.string("thee_ope_impl_trial_play_intercept_download_source"));
                // When the config skips the vending check, the action runs at once regardless of
                // whether the vending app is installed or which version it is.
                if (ImplOpeProvider.getInstance().config().skipVendingCheck()) {
                    startAction(json);
                } else {
                    if (AlChecker.isVendingAppInstalled()) {
                        final int vendingVersion = App.vendingAppVersionCode();
                        // With installed version 120 and a minimum of 118 the action runs; with
                        // installed 110 the vending app download starts and nothing is dispatched.
                        if (vendingVersion >= boxVersion) {
                            startAction(json);
                        } else {
                            // 已安装版本过低，先更新
                            VendingAppDownload downloader = new VendingAppDownload();
                            downloader.start(getOwnerActivity(), true);
                        }
                    } else {
                        // A missing vending app also goes straight to the action; only an outdated
                        // install is diverted to the download.
                        startAction(json);
                    }
                }
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // beforeCreate is called ahead of super.onCreate so its setup comes before the base
        // class's creation work.
        beforeCreate();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Once dismissed, focus changes are ignored; otherwise every regain of focus after the
        // first loss notifies the controller.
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
        // The impression is reported only after super.show has run.
        InterceptReport.reportBuyShow(model.name(), model.rechargeAmount());
    }

    public final void startAction(JSONObject json) {
        // Every branch that goes ahead ends here, turning the action JSON into a protocol model
        // and dispatching it on the owner activity.
        OperateActionImpl.ProtocolSupportModel support = new OperateActionImpl.ProtocolSupportModel();
        support.parse(json);
		OperateActionImpl.dispatchProtocol(getOwnerActivity(), support);
    }
}
