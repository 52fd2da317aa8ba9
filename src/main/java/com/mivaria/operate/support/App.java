/*
 * Reads package facts through PackageManager: the host's package name, signing certificate hash
 * and version code, and the vending package's version name and code. Every lookup goes through
 * packageInfo, which turns a missing package into null. Each getter then returns empty text or 0
 * instead of throwing.
 */
package com.mivaria.operate.support;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.mivaria.operate.support.security.Sign;

/**
 * Facts about the host app and the vending app.
 */
public class App {

    public static String packageName() {
        return AlContext.appContext().getPackageName();
    }

    @SuppressWarnings("deprecation")
    public static String certMd5() {
        // GET_SIGNATURES is deprecated but still returns the signing certificates. Only the first
        // one is hashed.
        PackageInfo info = packageInfo(packageName(), PackageManager.GET_SIGNATURES);
        if (info == null || info.signatures == null || info.signatures.length == 0) {
            return "";
        }
        // Passes the certificate's encoded bytes to Sign.md5.
        return Sign.md5(info.signatures[0].toByteArray());
    }

    public static int versionCode() {
        PackageInfo info = packageInfo(packageName(), 0);
        return info == null ? 0 : info.versionCode;
    }

    public static String vendingAppVersionName() {
        PackageInfo info = packageInfo(AlChecker.VENDING_PACKAGE, 0);
        return info == null ? "" : info.versionName;
    }

    public static int vendingAppVersionCode() {
        PackageInfo info = packageInfo(AlChecker.VENDING_PACKAGE, 0);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * Returns null for a package that is not installed or not visible to this app.
     */
    private static PackageInfo packageInfo(String pkg, int flags) {
        try {
            return AlContext.appContext().getPackageManager().getPackageInfo(pkg, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
