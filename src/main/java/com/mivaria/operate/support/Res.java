/*
 * Looks up resource ids by type and name in the host app's package, and reads strings and display
 * metrics, all through AlContext's application context. Names are resolved at runtime, so a
 * misspelt name gives id 0 instead of a build error.
 */
package com.mivaria.operate.support;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Resources looked up by name in the SDK's package.
 */
public class Res {

    public static int string(String name) {
        return identifier(name, "string");
    }

    public static int id(String name) {
        return identifier(name, "id");
    }

    public static int layout(String name) {
        return identifier(name, "layout");
    }

    public static int style(String name) {
        return identifier(name, "style");
    }

    public static int color(String name) {
        return identifier(name, "color");
    }

    public static int drawable(String name) {
        return identifier(name, "drawable");
    }

    public static int anim(String name) {
        return identifier(name, "anim");
    }

    public static int dimen(String name) {
        return identifier(name, "dimen");
    }

    public static String getString(int id) {
        // Throws Resources.NotFoundException when the id is 0 or unknown.
        return AlContext.appContext().getString(id);
    }

    public static String getString(int id, Object... args) {
        return AlContext.appContext().getString(id, args);
    }

    public static int dip2px(float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel. For example, 1 dp at density
        // 2.625 is 3.125, so the result is 3 px rather than the truncated 2.
        return (int) (dp * metrics().density + 0.5f);
    }

    public static int screenWidth() {
        return metrics().widthPixels;
    }

    public static int screenHeight() {
        return metrics().heightPixels;
    }

    private static DisplayMetrics metrics() {
        return AlContext.appContext().getResources().getDisplayMetrics();
    }

    private static int identifier(String name, String type) {
        Context ctx = AlContext.appContext();
        // getIdentifier returns 0 when nothing matches. The lookup uses the host app's package
        // name.
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }
}
