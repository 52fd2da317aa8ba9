package com.mivaria.operate.impl;

import android.app.Activity;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.impl.clicker.SchemeManage;
import com.mivaria.operate.impl.clicker.Scheme;
import com.mivaria.operate.impl.clicker.ScreenshotManager;
import com.mivaria.operate.impl.clicker.click.FloatingControlClick;
import com.mivaria.operate.impl.main.ImplMain;
import com.mivaria.operate.impl.vending.action.OperateActionImpl;
import com.mivaria.operate.impl.speedup.Speedup;
import com.mivaria.operate.provider.OperateProvider;

import org.json.JSONObject;

/**
 * The impl's entry, created by the host's loader.
 */
public class OperateImpl implements IOperate {

    public OperateImpl() {
        OperateProvider.getInstance().addObserver(GameTool.getInstance());
    }

    /**
     * The speed-up's apis take one args object holding both the page's callback names
     * (onSuccess, onFailure) and the call's values (speedupRate); so do the clicker's (scheme, id,
     * spot_kept, spot_ext, pretend_mode, duration) and the screenshot's; addTapPoint answers the new tap.
     */
    @Override
    public void invoke(Activity activity, String api, JSONObject args, Callback callback) {
        Speedup speedup = GameTool.getInstance().getSpeedupController();
        switch (api) {
            case com.mivaria.operate.action.OperateActionImpl.API_DISPATCH_PROTOCOL:
                OperateActionImpl.ProtocolSupportModel model = new OperateActionImpl.ProtocolSupportModel();
                model.parse(args);
                OperateActionImpl.dispatchProtocol(activity, model);
                break;
            case ImplMain.API_TRIAL_PLAY_INTERCEPT:
                ImplMain.intercept(activity, args, callback);
                break;
            case "startSpeedup":
                speedup.startSpeedup(activity, args, args, callback);
                break;
            case "changeRate":
                speedup.changeRate(activity, args, args, callback);
                break;
            case "stopSpeedup":
                speedup.stopSpeedup(activity, args, callback);
                break;
            case "addFloatView":
                GameTool.getInstance().implNative = new OperateImplNative(callback);
                speedup.addFloatView(activity, args, callback);
                break;
            case "hideFloatView":
                speedup.hideFloatView(activity, args, callback);
                break;
            case "saveScheme":
                // A scheme in args becomes the active one; without one the active scheme is saved.
                if (args.has("scheme")) {
                    Scheme scheme = new Scheme();
                    scheme.loadFrom(args.optJSONObject("scheme"));
                    GameTool.getInstance().clicker().schemeHolder().setScheme(scheme);
                }
                SchemeManage.saveScheme(args, callback, null, false, true);
                break;
            case "deleteScheme":
                SchemeManage.deleteScheme(args.optInt("id"), args, callback);
                break;
            case "saveGlobalConfig":
                SchemeManage.saveGlobalConfig(args, args, callback);
                break;
            case "reportExecution":
                SchemeManage.reportExecution(args.optInt("id"), args.optLong("duration"));
                break;
            case "screenshot":
                ScreenshotManager.show(args, callback);
                break;
            case "addTapPoint":
                SchemeManage.invokeCallback(callback, args.optString("onSuccess"), String.valueOf(FloatingControlClick.addPoint()));
                break;
            default:
                throw new UnsupportedOperationException("no api " + api);
        }
    }
}
