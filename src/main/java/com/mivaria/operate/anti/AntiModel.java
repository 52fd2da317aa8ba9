/*
 * Runs a heartbeat exchange with a remote service and turns each reply into presenter actions.
 * sendHeartbeat builds a GET request with the session token, duration, login and device details.
 * onHeartbeatResult then passes the reply through a network retry, null checks and an MD5
 * signature check before parseResponse stores code, duration and token and shows, dismisses or
 * blocks through the presenter. Failures go to handleFailure, which keeps a per-uid count in
 * AntiSharedPreferences; the next reply that brings a fresh token replays that count through
 * sendFallbackHeartbeat. The listener and finishListener fields are set before a request and
 * notified after it, so callers must set them before sending.
 */
package com.mivaria.operate.anti;

import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.anti.entity.AntiEntity;
import com.mivaria.operate.anti.entity.BubbleEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.Response;
import com.mivaria.operate.support.security.Sign;

import org.json.JSONObject;

public class AntiModel {
    public AlListener<AntiEntity> listener;
    public final AntiPresenter presenter;
    public final AntiProvider provider;
    /**
     * Stays -1 until a reply is parsed; afterwards it holds the code from the nested "result"
     * object, not the top-level code that drives parseResponse's switch.
     */
    public int code = -1; // default value
    public int duration = -1; // default value
    /**
     * Counts consecutive offline attempts and is set back to 0 whenever retryOnNetworkError finds
     * a network, or finds retries disabled or the user adult.
     */
    public int retryCount;
    /**
     * Never exceeds health.maxTimes, and is set back to 0 only when health checking is off or the
     * user is adult; a successful reply does not reset it.
     */
    public int healthRetryCount;
    /**
     * Blank after clearToken or a 402 reply, and replaced only by a non-empty token from a reply.
     */
    public String token;
    public boolean blocked;
    /**
     * Holds the reset flag of the latest sendHeartbeat; retries, handleFailure, handleEntity and
     * reportError all read it.
     */
    public boolean resetToken;
    // store the bubble data
    public BubbleEntity bubble;
    /**
     * One-shot: notifyClose calls it and then nulls it, and only parseResponse calls notifyClose.
     */
    public AlListener<Void> finishListener;
    public static final String HEARTBEAT_URL = "https://fcm.api-host.example/heartbeat";

    /**
     * Each method looks up the OperateProvider singleton at call time, so every heartbeat sees the
     * current user, channel and config.
     */
    public AntiModel(AntiPresenter presenter) {
        this(presenter, new AntiProvider() {
            @Override
            public UserProvider getUserProvider() {
                return OperateProvider.getInstance().getUserProvider();
            }

            @Override
            public String getDeviceModel() {
                return OperateProvider.getInstance().getDeviceModel();
            }

            @Override
            public boolean isSpecialRuntime() {
                return OperateProvider.getInstance().isSpecialRuntime();
            }

            @Override
            public String getChannel() {
                return OperateProvider.getInstance().getChannel();
            }

            @Override
            public ConfigModel getConfig() {
                return OperateProvider.getInstance().getConfig();
            }
        });
    }

    public AntiModel(AntiPresenter presenter, AntiProvider provider) {
        this.presenter = presenter;
        this.provider = provider;
    }

    /**
     * Empties the token and sends a reset heartbeat with duration 1, so the server issues a fresh
     * token.
     */
    public void refreshAndListen(AlListener<AntiEntity> listener) {
        clearToken();
        this.listener = listener;
        sendHeartbeat(true, 1);
    }

    /**
     * Keeps the current listener and token and reports the given duration.
     */
    public void heartbeat(long duration) {
        sendHeartbeat(false, duration);
    }

    public void fetch(AlListener<AntiEntity> listener) {
        this.listener = listener;
        // Reuses the reset flag of the previous request, so a fetch that follows refreshAndListen
        // still sends an empty token.
        sendHeartbeat(resetToken, 1);
    }

    /**
     * Returns true when the reply must not be processed further. With netRetryTimes 3, the first
     * three offline results each schedule a resend and the fourth calls handleFailure. The count
     * is not reset there, so every later offline result fails at once until the network returns.
     */
    public final boolean retryOnNetworkError(long duration) {
        if (Device.noAvailableNetwork()) {
            int maxRetryTimes = getProvider().getConfig().anti.netRetryTimes;
            if (maxRetryTimes > 0 && !AdultStatusProvider.isAdult()) {
                retryCount++;
                if (retryCount > maxRetryTimes) {
                    // 处理普通用户的重试失败, 成年用户不处理重试次数超过最大值的情况
                    if (!AdultStatusProvider.isAdult()) {
                        handleFailure(null, null, duration);
                    }
                } else {
                    // The interval is configured in seconds, for example 5 becomes 5000 ms.
                    long delay = getProvider().getConfig().anti.netRetryInterval * 1000L;
                    // A Handler built without a Looper argument binds to the current thread's
                    // Looper, so this path needs a thread that has one.
                    new Handler().postDelayed(() -> sendHeartbeat(resetToken, duration), delay);
                }
                return true;
            }
        }
        retryCount = 0;
        return false;
    }

    public int getCode() {
        return code;
    }

    public boolean isResetToken() {
        return resetToken;
    }

    public int getDuration() {
        return duration;
    }

    public final void clearToken() {
        token = "";
    }

    /**
     * Synchronized so that two callers cannot interleave the write of resetToken with building the
     * request.
     */
    public final synchronized void sendHeartbeat(boolean reset, long duration) {
        resetToken = reset;
        LoginEntity loginEntity = getProvider().getUserProvider().getLoginEntity();
        Request req = Request.get().api(HEARTBEAT_URL)
                .params("token", reset ? "" : token)
                .params("env", "1")
                .params("channel", getProvider().getChannel())
                .params("runtime", getProvider().isSpecialRuntime() ? "7" : "1")
                .params("gid", TheeOperate.getOptions().getGameId())
                .params("uid", loginEntity.getUid())
                .params("duration", String.valueOf(duration))
                .params("version", "2")
                .params("sdk_version", OperateProvider.getSdkVersion())
                .params("ptid", getProvider().getConfig().anti.ptid)
                .params("rich_text_tip", "1")
                .params("device_model", getProvider().getDeviceModel())
                .params("access_token", loginEntity.getToken());
        // The duration travels with the callback, so any retry resends the same value.
        req.execute(result -> onHeartbeatResult(result, duration));
    }

    public void onHeartbeatResult(AlResult<Response> result, long duration) {
        // The order matters: an offline result is retried before the null and signature checks,
        // and the listener still hears of each offline attempt through an empty entity.
        if (retryOnNetworkError(duration)) {
            notifyFinished(result.code(), result.message(), new AntiEntity());
            return;
        }
        final Response response = result.data();
        if (response == null) {
            handleFailure("fcm.error.retry.times", null, duration);
            notifyFinished(result.code(), result.message(), new AntiEntity());
            return;
        }
        final JSONObject json = response.json();
        if (json == null) {
            handleFailure("fcm.error.retry.times", null, duration);
            notifyFinished(result.code(), result.message(), new AntiEntity());
            return;
        }
        // optString yields an empty string when "sign" is absent, so a missing key and an empty
        // sign are treated alike.
        if (TextUtils.isEmpty(json.optString("sign"))) {
            handleUnsignedResponse(json, duration);
            return;
        }
        checkSign(json, duration);
    }

    public boolean isBlocked() {
        return blocked;
    }

    public BubbleEntity getBubble() {
        return bubble;
    }

    public void clearBubble() {
        bubble = null;
    }

    /**
     * Removes "sign" before serialising, so the MD5 covers the rest of the JSON followed by the
     * config secret. The removal also changes the object that parseResponse receives.
     */
    public final void checkSign(JSONObject json, long duration) {
        String sign = json.optString("sign");
        json.remove("sign");
        String signJson = json.toString();
        String secret = getProvider().getConfig().anti.secret;
        String md5 = Sign.md5(signJson + secret);
        if (sign.equals(md5)) {
            parseResponse(json);
        } else {
            // This text later becomes the signDescription field of the error report.
            String error = "sign is:" + sign + ";signJson is:" + signJson;
            handleFailure("fcm.error.sign", error, duration);
            notifyFinished(0, error, new AntiEntity());
        }
    }

    // 处理未签名接口的返回
    public final void handleUnsignedResponse(JSONObject json, long duration) {
        // When forceSign is false, an unsigned reply is parsed as if it had been verified.
        final boolean isCheckSign = getProvider().getConfig().anti.forceSign;
        if (!isCheckSign) {
            parseResponse(json);
        } else {
            handleFailure("fcm.error.sign", "sign is empty", duration);
            notifyFinished(0, "sign is empty", new AntiEntity());
        }
    }

    public final void parseResponse(JSONObject json) {
        AntiEntity model = new AntiEntity();
        JSONObject result = json.optJSONObject("result");
        // This local code shadows the field. It comes from the top level of the reply, defaults to
        // 3 with message "success", and drives both the switch and the listener.
        int code = json.optInt("code", 3);
        String message = json.optString("message", "success");

        model.parse(result);
        this.code = model.getCode();
        duration = model.getDuration();
        final String uid = getProvider().getUserProvider().getLoginEntity().getUid();
        String token = model.getToken();
        // An empty token in a reply leaves the stored token as it is.
        if (!TextUtils.isEmpty(token)) {
            // 获取缓存中的错误次数
            int failCount = AntiSharedPreferences.getFailCount(uid);
            // 未取到token并且错误>0，发送一次上报
            if (TextUtils.isEmpty(this.token) && failCount > 0) {
                // The stored failure count goes out as the duration of a separate heartbeat with
                // an empty token.
                sendFallbackHeartbeat(failCount, uid);
            }
            this.token = token;
        }
        int age = model.getAge();
        // A zero or negative age is not forwarded.
        if (age > 0) {
            presenter.updateAge(age);
        }
        // Any code not listed, such as the default 3, changes no presenter state but still reaches
        // the listener.
        switch (code) {
            case 100: {
                presenter.dismissTip();
                presenter.reset();
            }
            break;
            case 201:
            case 202:
            case 203: {
                handleEntity(model);
            }
            break;
            case 200: {
                presenter.dismissTip();
            }
            break;
            case 401: {
                // In this class only setBlocked ever sets blocked back to false.
                blocked = true;
                presenter.onBlocked();
            }
            break;
            case 402: {
                // The next heartbeat that is not a reset therefore sends an empty token.
                clearToken();
            }
        }
        // 清空sp中的错误计数
        AntiSharedPreferences.setFailCount(uid, 0);
        notifyFinished(code, message, model);
        notifyClose();
    }

    /**
     * The listener stays registered after a final result while the presenter is showing, so later
     * results still reach it. It is dropped on a final result with nothing showing, and after
     * every result for an adult user.
     */
    public final void notifyFinished(int code, String message, AntiEntity model) {
        if (listener != null) {
            listener.onFinished(new AlResult<>(code, true, message, model));
            final boolean isLastCallback = AgaStatus.isFinal(new AlResult<>(code, true, message, model));
            if ((isLastCallback && !presenter.isShowing()) || AdultStatusProvider.isAdult()) {
                listener = null;
            }
        }
    }

    /**
     * Priority runs force, content, limit, warn, notice. Only the first non-null tip is shown and
     * any of them sets blocked; the content tip goes out with a null first argument.
     */
    public final void dispatchEntity(AntiEntity model) {
        if (model.getForceTip() != null) {
            blocked = true;
            presenter.show(model.getForceTip(), model.getStyle());
        } else if (model.getContentTip() != null) {
            blocked = true;
            presenter.show(null, model.getContentTip(), model.getStyle());
        } else if (model.getLimitTip() != null) {
            blocked = true;
            presenter.show(model.getLimitTip(), model.getStyle());
        } else if (model.getWarnTip() != null) {
            blocked = true;
            presenter.show(model.getWarnTip(), model.getStyle());
        } else if (model.getNoticeTip() != null) {
            blocked = true;
            presenter.show(model.getNoticeTip(), model.getStyle());
        }
    }

    public final void handleEntity(AntiEntity model) {
        dispatchEntity(model);
        // This runs after dispatchEntity, whenever the entity has no notice tip.
        if (model.getNoticeTip() == null) {
            presenter.dismissTip();
        }
        // blocked may still be true from an earlier reply, so during any reset heartbeat after
        // that the bubble is stored rather than shown.
        if (blocked && resetToken) {
            bubble = model.getBubble();
        } else if (model.getBubble() != null) {
            presenter.show(model.getBubble(), model.getStyle());
        }
    }

    /**
     * The per-uid fail count grows on every failure, whatever the health config. With maxTimes 3,
     * a heartbeat that is not a reset blocks on the third failure and on every failure after it,
     * because the counter stays at 3; a reset heartbeat blocks on the first.
     */
    public final void handleFailure(String error, String errorDetail, long duration) {
        final String uid = getProvider().getUserProvider().getLoginEntity().getUid();
        AntiSharedPreferences.setFailCount(uid, AntiSharedPreferences.getFailCount(uid) + 1);
        final ConfigModel.Health health = getProvider().getConfig().health;
        if (health.enabled && !AdultStatusProvider.isAdult()) {
            if (healthRetryCount < getProvider().getConfig().health.maxTimes) {
                healthRetryCount++;
            }
            if (resetToken || healthRetryCount == health.maxTimes) {
                blocked = true;
                presenter.onHealthFailed(duration);
                reportError(error, errorDetail);
            }
        } else {
            healthRetryCount = 0;
        }
    }

    /**
     * Without a uid the dialog closes at once. Otherwise it closes only when a reply is parsed,
     * because notifyClose runs nowhere else; failed or offline resends leave it open.
     */
    public void retryAndDismiss(DialogInterface dialog, long duration) {
        Retry.start(result -> {
            if (result.success()) {
                // 没有登录的情况下直接dismiss弹窗
                if (TextUtils.isEmpty(getProvider().getUserProvider().getLoginEntity().getUid())) {
                    dialog.dismiss();
                    return;
                }
                // 由于需要等到上报完成之后才能进行dismiss的动作, 这里使用finishListener监听
                setFinishListener(finishResult -> {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                });
                sendHeartbeat(resetToken, duration);
            }
        });
    }

    public final void setFinishListener(AlListener<Void> listener) {
        finishListener = listener;
    }

    public final void notifyClose() {
        if (finishListener != null) {
            finishListener.onFinished(AlResult.OK);
            finishListener = null;
        }
    }

    /**
     * The first argument carries the failure count, not a play time. The fail count is set back to
     * 0 whatever the result of the request.
     */
    public final void sendFallbackHeartbeat(int duration, String uid) {
        LoginEntity loginEntity = getProvider().getUserProvider().getLoginEntity();
        Request.get().api(HEARTBEAT_URL)
                .params("token", "")
                .params("env", "1")
                .params("runtime", getProvider().isSpecialRuntime() ? "7" : "1")
                .params("gid", TheeOperate.getOptions().getGameId())
                .params("uid", loginEntity.getUid())
                .params("duration", String.valueOf(duration))
                .params("version", "2")
                .params("sdk_version", OperateProvider.getSdkVersion())
                .params("ptid", getProvider().getConfig().anti.ptid)
                .params("access_token", loginEntity.getToken())
                .execute(AntiEntity.class, result -> {
                    // 本地错误计数次数修改为0
                    AntiSharedPreferences.setFailCount(uid, 0);
                });
    }

    public final void reportError(String error, String errorDetail) {
        // A null error, as from the offline path, is counted but never reported.
        if (error == null) {
            return;
        }
        OpeExpReport report = new OpeExpReport();
        // Failures during a reset heartbeat use the login event name, but sign details are still
        // attached for sign failures.
        report.setEvent(resetToken ? "fcm.error.login" : error);
        if (error.equals("fcm.error.sign")) {
            report.put("signDescription", errorDetail);
        }
        report.report();
    }

    public final AntiProvider getProvider() {
        return provider;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }
}
