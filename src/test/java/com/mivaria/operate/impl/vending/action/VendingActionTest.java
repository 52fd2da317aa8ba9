/*
 * Tests the operation actions parsed from JSON: toast, popup, outer and inner links, SDK pages,
 * launching and updating the vending app, and APK downloads. It also tests the pure helpers that
 * pick a package and compare version strings. Each action test starts the SDK with a vending
 * download URL, logs in player u1, builds a ProtocolSupportModel from a lenient JSON string and
 * executes it against the test activity. Results are read back from Robolectric's shadows: started
 * intents, the latest dialog or toast, and the DownloadManager's queued requests. installVending
 * registers a fake vending package that answers ROUTE_ACTION, so the launch and version checks
 * find it.
 */
package com.mivaria.operate.impl.vending.action;

import static com.mivaria.operate.impl.vending.action.OperateActionImpl.compareVersion;
import static com.mivaria.operate.impl.vending.action.VendingAppChecker.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.widget.TextView;

import com.mivaria.operate.PlatformTest;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.action.OperateActionImpl;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.impl.support.app.ConfirmDialog;
import com.mivaria.operate.impl.vending.download.PromptDialog;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.HtmlDialog;
import com.mivaria.operate.support.security.Sign;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

public class VendingActionTest extends PlatformTest {
    /**
     * Download base; every expected download URI is built from it, including the vending APK that
     * start configures.
     */
    private static final String APKS = "https://sdk.api-host.example/dlr/";

    public static void installVending(Activity activity, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = VENDING_PACKAGE;
        info.versionCode = versionCode;
        info.versionName = "1.2.4." + versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.installPackage(info);
        ComponentName route = new ComponentName(info.packageName, info.packageName + ".Route");
        pm.addActivityIfNotPresent(route);
        IntentFilter filter = new IntentFilter(ROUTE_ACTION);
        // Implicit activity intents resolve only to filters with the default category, so without
        // it the route activity would not be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(route, filter);
    }

    private void start() throws Exception {
        platform.config.put("vending_app", new JSONObject().put("download_url", APKS + "vending.apk"));
        startSdk("vending");
        // Logging in u1 with token t1 supplies the uid and auth_key that the app launch passes on.
        OperateProvider.getInstance().getUserProvider().setLoginEntity(new LoginEntity("u1", "t1"));
    }

    private void run(String action) throws Exception {
        OperateActionImpl.ProtocolSupportModel model = new OperateActionImpl.ProtocolSupportModel();
        // org.json accepts the single quotes and unquoted keys used in the test strings.
        model.parse(new JSONObject(action));
        OperateActionImpl.execute(activity, model);
    }

    private String lastDownload() {
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        int count = shadowOf(dm).getRequestCount();
        // Returns the URI of the most recent DownloadManager request, or null if nothing was
        // queued.
        return count == 0 ? null : shadowOf(shadowOf(dm).getRequest(count - 1)).getUri().toString();
    }

    @Test
    public void toastPopupLinksAndSdkPage() throws Exception {
        start();
        run("{action_type:'toast',action_args:{prompt:'hi'}}");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        run("{action_type:'popup',action_args:{title:'T',prompt:'<b>P</b>',positive_text:'OK'}}");
        ConfirmDialog popup = (ConfirmDialog) ShadowDialog.getLatestDialog();
        // The HTML prompt is rendered, so only the text "P" remains, without the bold tags.
        assertEquals("P", ((TextView) popup.findViewById(Res.id("thee_ope_impl_confirm_message"))).getText().toString());
        run("{action_type:'outer_link',action_args:{url:'https://example.org/o'}}");
        Intent outer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outer.getAction());
        assertEquals("https://example.org/o", outer.getDataString());
        run("{action_type:'inner_link',action_args:{url:'https://example.org/i',title:'In'}}");
        Intent inner = shadowOf(activity).getNextStartedActivity();
        // Building the OperateActivity from the captured intent checks that the intent carries the
        // title and the URL the page loads.
        OperateActivity page = Robolectric.buildActivity(OperateActivity.class, inner).setup().get();
        assertEquals("In", page.getTitle());
        WebView web = page.findViewById(Res.id("thee_native_webview"));
        assertEquals("https://example.org/i", shadowOf(web).getLastLoadedUrl());
        run("{action_type:'sdk',action_args:{url:'https://example.org/s'}}");
        assertTrue(ShadowDialog.getLatestDialog() instanceof HtmlDialog);
    }

    @Test
    public void appLaunchesVendingWithThePlayerOrFallsBack() throws Exception {
        start();
        installVending(activity, 10);
        run("{action_type:'app',action_args:{action:'" + ROUTE_ACTION + "',extra:{data:{}}}}");
        // The launch happens asynchronously, so the test waits for a started activity before
        // reading it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(VENDING_PACKAGE, launch.getPackage());
        assertEquals("u1", launch.getStringExtra("uid"));
        assertEquals("t1", launch.getStringExtra("auth_key"));
        JSONObject data = new JSONObject(launch.getStringExtra("data"));
        // The expected a_code is the MD5 of "g1" followed by the uid "u1".
        assertEquals(Sign.md5("g1u1"), data.getJSONObject("user_info").getString("a_code"));

        // The named package is not installed, so the fallback action runs and shows its toast.
        run("{action_type:'app',action_args:{action:'x.OPEN',package:'com.other.app'},fallback_type:'toast',fallback_args:{prompt:'fallback'}}");
        await(() -> "fallback".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void downloadDirectApkRedirectAndInstalled() throws Exception {
        start();
        // The direct type queues the download at once, with no prompt.
        run("{action_type:'download',action_args:{type:'direct',url:'" + APKS + "d.apk'}}");
        assertEquals(APKS + "d.apk", lastDownload());
        // Without a type, a PromptDialog is shown first, and only its positive button queues the
        // download.
        run("{action_type:'download',action_args:{url:'" + APKS + "a.apk',prompt:'Get it',positive_text:'OK'}}");
        PromptDialog prompt = (PromptDialog) ShadowDialog.getLatestDialog();
        prompt.findViewById(Res.id("thee_ope_impl_confirm_positive")).performClick();
        assertEquals(APKS + "a.apk", lastDownload());
        // The redirect link is resolved before the prompt appears; the to parameter's %2E decodes
        // to a dot, so r.apk is downloaded.
        run("{action_type:'download',action_args:{url:'https://sdk.api-host.example/redirect?to=" + APKS + "r%2Eapk',positive_text:'OK'}}");
        // Waits for a new prompt, not the one already shown above.
        await(() -> ShadowDialog.getLatestDialog() instanceof PromptDialog && ShadowDialog.getLatestDialog() != prompt);
        ShadowDialog.getLatestDialog().findViewById(Res.id("thee_ope_impl_confirm_positive")).performClick();
        assertEquals(APKS + "r.apk", lastDownload());

        installVending(activity, 10);
        com.mivaria.operate.impl.vending.action.OperateActionImpl.intentUnsupported = false; // left by a fallback
        run("{action_type:'download',action_args:{url:'" + APKS + "x.apk'}}");
        // With the vending package installed, this download shows the already-installed toast.
        assertEquals(activity.getString(Res.string("thee_ope_impl_download_toast_install_already")), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void boxBelowMinVersionUpdatesVendingWithTheTrace() throws Exception {
        start();
        installVending(activity, 10);
        // The installed version 10 is below min_box_version 20, so the vending app is downloaded
        // instead of launched.
        run("{action_type:'box',action_args:{action:'action.launch',package:'com.ssbq.vending',min_box_version:20,extra:{intent_external_trace:'tr'}}}");
        await(() -> lastDownload() != null);
        // The extra's intent_external_trace is appended to the configured vending URL as a query
        // parameter.
        assertEquals(APKS + "vending.apk?intent_external_trace=tr", lastDownload());
    }

    @Test
    public void checkerPicksPackageAndComparesVersions() {
        String v = VENDING_PACKAGE;
        // An empty list yields the empty string; a single candidate is chosen even when it is not
        // the preferred one.
        assertEquals("", pickPackage(Collections.emptyList(), v));
        assertEquals("com.ssbq.b", pickPackage(Arrays.asList("com.ssbq.b"), v));
        assertEquals("com.ssbq.b", pickPackage(Arrays.asList("com.ssbq.b"), "com.ssbq.b"));
        // When the preferred package is absent but the vending package is listed, the vending
        // package wins.
        assertEquals(v, pickPackage(Arrays.asList("com.ssbq.a", v), "com.ssbq.c"));
        // With no preferred package and no vending package in the list, com.ssbq.a is expected out
        // of [b, a].
        assertEquals("com.ssbq.a", pickPackage(Arrays.asList("com.ssbq.b", "com.ssbq.a"), ""));
        assertTrue(isVersionSupported("1.2.4.1"));
        assertTrue(!isVersionSupported("1.2.4.0") && !isVersionSupported("1.2.5"));
        // Segments compare as numbers, so 10 beats 9; missing trailing segments count as zero; and
        // a "-beta" suffix still lets 1.3 beat 1.2.9.
        assertEquals(1, compareVersion("1.10", "1.9"));
        assertEquals(0, compareVersion("1.0.0", "1"));
        assertEquals(-1, compareVersion("1.0", "1.0.1"));
        assertEquals(1, compareVersion("1.3-beta", "1.2.9"));
    }
}
