/*
 * Gives the impl read access to host state through OperateProvider and TheeOperate: the top
 * Activity, the uid, the orientation, the API base and the content size. It also offers two host
 * services: window layout params and an HTML dialog. Every method reads the current state when
 * called, so the values follow the top Activity and the login as they change. DescriptorExt turns
 * a Descriptor into the JSON text that reports carry.
 */
package com.mivaria.operate.dll;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.HtmlDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the host offers the impl.
 */
public class ProviderExt {

    public Activity gameActivity() {
        // getContentSize and showUrl both use this Activity, read again on each call.
        return OperateProvider.getInstance().getTopActivity();
    }

    public String getUid() {
        // Read on each call, so the value follows the latest login entity.
        return OperateProvider.getInstance().getUserProvider().getLoginEntity().getUid();
    }

    public boolean isPortrait() {
        return TheeOperate.getOptions().isPortrait();
    }

    /**
     * Whether a display cutout may inset the game's content (landscape, Android 9 on), so that its
     * size is its bounds' width and height rather than their right and bottom edges.
     */
    public boolean compatNotch() {
        // Example: Android 10 in landscape gives true; Android 8, or any version in portrait,
        // gives false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !isPortrait();
    }

    /**
     * The base of the platform's tool apis.
     */
    public String apiStk() {
        return ApiProvider.BASE_URL;
    }

    /**
     * The game content's width and height; the screen's before it is laid out.
     */
    public Pair<Integer, Integer> getContentSize() {
        View content = gameActivity().findViewById(android.R.id.content);
        // A missing content view, or one with width 0 because layout has not run yet, gives the
        // screen's size instead of 0x0.
        if (content == null || content.getWidth() == 0) {
            return Pair.create(Res.screenWidth(), Res.screenHeight());
        }
        return Pair.create(content.getWidth(), content.getHeight());
    }

    /**
     * New params, each call, for a view over the game's window.
     */
    public WindowManager.LayoutParams getLayoutParams() {
        // TYPE_APPLICATION ties the view to the Activity's window. FLAG_NOT_FOCUSABLE leaves key
        // input with the game. FLAG_LAYOUT_NO_LIMITS lets the view extend past the screen edges.
        // TRANSLUCENT keeps alpha.
        return new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
    }

    /**
     * Opens the url in an SDK web dialog over the game.
     */
    public void showUrl(String url) {
        // The dialog spans the full width and uses the general HTML layout, over the current top
        // Activity.
        new HtmlDialog(gameActivity(), url, 2, new AbsDialog.Builder()
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .layout(Res.layout("thee_ope_component_general_html_fragment"))).show();
    }

    /**
     * A descriptor as reports carry it.
     */
    static class DescriptorExt {
        private final Descriptor descriptor;

        DescriptorExt(Descriptor descriptor) {
            this.descriptor = descriptor;
        }

        /**
         * The descriptor as JSON text.
         */
        String value() {
            // If any put throws, the descriptor's own toString is returned instead, so value never
            // throws.
            try {
                return new JSONObject()
                        .put("sdk", descriptor.sdk)
                        .put("version_name", descriptor.versionName)
                        .put("version_code", descriptor.versionCode)
                        .put("impl_pkg", descriptor.implPkg)
                        .put("impl_class", descriptor.implClass)
                        .toString();
            } catch (JSONException e) {
                return String.valueOf(descriptor);
            }
        }
    }
}
