/*
 * Finds installed vendor apps by asking the package manager which activities accept the route
 * action, keeps only packages with the vendor prefix, and picks one to launch. queryRoutePackages
 * also sets the static vendingFound flag, which isVendingInstalled can reuse instead of querying
 * again. The version checks test the installed version name against a fixed four-part threshold.
 */
package com.mivaria.operate.impl.vending.action;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class VendingAppChecker {
    public static final String ROUTE_ACTION = "com.ssbq.vending.action.ROUTE";
    public static final String VENDING_PACKAGE = "com.ssbq.vending";
    public static final String VENDOR_PACKAGE_PREFIX = "com.ssbq.";
    /**
     * Only ever set to true, by queryRoutePackages; nothing here clears it.
     */
    public static boolean vendingFound = false;

    public static String resolveVendingPackage() {
        return pickPackage(queryRoutePackages(), ImplOpeProvider.getInstance().deviceModel().vendingPackage);
    }

    /**
     * A single candidate wins outright. Among several, the preferred package wins if present, then
     * VENDING_PACKAGE, then the alphabetically first: for com.ssbq.b and com.ssbq.a with neither
     * present, the result is com.ssbq.a. The sort reorders the caller's list in place.
     */
    public static String pickPackage(List<String> list, String pref) {
        if (list.isEmpty()) {
            return "";
        }
        if (list.size() == 1) {
            return list.get(0);
        }
        if (!TextUtils.isEmpty(pref) && list.contains(pref)) {
            return pref;
        } else if (list.contains(VENDING_PACKAGE)) {
            return VENDING_PACKAGE;
        } else {
            Collections.sort(list);
            return list.get(0);
        }
    }

    public static List<String> queryRoutePackages() {
        PackageManager pm = AlContext.appContext().getPackageManager();
        int flags = PackageManager.MATCH_DEFAULT_ONLY;
        List<ResolveInfo> resolves = pm.queryIntentActivities(new Intent(ROUTE_ACTION), flags);

        List<String> target = new ArrayList<>();
        for (ResolveInfo r : resolves) {
            String pkg = r.activityInfo.packageName;
            AlLog.i("queryAction pkg %s", pkg);
            if (pkg.startsWith(VENDOR_PACKAGE_PREFIX)) {
                vendingFound = true;
                target.add(pkg);
            }
        }
        return target;
    }

    /**
     * With refresh false and an earlier positive query, the cached true is returned; otherwise the
     * package manager is asked again.
     */
    public static boolean isVendingInstalled(boolean refresh) {
        if (!refresh && vendingFound) return vendingFound;
        return !queryRoutePackages().isEmpty();
    }

    public static boolean isInstalledVersionSupported() {
        String versionName = App.vendingAppVersionName();
        return isVersionSupported(versionName);
    }

    public static boolean isVersionSupported(String versionName) {
        if (TextUtils.isEmpty(versionName)) {
            return false;
        }
        String[] parts = versionName.split("\\.");
        if (parts.length != 4) {
            return false;
        }

        try {
            int major = Integer.parseInt(parts[0]);
            int minor = Integer.parseInt(parts[1]);
            int patch = Integer.parseInt(parts[2]);
            int build = Integer.parseInt(parts[3]);

            if (major != 1) {
                return major > 1;
            }
            if (minor != 2) {
                return minor > 2;
            }
            if (patch != 4) {
                return patch > 4;
            }
            return build != 0 && build > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
