/*
 * Resolves ids against the impl APK's Resources from DLLImplApk, so every id passed must be one of
 * the impl's, not the host's.
 */
package com.mivaria.operate.impl.support;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.support.Res;

/**
 * The impl's resources, by id.
 */
public class DLLRes {

    public static Resources resource() {
        return DLLImplApk.singleton().getResources();
    }

    public static String getString(int id, Object... args) {
        // args fill the string's format specifiers, as Resources.getString does.
        return resource().getString(id, args);
    }

    public static int getColor(int id) {
        return resource().getColor(id, null);
    }

    public static Drawable getDrawable(int id) {
        return resource().getDrawable(id, null);
    }

    public static View inflate(Context context, int layout) {
        // A null root drops the layout root's layout params; the caller attaches the view.
        return LayoutInflater.from(context).inflate(layout, null);
    }

    public static int dip2px(float dp) {
        return Res.dip2px(dp);
    }
}
