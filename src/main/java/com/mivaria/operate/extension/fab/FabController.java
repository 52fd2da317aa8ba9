/*
 * Coordinates the floating ball and the user center dialog for the top activity as a lazily
 * created singleton. Three flags record whether the user center, the account switch screen or the
 * pay dialog is showing. show hides the ball and sets a flag; hide clears it and brings the ball
 * back when the other two are clear, except for account switch, which brings it back regardless.
 * showBall reuses the ball proxy while the top activity stays the same and rebuilds it through
 * createBall otherwise. Ball clicks open the dialog on the pending or default tab, and login and
 * logout notices from the provider reset the state and show or hide the ball.
 */
package com.mivaria.operate.extension.fab;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;

import java.util.Observable;
import java.util.Observer;

/**
 * 处理悬浮球的创建，移除，显示，点击等功能
 */
public class FabController implements AssistBall.OnAssistBallEventListener, Observer {
    public UserCenterDialog userCenterDialog = null;
    public AssistBallProxy ballProxy;

    public boolean userCenterShown;
    public boolean payDialogShown;
    public boolean accountSwitchShown;
    public boolean suppressed;
    /**
     * Filled by getInstance on its first call; the constructor registers the new object as an
     * observer of the provider.
     */
    public static FabController instance;

    /**
     * Static and starting at -1, so the first orientation check reports a change unless createBall
     * has already recorded a value.
     */
    public static int lastOrientation = -1;

    /**
     * 预期要加载的页面名字
     */
    public String pendingTab;

    public static FabController getInstance() {
        if (instance == null) {
            instance = new FabController();
        }

        return instance;
    }

    /**
     * 来源界面关闭，其他来源都未显示时重新显示悬浮球
     *
     * @param showSource 来源
     */
    public void hide(ShowSource showSource) {
        switch (showSource) {
            case USER_CENTER:
                userCenterShown = false;

                if (!payDialogShown && !accountSwitchShown) {
                    // The ball returns only when neither of the other two sources is still
                    // showing.
                    showBall();

                    setRedDot("");
                }
                break;

            case ACCOUNT_SWITCH:
                accountSwitchShown = false;

                // Unlike the other two sources, the ball is shown here without checking the other
                // flags, and the proxy is refreshed afterwards.
                showBall();

                if (ballProxy != null) {
                    ballProxy.refresh();
                }
                break;

            case PAY_DIALOG:
                payDialogShown = false;

                if (!userCenterShown && !accountSwitchShown) {
                    showBall();
                }
                break;
        }

    }

    /**
     * 来源界面显示，隐藏悬浮球
     *
     * @param showSource 来源
     */
    public synchronized void show(ShowSource showSource) {
        // Each source sets its flag and hides the ball; with no proxy, only the flag changes.
        switch (showSource) {
            case USER_CENTER:
                userCenterShown = true;

                if (ballProxy != null) {
                    ballProxy.hide();
                }
                break;

            case ACCOUNT_SWITCH:
                accountSwitchShown = true;

                if (ballProxy != null) {
                    ballProxy.hide();
                }
                break;

            case PAY_DIALOG:
                payDialogShown = true;

                if (ballProxy != null) {
                    ballProxy.hide();
                }
                break;
        }
    }

    public FabController() {
        getProvider().addObserver(this);
    }

    public final OperateProvider getProvider() {
        return OperateProvider.getInstance();
    }

    /**
     * 显示悬浮球，游戏页面变化时重新创建
     */
    public final synchronized void showBall() {
        Activity activity = getProvider().getTopActivity();

        // A disabled ball or an unusable top activity stops here, leaving any existing proxy as it
        // is.
        if (!getProvider().getConfig().fab.enabled || !AlChecker.isActivityValid(activity)) {
            return;
        }

        if (ballProxy != null) {
            // The proxy carries the hash of the activity it was built for; a different hash means
            // the game moved to another activity.
            boolean isChange = ballProxy.activityHash() != activity.hashCode();
            AlLog.v("[FAB] FAB proxy exist, game activity changed? %s", isChange);

            if (!isChange) {
                // With the same activity, the ball is attached and shown only when not already
                // showing, so repeated calls change nothing.
                if (!isBallShowing()) {
                    ballProxy.attach();
                    ballProxy.show(false, false);
                }
            } else {
                // activity变化了，就要重新创建一个新的实例
                // createBall 先销毁旧的实例，再创建新实例
                createBall();
            }
        } else {
            createBall();
        }
    }

    /**
     * @return boolean 游戏横竖屏变化
     * 判断游戏横竖屏是否改变
     */
    public boolean isOrientationChanged() {
        // 1. 获取当前orientation
        int currentOrientation = getProvider().getTopActivity().getRequestedOrientation();

        // 2. 和上次记录的orientation比较,相等返回false
        if (lastOrientation != currentOrientation) {
            // 3. 不相等,返回true
            lastOrientation = currentOrientation;
            // lastOrientation is updated before returning, so a second call with the same
            // orientation returns false.
            return true;
        } else {
            return false;
        }
    }

    public final void createBall() {
        try {
            // The same guard as in showBall is repeated, since createBall is public and may be
            // called directly.
            if (getProvider().getConfig().fab.enabled && AlChecker.isActivityValid(getProvider().getTopActivity())) {
                // 每次创建悬浮球时，先重置下红点
                RedDotProvider.getInstance().reset();

                if (ballProxy != null) {
                    // The old proxy is destroyed before the field is replaced, so the old ball is
                    // torn down before a new one is built.
                    ballProxy.destroy();
                }

                AssistBall.Builder builder = AssistBall.builder(getProvider().getTopActivity());
                ballProxy = new AssistBallProxy(builder);
                // After init, the current requested orientation is recorded, so the next
                // showDialog rebuilds the dialog only if the orientation changed after this ball
                // was created.
                ballProxy.init();

                // 记录创建悬浮球时的orientation
                lastOrientation = getProvider().getTopActivity().getRequestedOrientation();
            }
        } catch (Throwable e) {
            // A failure during creation is reported as an exception event under
            // operate.popwindow.create and logged.
            ApiAccount.prepare();
            new OpeExpReport()
                    .setEvent("operate.popwindow.create")
                    .error(e)
                    .report();

            AlLog.e(e, "this is a ball create exception: %s", e.getMessage());
        }
    }

    /**
     * 悬浮球点击事件回调
     */
    @Override
    public void onBallClicked() {
        if (suppressed) {
            return;
        }

        // pendingTab is not cleared after use, so every click opens it until setPendingTab changes
        // it; with no pending tab, the configured default is used.
        if (TextUtils.isEmpty(pendingTab)) {
            if (getProvider().getConfig().fab == null) {
                return;
            }
            showDialog(getProvider().getConfig().fab.defaultTab);
        } else {
            showDialog(pendingTab);
        }

        EventReport.reportBallClick();

    }

    /**
     * @param tab 用户中心页面的tab名字
     */
    public final synchronized void showDialog(String tab) {
        // 被红点逻辑拦截时不显示
        if (RedDotProvider.getInstance().intercept(getProvider().getTopActivity())) {
            return;
        }

        // 横竖屏变化后重新创建用户中心
        if (isOrientationChanged()) {
            // The dialog is rebuilt after an orientation change, so its layout fits the new
            // orientation; the old one is dismissed and released first.
            if (userCenterDialog != null) {
                userCenterDialog.dismiss();
                userCenterDialog.release();
            }
            userCenterDialog = null;
        }

        if (userCenterDialog == null) {
            userCenterDialog = new UserCenterDialog(getProvider().getTopActivity(), tab);
        } else {
            // A dialog marked not reusable by setPendingTab or reshowDialog is replaced with one
            // built for the requested tab; a reusable one is shown as it is.
            if (!userCenterDialog.isReusable()) {
                userCenterDialog.dismiss();
                userCenterDialog.release();
                userCenterDialog = null;

                userCenterDialog = new UserCenterDialog(getProvider().getTopActivity(), tab);
            }
        }

        // An open dialog is dismissed before show, so it is shown again from a closed state.
        if (userCenterDialog.isShowing()) {
            userCenterDialog.dismiss();
        }
        userCenterDialog.show();

        // The user center flag is set only when a proxy exists, so without a ball it stays false.
        if (ballProxy != null) {
            show(ShowSource.USER_CENTER);
            ballProxy.onDialogShown();
        }
    }

    /**
     * @return boolean 悬浮球是否显示
     */
    public boolean isBallShowing() {
        if (ballProxy != null) {
            return ballProxy.isShowing();
        }

        return false;
    }

    public boolean isDialogShowing() {
        Dialog dialog = userCenterDialog;
        if (dialog == null) {
            return false;
        }

        return dialog.isShowing();
    }

    public void reshowDialog(String tab) {
        if (userCenterDialog != null) {
            // Marking the current dialog not reusable makes showDialog build a new one on the
            // given tab.
            userCenterDialog.setReusable(false);
        }

        showDialog(tab);
    }

    public void setRedDot(String key) {
        RedDotProvider.getInstance().setRedDot(key);
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    public void setPendingTab(String pendingTab) {
        if (userCenterDialog != null) {
            // The dialog is marked not reusable, so the next click builds a new one for the new
            // tab.
            userCenterDialog.setReusable(false);
        }

        this.pendingTab = pendingTab;
    }

    public void setBallIcon(Bitmap bitmap) {
        if (ballProxy != null) {
            ballProxy.setIcon(bitmap);
        }
    }

    /**
     * 关闭并释放用户中心，重置显示状态
     */
    public final void resetState() {
        if (userCenterDialog != null) {
            userCenterDialog.dismiss();
            userCenterDialog.release();
            userCenterDialog = null;
        }

        // accountSwitchShown is left as it is; login and logout change it through hide and show.
        payDialogShown = false;
        userCenterShown = false;
    }

    /**
     * 为悬浮球绑定事件监听
     */
    public final void bindBallListener() {
        if (ballProxy != null) {
            ballProxy.setListener(this);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserProvider.LoginStatus) {
            UserProvider.LoginStatus loginStatus = (UserProvider.LoginStatus) arg;
            // On logout, show(ACCOUNT_SWITCH) hides the ball and keeps the account switch flag set
            // until the next login clears it, then the dialog is released.
            if (loginStatus == UserProvider.LoginStatus.onLogin) {
                // On login, the dialog is released first, then hide(ACCOUNT_SWITCH) shows the
                // ball, which may create a new proxy, so the listener is bound afterwards to reach
                // the current proxy.
                resetState();
                // 登录完成，重新显示悬浮球
                hide(ShowSource.ACCOUNT_SWITCH);
                bindBallListener();
            } else if (loginStatus == UserProvider.LoginStatus.onLogout) {
                // 注销时隐藏悬浮球并重置状态
                show(ShowSource.ACCOUNT_SWITCH);
                AlLog.d("ball hide");
                resetState();
                AlLog.d("ball reset");
            }
        }
    }

    public enum ShowSource {
        /**
         * <p>用户中心
         */
        USER_CENTER,
        /**
         * 切换账号
         */
        ACCOUNT_SWITCH,
        PAY_DIALOG,
        ;
    }
}
