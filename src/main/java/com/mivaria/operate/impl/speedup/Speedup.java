/*
 * Runs a speed-change engine and a floating control view, and reports each step back to the caller
 * as JSON. The public entry points (start, stop, change rate, show and hide the float view) check
 * the config and the activity on the caller's thread, then post the real work to the UI thread. On
 * the UI thread, each call except the rate change first checks that initEngine has succeeded. The
 * rate change instead reaches the engine through applySpeedRate's own check. Results reach
 * IOperate.Callback with a methodName taken from the callback JSON and args [ok, code, message].
 * The config is read fresh from the GameTool conf holder on each call, and every state change is
 * posted to the server through saveConfig.
 */
package com.mivaria.operate.impl.speedup;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.provider.GameToolConf;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Speedup {

    /**
     * Holds only the delayed usage report from applySpeedRate. Posted runnables carry what 0, so
     * removeMessages(0x00) there cancels a pending report, and release drops all of them.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Used by runOnMainThread to post tasks that arrive from other threads.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Volatile because initEngine may run on any thread while the UI-thread steps read it. Nothing
     * in this class sets it back to false.
     */
    public volatile boolean engineInited = false;
    /**
     * Created lazily in showFloatView. exitMinimalMode and release set it to null before calling
     * detach, so a detach that throws still leaves no stale reference.
     */
    public FloatControlView floatView;

    /**
     * Rejects an unknown ABI (null) and any x86 variant, because the check is a substring match:
     * "x86_64" fails as well as "x86". All other ABI names pass.
     */
    public boolean isSupportedAbi(Context context) {
        String preferredABI = SpeedupNative.getPreferredABI(context);
        if (preferredABI == null || preferredABI.contains("x86")) {
            return false;
        }
        return true;
    }

    /**
     * Returns true at once when the engine is already up, so repeated calls are cheap and never
     * reinitialise it. Without a config, a uid, or a required address, it stays uninitialised.
     */
    public boolean initEngine(Context context) {
        SpeedupConfig config = currentConfig();
        if (engineInited) {
            return true;
        } else if (config == null || TextUtils.isEmpty(DLLImplApk.singleton().getProvider().getUid())) {
            return false;
        } else if (config.hasMissingAddress()) {
            return false;
        }
        try {
            SpeedupConfig.InitType initType = config.initType;
            // Any initType other than 1, or a null one, takes the address path. The addresses are
            // parsed as decimal longs, so the default "0" becomes 0, and a non-numeric string
            // throws into the catch below.
            if (initType == null || initType.type != 1) {
                engineInited = SpeedupNative.initSpeedEngine(context,
                        config.hookType,
                        Long.parseLong(config.v8aAddress),
                        Long.parseLong(config.v7aAddress));
            } else if (!TextUtils.isEmpty(initType.changeWord)
                    && !TextUtils.isEmpty(initType.replaceWord)
                    && !TextUtils.isEmpty(initType.fileName)) {
                // If type is 1 but a word or the file name is empty, neither branch runs and the
                // method returns false.
                engineInited = SpeedupNative.initSpeedEngine(context,
                        initType.fileName,
                        initType.changeWord,
                        initType.replaceWord);
            }
        } catch (Throwable e) {
            // Any failure, native ones included, is only logged, and engineInited stays false.
            AlLog.e(e, "[GT] speedup exception: %s", e.getMessage());
        }
        return engineInited;
    }

    /**
     * A null activity fails at once on the caller's thread. Otherwise the work moves to the UI
     * thread, the only place where setRate can report a real result.
     */
    public void stopSpeedup(Activity activity, final JSONObject callbackObj, final IOperate.Callback cb) {
        if (activity == null) {
            reportFailure(cb, callbackObj, "onFailure", Res.string("thee_ope_speed_tip_stop_failed"),
                    DLLRes.getString(Res.string("thee_ope_speed_tip_field_error")));
            return;
        }
        activity.runOnUiThread(() -> stopOnUiThread(activity, callbackObj, cb));
    }

    public final void stopOnUiThread(Activity activity, JSONObject callbackObj, IOperate.Callback cb) {
        try {
            // A null callbackObj still reports, but with a null method name. The message says
            // "uninitialised" when the engine is down and "field error" otherwise.
            if (callbackObj == null || !engineInited) {
                reportFailure(cb, callbackObj, "onFailure", Res.string("thee_ope_speed_tip_stop_failed"),
                        DLLRes.getString(engineInited
                                ? Res.string("thee_ope_speed_tip_field_error")
                                : Res.string("thee_ope_speed_un_init")));
                return;
            }

            if (!restoreNormalRate(activity)) {
                AlLog.e("[GT] speedup stop failed, rate: 1");
                reportFailure(cb, callbackObj, "onFailure", Res.string("thee_ope_speed_tip_stop_failed"),
                        DLLRes.getString(Res.string("thee_ope_speed_tip_engine_change_failed")));
                return;
            }

            // Called straight on the UI thread, unlike failures, which always go through
            // runOnMainThread.
            callbackSuccess(cb, callbackObj.optString("onSuccess"),
                    DLLRes.getString(Res.string("thee_ope_speed_stop")));
        } catch (Throwable e) {
            AlLog.e(e, "[GT] speedup exception: %s", e.getMessage());
            reportFailure(cb, callbackObj, "onFailure", Res.string("thee_ope_speed_tip_stop_failed"),
                    e.getMessage());
        }
    }

    /**
     * Sends rate 1 with accelerating false and an empty log. config.rate is left unchanged, so a
     * later enableAcceleration resumes the stored rate.
     */
    public boolean restoreNormalRate(Activity activity) {
        SpeedupConfig config = currentConfig();
        if (config == null) {
            return false;
        } else if (setRate(activity, config, 1, false, "")) {
            return true;
        }
        return false;
    }

    /**
     * Converts the user rate with SpeedupCalc.toEngineRate, using the speed-up direction, multiple
     * and max rate from the config, and hands the result to the native engine. It neither changes
     * nor saves the config.
     */
    public boolean applySpeedRate(double rate, final String log) {
        SpeedupConfig config = currentConfig();
        if (config == null) {
            return false;
        } else if (!engineInited) {
            return false;
        }

        try {
            SpeedupNative.speedChange(
                    SpeedupCalc.toEngineRate(config.isSpeedUp, config.multiple, config.maxSpeedUpRate, rate));
            // Cancels any report still pending from an earlier change, so bouncing between rates
            // never reports more than once per 30-second hold.
            mainHandler.removeMessages(0x00);
            // Exact double comparison: only 1.0 counts as normal speed and skips the report.
            if (rate == 1) {
                return true;
            }
            // Report the usage only if the non-normal rate stays for 30 seconds
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        ImplEventReport.reportSpeedupUse(log);
                    } catch (Throwable e) {
                        AlLog.e(e, "[GT] speedup exception: %s", e.getMessage());
                    }
                }
            }, 30000);
            return true;
        } catch (Throwable e) {
            AlLog.e(e, "[GT] speedup exception: %s", e.getMessage());
            return false;
        }
    }

    /**
     * The config is captured here on the caller's thread, so the UI-thread step works on this same
     * object even if the conf holder changes in between.
     */
    public void changeRate(Activity activity, final JSONObject callbackObj, final JSONObject argsObj,
                           final IOperate.Callback cb) {
        final SpeedupConfig config = currentConfig();
        if (config == null) {
            reportFailure(cb, callbackObj, "onFailure", Res.string("thee_ope_speed_tip_change_rate_failed"),
                    DLLRes.getString(Res.string("thee_ope_speed_tip_field_error")));
            return;
        } else if (activity == null) {
            reportFailure(cb, callbackObj, "onFailure", Res.string("thee_ope_speed_tip_change_rate_failed"),
                    DLLRes.getString(Res.string("thee_ope_speed_tip_field_error")));
            return;
        }
        activity.runOnUiThread(() -> applyRateFromJson(config, callbackObj, argsObj, cb));
    }

    public final void applyRateFromJson(final SpeedupConfig config, JSONObject callbackObj,
                                        JSONObject argsObj, IOperate.Callback cb) {
        try {
            if (callbackObj == null || argsObj == null) {
                reportFailure(cb, callbackObj, "onFailure", Res.string("thee_ope_speed_tip_change_rate_failed"),
                        DLLRes.getString(Res.string("thee_ope_speed_tip_field_error")));
                return;
            } else if (!SpeedupRate.applyAndPersist(config, argsObj, new SpeedupRate.RateChangeOps() {
                @Override
                public boolean changeRate(double rate) {
                    if (!SpeedupRate.isActive(config)) {
                        return true;
                    }
                    return applySpeedRate(rate, DLLRes.getString(Res.string("thee_ope_event_str_float_ball")));
                }

                @Override
                public void persist() {
                    saveConfig();
                }
            })) {
                AlLog.e("[GT] speedup applyAndPersist failed, rate: %s",
                        argsObj.optDouble("speedupRate"));
                reportFailure(cb, callbackObj, "onFailure", Res.string("thee_ope_speed_tip_change_rate_failed"),
                        DLLRes.getString(Res.string("thee_ope_speed_tip_engine_change_failed")));
                return;
            }
            callbackSuccess(cb, callbackObj.optString("onSuccess"),
                    DLLRes.getString(Res.string("thee_ope_speed_tip_change_rate_success")));
        } catch (Throwable e) {
            AlLog.e(e, "[GT] speedup exception: %s", e.getMessage());
            reportFailure(cb, callbackObj, "onFailure", Res.string("thee_ope_speed_tip_change_rate_failed"),
                    e.getMessage());
        }
    }

    /**
     * Checks run in this order: uid, config, activity. Unlike the other entry points, a failure
     * here produces a callback only when callbackObj is non-null.
     */
    public void addFloatView(Activity activity, final JSONObject callbackObj, final IOperate.Callback cb) {
        if (TextUtils.isEmpty(DLLImplApk.singleton().getProvider().getUid())) {
            AlLog.i("[GT] addView skipped: uid empty");
            if (callbackObj != null) {
                callbackFailure(cb, callbackObj.optString("onFailure"),
                        DLLRes.getString(Res.string("thee_ope_speed_enter_minimal_mode_fail")));
            }
            return;
        }

        final SpeedupConfig config = currentConfig();
        if (config == null) {
            AlLog.i("[GT] addView skipped: config null");
            if (callbackObj != null) {
                callbackFailure(cb, callbackObj.optString("onFailure"),
                        DLLRes.getString(Res.string("thee_ope_speed_enter_minimal_mode_fail")));
            }
            return;
        } else if (activity == null) {
            if (callbackObj != null) {
                callbackFailure(cb, callbackObj.optString("onFailure"),
                        DLLRes.getString(Res.string("thee_ope_speed_enter_minimal_mode_fail")));
            }
            return;
        }
        activity.runOnUiThread(() -> showFloatView(activity, config, callbackObj, cb));
    }

    public final void showFloatView(Activity activity, SpeedupConfig config, JSONObject callbackObj,
                                    IOperate.Callback cb) {
        // The engine state is checked only after the post to the UI thread, so an initEngine that
        // finishes in between is still seen.
        if (!engineInited) {
            if (callbackObj != null) {
                callbackFailure(cb, callbackObj.optString("onFailure"),
                        DLLRes.getString(Res.string("thee_ope_speed_un_init")));
            }
            return;
        }

        try {
            // The view is kept across calls and reused until exitMinimalMode or release detaches
            // it.
            if (floatView == null) {
                floatView = new FloatControlView();
                AlLog.i("[GT] addView: float view created");
            } else {
                AlLog.i("[GT] addView: float view reused");
            }
            if (!floatView.attachTo(activity)) {
                // A view that failed to attach is dropped, so the next call builds a fresh one
                // instead of retrying it.
                floatView = null;
                if (callbackObj != null) {
                    callbackFailure(cb, callbackObj.optString("onFailure"),
                            DLLRes.getString(Res.string("thee_ope_speed_enter_minimal_mode_fail")));
                }
                return;
            }

            // The minimal flag is set only after the view is attached, then posted to the server.
            config.enterMinimalMode = true;
            saveConfig();
            if (callbackObj != null) {
                callbackSuccess(cb, callbackObj.optString("onSuccess"),
                        DLLRes.getString(Res.string("thee_ope_speed_enter_minimal_mode")));
            }
        } catch (Throwable e) {
            AlLog.e(e, "[GT] speedup exception: %s", e.getMessage());
            if (callbackObj != null) {
                callbackFailure(cb, callbackObj.optString("onFailure"),
                        DLLRes.getString(Res.string("thee_ope_speed_enter_minimal_mode_fail")));
            }
        }
    }

    public void startSpeedup(Activity activity, final JSONObject callbackObj, final JSONObject argsObj,
                             final IOperate.Callback cb) {
        SpeedupConfig config = currentConfig();
        if (config == null) {
            reportFailure(cb, callbackObj, "onFailure", Res.string("thee_ope_speed_tip_start_up_failed"),
                    DLLRes.getString(Res.string("thee_ope_speed_tip_field_error")));
            return;
        } else if (activity == null) {
            reportFailure(cb, callbackObj, "onFailure", Res.string("thee_ope_speed_tip_start_up_failed"),
                    DLLRes.getString(Res.string("thee_ope_speed_tip_field_error")));
            return;
        }
        activity.runOnUiThread(() -> startSpeedupWithRate(activity, config, callbackObj, argsObj, cb));
    }

    /**
     * Requires callbackObj, argsObj and an initialised engine. The failure message names
     * "uninitialised" only when the engine is down.
     */
    public final void startSpeedupWithRate(Activity activity, SpeedupConfig config, JSONObject callbackObj,
                                           JSONObject argsObj, IOperate.Callback cb) {
        try {
            if (callbackObj == null || !engineInited || argsObj == null) {
                reportFailure(cb, callbackObj, "onFailure", Res.string("thee_ope_speed_tip_start_up_failed"),
                        DLLRes.getString(engineInited
                                ? Res.string("thee_ope_speed_tip_field_error")
                                : Res.string("thee_ope_speed_un_init")));
                return;
            }

            // Keep the previous rate so it can be put back if the engine refuses the new one
            SpeedupRate.RateBackup backup = SpeedupRate.backupAndApply(config, argsObj);
            // enableAcceleration reads config.rate after backupAndApply has run, so the rate it
            // sends comes from the config as backupAndApply left it.
            if (!enableAcceleration(activity, DLLRes.getString(Res.string("thee_ope_event_str_float_ball")))) {
                backup.restore(config);
                AlLog.e("[GT] speedup start failed, rate: %s", config.rate);
                reportFailure(cb, callbackObj, "onFailure", Res.string("thee_ope_speed_tip_start_up_failed"),
                        DLLRes.getString(Res.string("thee_ope_speed_tip_engine_change_failed")));
                return;
            }

            callbackSuccess(cb, callbackObj.optString("onSuccess"),
                    DLLRes.getString(Res.string("thee_ope_speed_start")));
        } catch (Throwable e) {
            AlLog.e(e, "[GT] speedup exception: %s", e.getMessage());
            reportFailure(cb, callbackObj, "onFailure", Res.string("thee_ope_speed_tip_start_up_failed"),
                    e.getMessage());
        }
    }

    /**
     * Sends the stored config.rate with accelerating true.
     */
    public boolean enableAcceleration(Activity activity, String log) {
        SpeedupConfig config = currentConfig();
        if (config == null) {
            return false;
        }
        return setRate(activity, config, config.rate, true, log);
    }

    public void hideFloatView(Activity activity, final JSONObject callbackObj, final IOperate.Callback cb) {
        final SpeedupConfig config = currentConfig();
        if (config == null) {
            AlLog.i("[GT] hideView skipped: config null");
            reportFailure(cb, callbackObj, "onFailure", Res.string("thee_ope_speed_exit_minimal_mode_fail"),
                    DLLRes.getString(Res.string("thee_ope_speed_tip_field_error")));
            return;
        } else if (activity == null) {
            reportFailure(cb, callbackObj, "onFailure", Res.string("thee_ope_speed_exit_minimal_mode_fail"),
                    DLLRes.getString(Res.string("thee_ope_speed_tip_field_error")));
            return;
        }
        // As with the other entry points, the engine check waits until this task runs on the UI
        // thread.
        activity.runOnUiThread(() -> exitMinimalMode(config, callbackObj, cb));
    }

    public final void exitMinimalMode(SpeedupConfig config, JSONObject callbackObj, IOperate.Callback cb) {
        if (!engineInited) {
            if (callbackObj != null) {
                callbackFailure(cb, callbackObj.optString("onFailure"),
                        DLLRes.getString(Res.string("thee_ope_speed_un_init")));
            }
            return;
        }

        try {
            if (floatView != null) {
                FloatControlView view = floatView;
                floatView = null;
                view.detach();
            } else {
                AlLog.i("[GT] hideView no-op: float view already gone, state aligned");
            }

            // The minimal flag is cleared and saved even when no view existed, so the server state
            // matches the screen.
            config.enterMinimalMode = false;
            saveConfig();
            if (callbackObj != null) {
                callbackSuccess(cb, callbackObj.optString("onSuccess"),
                        DLLRes.getString(Res.string("thee_ope_speed_exit_minimal_mode")));
            }
        } catch (Throwable e) {
            AlLog.e(e, "[GT] speedup exception: %s", e.getMessage());
            reportFailure(cb, callbackObj, "onFailure", Res.string("thee_ope_speed_exit_minimal_mode_fail"),
                    e.getMessage());
        }
    }

    /**
     * Merges the common params with buildParams and posts them to apiStk() + "tool-speedupSave".
     * The response of commit is not read.
     */
    public void saveConfig() {
        SpeedupConfig config = currentConfig();
        if (config == null) {
            return;
        }

        AlLog.i("[GT] speedup save: minimal=%b, accelerating=%b, rate=%s",
                config.enterMinimalMode, config.accelerating, String.valueOf(config.rate));
        Map<String, String> post = ImplOpeProvider.getInstance().getCommonParams();
        // putAll lets the speedup keys win over common params of the same name.
        post.putAll(buildParams(config));
        Request.post().api(DLLImplApk.singleton().getProvider().apiStk() + "tool-speedupSave")
                .body(post)
                .commit();
    }

    public void release(Activity activity) {
        // Re-posts itself so that everything below runs on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnMainThread(() -> release(activity));
            return;
        }

        // Drops any pending usage report before the engine is reset.
        mainHandler.removeCallbacksAndMessages(null);
        // Without a tool conf the method stops here, after clearing the handler.
        if (GameTool.getInstance().getConfHolder().getConf() == null) {
            return;
        }

        try {
            if (floatView != null) {
                FloatControlView view = floatView;
                floatView = null;
                view.detach();
            }
        } catch (Throwable e) {
            AlLog.e(e, "[GT] speedup exception: %s", e.getMessage());
        }

        // Resets the engine to normal speed only. config.accelerating is not changed, and nothing
        // is saved. applySpeedRate returns false on its own when the config is missing or the
        // engine is down.
        Runnable releaseTask = new Runnable() {
            @Override
            public void run() {
                try {
                    applySpeedRate(1, "");
                } catch (Throwable e) {
                    AlLog.e(e, "[GT] speedup exception: %s", e.getMessage());
                }
            }
        };
        if (activity != null) {
            activity.runOnUiThread(releaseTask);
        } else {
            runOnMainThread(releaseTask);
        }
    }

    /**
     * Applies changes in this order: engine first, then the accelerating flag, the server save and
     * the float view refresh. A rejected rate leaves the config untouched.
     */
    public final boolean setRate(Activity activity, final SpeedupConfig config, final double rate,
                                 final boolean accelerating, final String log) {
        if (!engineInited || activity == null) {
            return false;
        }

        // The result is only filled in when called on the UI thread, where runOnUiThread runs at once
        final boolean[] result = new boolean[]{false};
        activity.runOnUiThread(() -> {
            try {
                if (!applySpeedRate(rate, log)) {
                    return;
                }
                config.accelerating = accelerating;
                saveConfig();
                if (floatView != null) {
                    floatView.refreshSelectedState();
                }
                result[0] = true;
            } catch (Throwable e) {
                AlLog.e(e, "[GT] speedup exception: %s", e.getMessage());
            }
        });
        // Called off the UI thread, this returns false even though the posted task may still apply
        // the rate later.
        return result[0];
    }

    /**
     * Builds {"methodName": api, "args": [true, 0, msg]} and calls cb on the current thread. A
     * null cb throws, and the exception is only logged.
     */
    public void callbackSuccess(IOperate.Callback cb, String api, String msg) {
        try {
            JSONObject data = new JSONObject();
            data.put("methodName", api);
            JSONArray args = new JSONArray();
            args.put(true);
            args.put(0);
            args.put(msg);
            data.put("args", args);
            cb.onResult(data);
        } catch (Throwable e) {
            AlLog.e(e, "[GT] speedup exception: %s", e.getMessage());
        }
    }

    /**
     * Same shape as callbackSuccess but with args [false, 1, msg], and always delivered on the
     * main thread.
     */
    public void callbackFailure(final IOperate.Callback cb, final String api, final String msg) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject data = new JSONObject();
                    data.put("methodName", api);
                    JSONArray args = new JSONArray();
                    args.put(false);
                    args.put(1);
                    args.put(msg);
                    data.put("args", args);
                    cb.onResult(data);
                } catch (Throwable e) {
                    AlLog.e(e, "[GT] speedup exception: %s", e.getMessage());
                }
            }
        });
    }

    /**
     * Runs the task inline when already on the main looper and posts it otherwise. A null task is
     * ignored.
     */
    public final void runOnMainThread(Runnable task) {
        if (task == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            uiHandler.post(task);
        }
    }

    /**
     * Looks up the method name under key in callbackObj (org.json gives "" if the key is absent,
     * null here if callbackObj is null). Then builds the message from resId and args through
     * DLLRes.getString.
     */
    public final void reportFailure(IOperate.Callback cb, JSONObject callbackObj, String key, int resId,
                                    Object... args) {
        String api = callbackObj != null ? callbackObj.optString(key) : null;
        callbackFailure(cb, api, DLLRes.getString(resId, args));
    }

    /**
     * Returns null when no tool conf is loaded yet. Every caller treats that as a failure or a
     * no-op.
     */
    public static SpeedupConfig currentConfig() {
        GameToolConf conf = GameTool.getInstance().getConfHolder().getConf();
        if (conf == null) {
            return null;
        }
        return conf.speedupConfig;
    }

    /**
     * Uses the same keys the SpeedupConfig constructor reads, so a saved config parses back the
     * same. Booleans become "1"/"0" and doubles go through String.valueOf, e.g. rate 2 → "2.0".
     */
    public static Map<String, String> buildParams(SpeedupConfig config) {
        Map<String, String> params = new HashMap<>();
        params.put("rate", String.valueOf(config.rate));
        params.put("speed_up_rate", String.valueOf(config.speedUpRate));
        params.put("speed_down_rate", String.valueOf(config.speedDownRate));
        params.put("open", config.accelerating ? "1" : "0");
        params.put("minimal", config.enterMinimalMode ? "1" : "0");
        params.put("is_speed_up", !config.isSpeedUp ? "0" : "1");

        return params;
    }

}
