package com.cmic.gen.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

/**
 * Stand-in for the operator SDK's signature reader: the app's first signing certificate, null
 * when there is none.
 */
public class SignatureHelper {

    public static byte[] getContentsSigners(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return getSignature(context, context.getPackageName());
        }
        try {
            SigningInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
            return first(info == null ? null : info.getApkContentsSigners());
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    public static byte[] getSignature(Context context, String packageName) {
        try {
            return first(context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static byte[] first(Signature[] signatures) {
        return signatures == null || signatures.length == 0 ? null : signatures[0].toByteArray();
    }
}
