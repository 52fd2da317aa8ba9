/*
 * Answers yes-or-no checks through the application context. It tells whether an activity can still
 * host UI, whether an intent or a package resolves, whether a network is connected and whether the
 * vending app is present.
 */
package com.mivaria.operate.support;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AlChecker {
    public static final String VENDING_PACKAGE = "com.ssbq.vending";
    public static final String VENDING_ROUTE_ACTION = "com.ssbq.vending.action.ROUTE";

    public static boolean isActivityValid(Activity activity) {
        // A null activity gives false rather than an exception, as does a finishing or destroyed
        // one.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isIntentSupported(Intent intent) {
        // With flags 0, any matching activity counts, not only those in the default category.
        return AlContext.appContext().getPackageManager().resolveActivity(intent, 0) != null;
    }

    public static boolean isAppInstalled(String pkg) {
        try {
            AlContext.appContext().getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isNetworkValid() {
        ConnectivityManager cm = (ConnectivityManager) AlContext.appContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both give false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isVendingAppInstalled() {
        // Checks the exact package first. Failing that, any activity that answers the route action
        // counts, as long as its package starts with the com.ssbq. prefix.
        if (isAppInstalled(VENDING_PACKAGE)) {
            return true;
        }
        PackageManager pm = AlContext.appContext().getPackageManager();
        for (ResolveInfo r : pm.queryIntentActivities(new Intent(VENDING_ROUTE_ACTION), PackageManager.MATCH_DEFAULT_ONLY)) {
            if (r.activityInfo.packageName.startsWith("com.ssbq.")) {
                return true;
            }
        }
        return false;
    }
}
