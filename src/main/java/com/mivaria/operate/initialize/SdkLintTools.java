/*
 * Checks whether the host app is set up the way the SDK expects: requested permissions,
 * launcher-activity configChanges, declared activities, receivers and services, two content
 * providers with authorities derived from the package name, APK validity on Android R and later,
 * bundled native libraries, and whether classes or methods can be resolved. Most checks read
 * PackageManager or installed-APK data and hand it to a small helper that takes plain data, so the
 * same helpers also work on lists gathered elsewhere. Exceptions are caught and logged through
 * logThrowable, and each check picks its own fallback value on error. No state is kept between
 * calls.
 */
package com.mivaria.operate.initialize;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import com.m.channel.common.ApkFileUtil;
import com.mivaria.operate.initialize.xml.AndroidManifestParserHelper;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

class SdkLintTools {
    public static final String opeFileProviderName = "com.mivaria.operate.api.OpeFileProvider";
    public static final String pushProviderName = "com.mivaria.operate.im.port.control.provider.TheePushProvider";

    public SdkLintTools() {}

    /**
     * Returns null when the package lookup throws, while getRequestedPermissionList returns an
     * empty list for a missing PackageInfo or permission array.
     */
    public static List<String> getRequestedPermissions(PackageManager pm, String pkg) {
        try {
            PackageInfo packageInfo = pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
            return getRequestedPermissionList(packageInfo);
        } catch (Throwable e) {
            logThrowable(e, "getRequestedPermission: %s", e.getMessage());
        }
        return null;
    }

    /**
     * True means the launcher activity lacks at least one expected flag; false covers a complete
     * flag set, no launcher activity and a failed query alike.
     */
    public static boolean checkConfigChangesIntegrity(PackageManager pm, String pkg) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage(pkg);
            List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
            return checkConfigChanges(activities);
        } catch (Throwable e) {
            logThrowable(e, "checkConfigChangesIntegrity: %s", e.getMessage());
        }
        return false;
    }

    public static List<String> checkManifestActivities(PackageManager pm, String pkg, String[] names) {
        // The flag is passed to getPackageInfo and also picks the array.
        return getMissingComponents(pm, pkg, PackageManager.GET_ACTIVITIES, names);
    }

    public static List<String> checkManifestReceivers(PackageManager pm, String pkg, String[] names) {
        return getMissingComponents(pm, pkg, PackageManager.GET_RECEIVERS, names);
    }

    public static List<String> checkManifestServices(PackageManager pm, String pkg, String[] names) {
        return getMissingComponents(pm, pkg, PackageManager.GET_SERVICES, names);
    }

    public static List<String> getRequestedPermissionList(PackageInfo pkgInfo) {
        // Arrays.asList gives a fixed-size view of the array, so callers cannot add or remove
        // entries.
        return pkgInfo != null && pkgInfo.requestedPermissions != null ? Arrays.asList(pkgInfo.requestedPermissions) : new ArrayList<String>();
    }

    public static boolean checkConfigChanges(List<ResolveInfo> activities) {
        if (activities == null || activities.isEmpty()) {
            return false;
        }

        // Only the first resolved activity is inspected; other launcher activities of the package
        // are not checked.
        ResolveInfo firstActivity = activities.get(0);
        if (firstActivity == null || firstActivity.activityInfo == null) {
            return false;
        }

        return hasMissingConfigFlags(firstActivity.activityInfo.configChanges);
    }

    // true when any of the expected configChanges flags is not set
    public static boolean hasMissingConfigFlags(int configChanges) {
        // The loop stops at the first missing bit, so the result says only that some flag is
        // absent, not which one; all seven set gives false.
        int[] flags = new int[]{ActivityInfo.CONFIG_ORIENTATION, ActivityInfo.CONFIG_SCREEN_SIZE, ActivityInfo.CONFIG_KEYBOARD_HIDDEN, ActivityInfo.CONFIG_SCREEN_LAYOUT,
                ActivityInfo.CONFIG_NAVIGATION, ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE, ActivityInfo.CONFIG_FONT_SCALE};

        for (int j = 0; j < flags.length; ++j) {
            // True when flags[j] has a bit that configChanges lacks.
            if ((configChanges | flags[j]) != configChanges) {
                return true;
            }
        }

        return false;
    }

    /**
     * For pkg "a.b" the push provider class must be registered under exactly
     * "a.b.TheePushProvider"; the file provider check below uses "a.b.operate.FileProvider" the
     * same way.
     */
    public static boolean hasPushProviderByManager(PackageManager pm, String pkg) {
        return checkProviderAuthority(pm, pkg, pushProviderName, pkg + ".TheePushProvider");
    }

    public static boolean hasFileProviderByManager(PackageManager pm, String pkg) {
        return checkProviderAuthority(pm, pkg, opeFileProviderName, pkg + ".operate.FileProvider");
    }

    // the first provider with the given package and class decides the result
    public static boolean matchesProvider(List<ProviderInfo> providers, String pkg, String className, String authority) {
        // pkg, className and authority must be non-null because equals is called on them.
        if (providers == null) {
            return false;
        }

        for (ProviderInfo provider : providers) {
            if (provider != null && pkg.equals(provider.packageName) && className.equals(provider.name)) {
                // A provider declaring several authorities has them joined by semicolons in this
                // field, so only an exact single-authority match returns true.
                return authority.equals(provider.authority);
            }
        }

        return false;
    }

    /**
     * Below Android R the check is skipped and passes; from R on, the installed base APK at
     * sourceDir decides through ApkFileUtil.isValidApk.
     */
    public static boolean verifyApkIntegrity(int sdk) {
        if (!isAndroidROrAbove(sdk)) {
            return true;
        }
        File apk = new File(AlContext.appContext().getApplicationInfo().sourceDir);

        return ApkFileUtil.isValidApk(apk);
    }

    public static boolean isAndroidROrAbove(int sdk) {
        return sdk >= Build.VERSION_CODES.R;
    }

    public static boolean checkSoIntegrity() {
        ApplicationInfo appInfo = AlContext.appContext().getApplicationInfo();
        File dir = new File(appInfo.nativeLibraryDir);
        // listFiles gives null for a missing or unreadable directory, which leaves fullList empty
        // and forces the APK fallback.
        File[] files = dir.listFiles();
        List<String> expectList = new ArrayList<>();
        expectList.add("libshook.so");
        expectList.add("libpine.so");
        expectList.add("libshadowhook.so");
        expectList.add("libCtaApiLib.so");
        List<String> fullList = new ArrayList<>();
        if (files != null && files.length > 0) {
            for (File file : files) {
                fullList.add(file.getName());
            }
        }
        // Extra libraries are ignored; only the four expected names must be present.
        if (fullList.containsAll(expectList)) {
            return true;
        }
        // libraries may still be packed inside the installed apks
        return checkSoIntegrityFromApks(
            appInfo.sourceDir,
            appInfo.splitSourceDirs,
            expectList,
            getPrimaryCpuAbi(appInfo)
        );
    }

    /**
     * A null ABI fails, an empty ABI (reflection failed) passes, no openable APK passes, and
     * otherwise every expected name must be found in at least one APK, so one library in the base
     * APK and three in a split still pass, because all APKs fill one shared set.
     */
    public static boolean checkSoIntegrityFromApks(String baseApkPath, String[] splitApkPaths, List<String> expectList, String cpuAbi) {
        if (cpuAbi == null) {
            logError("checkSoIntegrityFromApks: primaryAbi null, no native libs");
            return false;
        }
        if (cpuAbi.isEmpty()) {
            logError("checkSoIntegrityFromApks: primaryAbi reflect failed, pass");
            return true;
        }

        Set<String> found = new HashSet<>();
        boolean anyApkOpened = collectSoEntries(baseApkPath, cpuAbi, expectList, found);
        if (splitApkPaths != null) {
            for (String splitPath : splitApkPaths) {
                // Uses |= rather than || so every split is still scanned after one opens;
                // short-circuiting would skip collectSoEntries and stop filling found.
                anyApkOpened |= collectSoEntries(splitPath, cpuAbi, expectList, found);
            }
        }

        // An APK counts as opened even with no matching entries, so this case means only that
        // every open attempt threw.
        if (!anyApkOpened) {
            return true;
        }
        return found.containsAll(expectList);
    }

    /**
     * Looks for "lib/<abi>/<name>", e.g. "lib/arm64-v8a/libpine.so" for abi "arm64-v8a"; returns
     * false only when opening or reading throws, and names added before the failure stay in found.
     */
    public static boolean collectSoEntries(String apkPath, String abi, List<String> expectList, Set<String> found) {
        try {
            ZipFile zf = new ZipFile(apkPath);
            try {
                for (String soName : expectList) {
                    String entryName = "lib/" + abi + "/" + soName;
                    if (zf.getEntry(entryName) != null) {
                        found.add(soName);
                    }
                }
            } finally {
                // Closing in finally releases the zip handle even if getEntry throws.
                zf.close();
            }
            return true;
        } catch (Throwable e) {
            logThrowable(e, "checkSoIntegrityFromApks: %s", e.getMessage());
            return false;
        }
    }

    /**
     * List-based counterpart of hasPushProviderByManager for providers obtained elsewhere, as
     * hasFileProvider is for hasFileProviderByManager.
     */
    public static boolean hasPushProvider(List<ProviderInfo> providers, String pkg) {
        return matchesProvider(providers, pkg, pushProviderName, pkg + ".TheePushProvider");
    }

    public static boolean hasFileProvider(List<ProviderInfo> providers, String pkg) {
        return matchesProvider(providers, pkg, opeFileProviderName, pkg + ".operate.FileProvider");
    }

    // a failed query counts as a pass
    public static boolean checkProviderAuthority(PackageManager pm, String pkg, String name, String authority) {
        List<ProviderInfo> providers;
        try {
            // A null process name asks for providers in all processes of this app's uid.
            providers = pm.queryContentProviders(null, Process.myUid(), 0);
        } catch (Throwable e) {
            logThrowable(e, "checkProviderAuthority: %s", e.getMessage());
            return true;
        }
        return matchesProvider(providers, pkg, name, authority);
    }

    // entries are "class" or "class#method"; returns the ones that cannot be resolved
    public static List<String> findMissingSymbols(String[] symbols) {
        List<String> missing = new ArrayList<>();

        // symbols and each of its entries must be non-null; in "a.B#m#x" only the first two parts
        // are used.
        for (String symbol : symbols) {
            String cls = symbol;
            String method = null;
            if (symbol.contains("#")) {
                String[] parts = symbol.split("#");
                cls = parts[0];
                method = parts[1];
            }

            // An entry with an empty class part, such as "#m", is skipped and never reported.
            if (!TextUtils.isEmpty(cls)) {
                Class<?> type = null;
                try {
                    // initialize=false loads the class without running its static initializers.
                    type = Class.forName(cls, false, SdkLintTools.class.getClassLoader());
                } catch (Throwable e) {
                    AlLog.wtf(e, "class not found: %s", e.getMessage());
                }

                if (type == null) {
                    missing.add(symbol);
                } else if (!TextUtils.isEmpty(method)) {
                    boolean found = false;
                    // getDeclaredMethods covers only methods declared on the class itself, of any
                    // visibility, and matching is by name alone, so any overload satisfies the
                    // entry.
                    Method[] methods = type.getDeclaredMethods();
                    for (Method m : methods) {
                        if (m.getName().equals(method)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        missing.add(symbol);
                    }
                }
            }
        }

        return missing;
    }

    /**
     * A null PackageInfo or any exception yields an empty list, so a failed lookup reports nothing
     * missing.
     */
    public static List<String> getMissingComponents(PackageManager pm, String pkg, int flags, String[] list) {
        try {
            PackageInfo pkgInfo = pm.getPackageInfo(pkg, flags);
            if (pkgInfo == null) {
                return new ArrayList<>();
            }

            PackageItemInfo[] infos = getComponentsByType(pkgInfo, flags);
            return filterMissingComponents(infos, list);
        } catch (Throwable e) {
            logThrowable(e, "checkManifestComponents: %s", e.getMessage());
        }
        return new ArrayList<>();
    }

    /**
     * Any flag other than GET_ACTIVITIES or GET_SERVICES selects receivers; the array is null when
     * the package declares none of that type.
     */
    public static PackageItemInfo[] getComponentsByType(PackageInfo pkgInfo, int type) {
        if (type == PackageManager.GET_ACTIVITIES) {
            return pkgInfo.activities;
        } else {
            return type == PackageManager.GET_SERVICES ? pkgInfo.services : pkgInfo.receivers;
        }
    }

    /**
     * Keeps the order and duplicates of requiredComponents; with a null registered array every
     * required name is reported missing.
     */
    public static List<String> filterMissingComponents(PackageItemInfo[] registeredComponents, String[] requiredComponents) {
        List<String> missingComponents = new ArrayList<>();
        for (String requiredComponent : requiredComponents) {
            if (!containsComponent(registeredComponents, requiredComponent)) {
                missingComponents.add(requiredComponent);
            }
        }
        return missingComponents;
    }

    public static boolean containsComponent(PackageItemInfo[] registeredComponents, String requiredComponent) {
        if (registeredComponents == null) {
            return false;
        }
        for (PackageItemInfo registered : registeredComponents) {
            // PackageItemInfo.name holds the fully qualified class name, so required names must be
            // fully qualified to match.
            if (registered != null && requiredComponent.equals(registered.name)) {
                return true;
            }
        }
        return false;
    }

    public static String readSourceManifest() {
        // Parses the manifest inside the installed base APK at sourceDir.
        return AndroidManifestParserHelper.readManifest(AlContext.appContext().getApplicationInfo().sourceDir);
    }

    /**
     * Errors from the logger itself are swallowed so logging cannot turn a handled check failure
     * into a new exception.
     */
    public static void logThrowable(Throwable e, String f, Object... p) {
        try {
            AlLog.e(e, f, p);
        } catch (Throwable ignored) {
        }
    }

    public static void logError(String f, Object... p) {
        try {
            AlLog.e(f, p);
        } catch (Throwable ignored) {
        }
    }

    // hidden field, read through reflection; "" when it cannot be read
    public static String getPrimaryCpuAbi(ApplicationInfo appInfo) {
        try {
            // getField finds only public fields; a null value makes checkSoIntegrityFromApks fail,
            // while the "" from the catch makes it pass.
            Field f = ApplicationInfo.class.getField("primaryCpuAbi");
            return (String) f.get(appInfo);
        } catch (Throwable e) {
            logThrowable(e, "getPrimaryCpuAbi: %s", e.getMessage());
            return "";
        }
    }
}
