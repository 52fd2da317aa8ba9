package com.mivaria.operate.impl.clicker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

/**
 * A page's screenshot: the screenshot control over the game; each capture of the game's window
 * answers the page's onSuccess with the PNG in Base64, its onFailure when closed.
 */
public class ScreenshotManager {
    private static IOperate.Callback callback;
    /** The page's callback names. */
    private static JSONObject callbacks;

    public static void show(JSONObject args, IOperate.Callback cb) {
        callbacks = args;
        callback = cb;
        new ScreenshotControlDialog(result -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            result.data().compress(Bitmap.CompressFormat.PNG, 100, png);
            notifyCallback("onSuccess", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        }).show();
    }

    /**
     * Hands the listener what the game's window draws.
     */
    public static void capture(Activity activity, AlListener<Bitmap> listener) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        listener.onFinished(new AlResult<>(0, true, "", bitmap));
    }

    /**
     * Answers the page that asked for the screenshot, under its name for onSuccess or onFailure.
     */
    public static void notifyCallback(String methodName, String arg) {
        if (callback != null) {
            SchemeManage.invokeCallback(callback, callbacks.optString(methodName), arg);
        }
    }

    public static void release() {
        callback = null;
    }
}
