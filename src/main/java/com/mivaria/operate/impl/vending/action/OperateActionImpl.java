/*
 * Turns a server-issued action protocol into an effect on the device: a toast, a dialog, a web
 * page, an app launch, a cloud route call or an app download. ProtocolSupportModel parses the
 * response. dispatchProtocol stores it in the static protocolModel and hands its action type to
 * dispatchByType, which switches on the UI thread. App launches go through launchIntent, which
 * builds the Intent and picks the target package. When the target cannot take the Intent,
 * launchIntent falls back to an install flow or re-dispatches the protocol's fallback type. Static
 * fields carry state between these steps, so dispatchProtocol must run before launchIntent can
 * fall back.
 */
package com.mivaria.operate.impl.vending.action;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.provider.ImplDeviceModel;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.provider.ImplPlatformCodeProvider;
import com.mivaria.operate.impl.provider.ImplPlatformUserModel;
import com.mivaria.operate.impl.report.ImplEventId;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.impl.support.app.AbsDialog;
import com.mivaria.operate.impl.support.app.ConfirmDialog;
import com.mivaria.operate.impl.vending.download.PromptDialog;
import com.mivaria.operate.impl.vending.download.VendingAppDownload;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Misc;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsActivity;
import com.mivaria.operate.support.app.HtmlFragment;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.download.WebkitDownloader;
import com.mivaria.operate.support.network.Method;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;

import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static; the class keeps its state only in static fields shared by every caller.
 */
public class OperateActionImpl {
    public static final String LAUNCH_ACTION = "action.launch";
    public static final String EXTERNAL_ACTION_PATH = "sdk/external_action";

    /**
     * Set by the platform code fetch in the app and box branches just before launchIntent runs,
     * which copies it into extra.data.user_info as a_code.
     */
    public static String actionCode;

    /**
     * Response model for the action lookup; missing strings parse to empty strings, not null, so
     * an absent fallback_type later dispatches into the default download branch.
     */
    public static class ProtocolSupportModel implements ResponseModel {
        public String fallbackType;

        public JSONObject actionArgs;
        public JSONObject fallbackArgs;

        public String key;
        public String rawJson;
        public String actionType;
        public String from = "";

        /**
         * Keeps the whole payload, re-wrapped under a result key, in rawJson, then reads the
         * action and fallback fields; from is read only from action_args.extra.from and stays
         * empty when either object is missing.
         */
        @Override
        public void parse(JSONObject object) {
            JSONObject wrapper = new JSONObject();
            try {
                wrapper.put("result", object);
            } catch (Exception e) {
                e.printStackTrace();
            }
            rawJson = wrapper.toString();
            key = object.optString("key");
            actionType = object.optString("action_type");
            fallbackType = object.optString("fallback_type");
            actionArgs = object.optJSONObject("action_args");
            fallbackArgs = object.optJSONObject("fallback_args");
            if (actionArgs != null) {
                JSONObject extra = actionArgs.optJSONObject("extra");
                if (extra != null) from = extra.optString("from", "");
            }
        }

        /**
         * A response counts as successful only when the body's own code field is 200 and result is
         * present and not JSON null; the HTTP status argument is not consulted.
         */
        @Override
        public boolean isSuccess(int code, JSONObject body) {
            return body.optInt("code", 0) == 200 && !body.isNull("result");
        }
    }

    /**
     * Set true by launchIntent when it gives up on an intent and dispatches the fallback, and
     * reset on a successful launch; resolveAndDownload reads it so a fallback download still runs
     * even when a vending package is installed.
     */
    public static boolean intentUnsupported;
    /**
     * Last protocol handed to either dispatch method; launchIntent reads its fallbackType and
     * fallbackArgs, so it must be set before an app or box action can fall back.
     */
    public static ProtocolSupportModel protocolModel;

    /**
     * 将协议中的访问类型相关参数，分发到各类动作中，完成相应动作
     */
    public static void dispatchProtocol(final Activity activity, ProtocolSupportModel protocol) {
        // The model is stored before dispatch so the fallback logic in launchIntent sees this
        // protocol.
        protocolModel = protocol;
        dispatchByType(activity, new Intent(), protocolModel.actionType, protocolModel.actionArgs);
    }

    /**
     * 分发动作，如果Activity生命周期无效，则不进行执行
     */
    public static void dispatchProtocolIfValid(final Activity activity, ProtocolSupportModel protocol) {
        // Stored even when the activity is invalid and nothing is dispatched.
        protocolModel = protocol;
        if (AlChecker.isActivityValid(activity)) {
            dispatchByType(activity, new Intent(), protocolModel.actionType, protocolModel.actionArgs);
        }
    }

    /**
     * Runs the whole switch on the UI thread, so it may be called from background callbacks; the
     * same Intent instance is filled in by whichever branch needs it.
     */
    public static void dispatchByType(final Activity activity, final Intent i, final String actionType, final JSONObject actionArgs) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (actionType) {
                    case "popup": // 弹窗
                        showPopup(activity, actionArgs);
                        break;
                    case "toast": // Toast
                        DLLToast.show(actionArgs.optString("prompt"));
                        break;

                    case "outer_link": // 外部跳转
                        // The url goes through startActivityIntent, which refuses an empty uri and
                        // forwards VIEW intents as a cloud call on cloud devices.
                        i.setAction(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(actionArgs.optString("url")));
                        startActivityIntent(activity, i);
                        break;

                    // Both types launch an app, but only box also enforces the minimum vending
                    // version inside launchIntent.
                    case "app": // 跳转 vending 应用
                    case "box":
                        ImplEventId.EventAttribute.exitPopJump = DLLRes.getString(Res.string("thee_ope_impl_event_id_exit_pop_jump_to_vending"));
                        ImplEventId.EventAttribute.exitPopJumpLabel = DLLRes.getString(Res.string("thee_ope_impl_event_id_exit_pop_jump_to_vending"));

                        // The launch waits for the asynchronous code fetch so actionCode is
                        // current when launchIntent writes user_info.
                        ImplPlatformCodeProvider.fetchCode(result -> {
                            actionCode = result.data();
                            launchIntent(activity, i, actionArgs, actionType);
                        });
                        break;

                    case "inner_link": // 内部跳转
                        ImplEventId.EventAttribute.exitPopJump = DLLRes.getString(Res.string("thee_ope_impl_event_id_exit_pop_jump_inner"));
                        ImplEventId.EventAttribute.exitPopJumpLabel = DLLRes.getString(Res.string("thee_ope_impl_event_id_exit_pop_jump_inner"));
                        openInnerLink(activity, actionArgs);
                        break;

                    // Same event labels as inner_link, but the URL is opened by the provider's
                    // showUrl instead of the in-app fragment.
                    case "sdk": // 平台二跳
                        ImplEventId.EventAttribute.exitPopJump = DLLRes.getString(Res.string("thee_ope_impl_event_id_exit_pop_jump_inner"));
                        ImplEventId.EventAttribute.exitPopJumpLabel = DLLRes.getString(Res.string("thee_ope_impl_event_id_exit_pop_jump_inner"));
                        openUrl(activity, actionArgs);
                        break;

                    // Opens the platform page first, then after 100 ms rewrites url to wrapUrl in
                    // the same actionArgs object and opens that as an inner link; the shared args
                    // keep the rewritten url afterwards.
                    case "inner_link_sdk": // 先打开平台页面然后二跳到需要访问的网页
                        openUrl(activity, actionArgs);
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    actionArgs.put("url", actionArgs.optString("wrapUrl"));
                                    openInnerLink(activity, actionArgs);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }, 100);

                        break;

                    // Unknown types, including the empty string an absent type parses to, also
                    // download; args with at least one key go through URL resolution, while null
                    // or empty args start the default vending download.
                    case "download": // 下载，未知类型同样处理
                    default:
                        if (actionArgs != null && actionArgs.length() != 0) {
                            resolveAndDownload(activity, actionArgs);
                        } else {
                            new VendingAppDownload().start(activity, false);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Builds the launch Intent from action_args and either starts it or falls back. Package choice
     * when a vending package is found: com.other.app is used as given; a package containing the
     * vendor prefix is replaced by the found vending package unless usePackage is true; an empty
     * package also takes the vending package. With no vending package found, a non-empty package
     * is used as given and otherwise none is set.
     */
    public static void launchIntent(Activity activity, Intent i, JSONObject actionArgs, String actionType) {
        String action = actionArgs.optString("action", "");
        String packageName = actionArgs.optString("package", "");
        int flags = actionArgs.optInt("flags", 0);

        i.setAction(action);

        String preferredPackage = VendingAppChecker.resolveVendingPackage();
        if (!TextUtils.isEmpty(preferredPackage)) {
            if (!TextUtils.isEmpty(packageName)
                    && !(packageName.contains(VendingAppChecker.VENDOR_PACKAGE_PREFIX) && !actionArgs.optBoolean("usePackage"))
                    ) {
                i.setPackage(packageName); // 第三方应用启动使用
            } else {
                i.setPackage(preferredPackage); // vending action 方案
            }
        } else if (!TextUtils.isEmpty(packageName)) {
            i.setPackage(packageName); // 没有找到 vending 时使用
        }

        // A flags value of 0 leaves the Intent's flags untouched; any other value replaces them
        // wholesale rather than adding to them.
        if (flags != 0) i.setFlags(flags);
        String data = actionArgs.optString("uri_data", "");
        if (!TextUtils.isEmpty(data)) i.setData(Uri.parse(data));

        // extra.data is enriched in place before the keys are copied, so the back-info and
        // user_info objects travel inside the data extra; user_info is only added when a uid
        // exists, and nothing is added when data is absent.
        JSONObject extra = actionArgs.optJSONObject("extra"); // 额外内容
        String uid = ImplOpeProvider.getInstance().loginInfo().uid;
        if (extra != null) {
            try {
                JSONObject extraData = extra.optJSONObject("data");
                if (extraData != null) {
                    extraData.put("sdk_back_info", new JSONObject().put("pkg", App.packageName()));
                    extra.put("data", extraData);

                    if (!TextUtils.isEmpty(uid)) {
                        JSONObject userInfo = new JSONObject();
                        userInfo.put("uid", uid);
                        userInfo.put("a_code", actionCode);
                        extraData.put("user_info", userInfo);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Each top-level extra key becomes an Intent extra: Integer and Boolean values keep
            // their type, while everything else, including longs, doubles and nested objects, is
            // sent as its string form.
            Iterator<String> keys = extra.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                if (extra.opt(k) instanceof Integer) {
                    i.putExtra(k, extra.optInt(k));
                } else if (extra.opt(k) instanceof Boolean) {
                    i.putExtra(k, extra.optBoolean(k));
                } else {
                    i.putExtra(k, extra.optString(k));
                }
            }
        }

        // 保存用户信息至 intent（仅限 vending 系列应用）
        String targetPackage = i.getPackage();
        // Account fields are attached only when the package finally chosen above starts with the
        // vendor prefix, so a third-party target never receives auth_key.
        if (!TextUtils.isEmpty(targetPackage) && targetPackage.startsWith(VendingAppChecker.VENDOR_PACKAGE_PREFIX)) {
            ImplPlatformUserModel user = ImplOpeProvider.getInstance().userModel();
            i.putExtra("uid", uid);
            i.putExtra("user_nick", user.nickname());
            i.putExtra("show_phone", user.showPhone());
            i.putExtra("auth_key", user.authKey());
            i.putExtra("user_icon", user.icon());
        }

        // 保存设备信息至 intent
        ImplDeviceModel device = ImplOpeProvider.getInstance().deviceModel();
        // Only cloud devices get the cloud flag, the device id and a send time in milliseconds.
        if (device.isCloud()) {
            i.putExtra("from_cloud", device.isCloud());
            i.putExtra("device", device.device());
            i.putExtra("send_at", System.currentTimeMillis());
        }

        AlLog.v("[CLOUD] %s, %s", actionType, actionArgs);
        AlLog.e("operate:-- %s %s %s", AlChecker.isIntentSupported(i), !"box".equals(actionType), isVendingVersionSupported(actionArgs));
        // Falls back when the Intent resolves nowhere, or for box when the installed vending
        // version is too old; on cloud devices canHandleIntent is always true, so only the box
        // version check can trigger this there.
        if (!canHandleIntent(i)
                || ("box".equals(actionType) && !isVendingVersionSupported(actionArgs))) { // 无法跳转或版本不符合，走搜索安装/更新逻辑
            // An installed target package, always assumed on cloud, together with the launch
            // action runs the install or update flow, carrying intent_external_trace from extra;
            // anything else marks the intent unsupported and re-dispatches the stored protocol's
            // fallback.
            if (canHandlePackage(packageName) && LAUNCH_ACTION.equals(action)) {
                if (AlChecker.isNetworkValid()) {
                    String externalTrace = "";
                    if (extra != null) externalTrace = extra.optString("intent_external_trace", "");
                    new ImplVendingAppAction().withTrace(externalTrace).prepare().start(activity, false);
                } else {
                    DLLToast.show(Res.string("thee_ope_impl_event_popup_window_network_error"));
                }
            } else {
                AlLog.e("intent is not supported");
                intentUnsupported = true;
                // Needs protocolModel from an earlier dispatch call; a fresh Intent is used so
                // none of the launch settings leak into the fallback.
                dispatchByType(activity, new Intent(), protocolModel.fallbackType, protocolModel.fallbackArgs);
            }
        } else { // 二跳
            if (AlChecker.isNetworkValid()) {
                intentUnsupported = false;
                // The launch is started from the game activity, not the activity passed in, and
                // startIntentSafely drops it when that activity is not valid.
                Activity gameActivity = DLLImplApk.singleton().getProvider().gameActivity();
                startIntentSafely(gameActivity, i);
            } else {
                DLLToast.show(Res.string("thee_ope_impl_event_popup_window_network_error"));
            }
        }
    }

    /**
     * Cloud devices skip the local install check and always report true.
     */
    public static boolean canHandlePackage(String packageName) {
        if (ImplOpeProvider.getInstance().deviceModel().isCloud()) return true;
        return AlChecker.isAppInstalled(packageName);
    }

    /**
     * Same cloud short-circuit as canHandlePackage; otherwise the answer comes from
     * AlChecker.isIntentSupported.
     */
    public static boolean canHandleIntent(Intent i) {
        if (ImplOpeProvider.getInstance().deviceModel().isCloud()) return true;
        return AlChecker.isIntentSupported(i);
    }

    /**
     * Chooses what to do from the download state of the URL, using the configured vending download
     * URL when args has none. Already installed shows a toast; a running or finished download goes
     * to VendingAppDownload.handle; any other state asks first, with the prompt dialog for the
     * vending package, which is also the default when package is absent, and a plain confirm
     * dialog for any other package.
     */
    public static void downloadOrInstall(Activity activity, JSONObject args) {
        String url = args.optString("url");
        if (TextUtils.isEmpty(url)) {
            url = ImplOpeProvider.getInstance().appConfig().vendingApp.downloadUrl;
        }

        int status = WebkitDownloader.getProjection(url).status();
        switch (status) {
            case UrlProjection.INSTALLED:
                DLLToast.show(Res.string("thee_ope_impl_download_toast_install_already"));
                break;
            case DownloadManager.STATUS_RUNNING:
            case DownloadManager.STATUS_SUCCESSFUL:
                VendingAppDownload.handle(activity, WebkitDownloader.getProjection(url));
                break;
            default:
                String packageName = args.optString("package", VendingAppChecker.VENDING_PACKAGE);
                if (packageName.equals(VendingAppChecker.VENDING_PACKAGE)) {
                    showPromptDialog(activity, WebkitDownloader.getProjection(url), args); // 运营提示框
                } else {
                    showDownloadConfirm(activity, WebkitDownloader.getProjection(url), args); // 普通提示框
                }
                break;
        }
    }

    public static void resolveAndDownload(final Activity activity, final JSONObject args) {
        String downloadType = args.optString("type");

        // The refreshed query sees a just-installed or removed app; when the previous launch was
        // marked unsupported the download proceeds even if a vending package exists.
        if (VendingAppChecker.isVendingInstalled(true) && (!intentUnsupported)) {
            // 已安装
            DLLToast.show(Res.string("thee_ope_impl_download_toast_install_already"));
            return;
        }

        // direct 下载
        if (!TextUtils.isEmpty(downloadType) && "direct".equals(downloadType)) {
            // The direct type skips both the redirect lookup and the confirm dialogs and goes
            // straight to the download handler.
            VendingAppDownload.handle(activity, WebkitDownloader.getProjection(args.optString("url")));
            return;
        }

        final String url = args.optString("url");
        // URLs that already contain .apk need no redirect lookup.
        if (url.contains(".apk")) {
            downloadOrInstall(activity, args);
            return;
        }

        // Shown while the redirect lookup runs off the UI thread and dismissed in the finally
        // block whatever the outcome.
        final ProgressDialog dialog = new ProgressDialog(activity, Res.string("thee_ope_impl_loading"));
        dialog.show();

        // find redirect url
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A HEAD request with redirects disabled exposes the Location header, which
                    // replaces url only when it names an apk: a Location ending in app.apk is
                    // taken, while a redirect to an HTML page keeps the original url.
                    Request request = Request.head().api(url);
                    HttpURLConnection connection = Method.HEAD.openConnection(request);
                    connection.setInstanceFollowRedirects(false);
                    String location = connection.getHeaderField("Location");
                    String targetUrl = TextUtils.isEmpty(location) || !location.contains(".apk") ? url : location;
                    args.put("url", targetUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The finally block always returns to the UI thread, so the dialog closes and
                    // downloadOrInstall runs, with the original url if the lookup threw.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            downloadOrInstall(activity, args);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Starts the Intent only for a valid activity and otherwise just logs; any exception from the
     * start is caught and printed, so callers never see a failure.
     */
    public static void startIntentSafely(Activity activity, Intent intent) {
        try {
            if (AlChecker.isActivityValid(activity)) {
                // 只记录 extras 的键，避免把 auth_key 等敏感值写入日志
                AlLog.v("[CLOUD] Use Intent, %s, %s", intent.getAction(),
                        intent.getExtras() != null ? intent.getExtras().keySet() : null);
                startActivityIntent(activity, intent);
            } else if (activity != null) {
                AlLog.e("use Intent Failed, activity '%s' invalid", activity.getClass().getName());
            } else {
                AlLog.e("use Intent Failed, null activity");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A popup is the confirm dialog with no download attached, so its positive button only
     * dismisses.
     */
    public static void showPopup(Activity activity, JSONObject diagData) {
        showDownloadConfirm(activity, null, diagData);
    }

    /**
     * The prompt text is rendered as HTML; the positive button starts the projection's download
     * and shows a running toast only when a projection is given.
     */
    public static void showDownloadConfirm(final Activity activity, final UrlProjection projection, JSONObject diagData) {
        AbsDialog.Builder diagBuilder = new AbsDialog.Builder();
        diagBuilder.cancelable(true).title(diagData.optString("title"));
        diagBuilder.negative(diagData.optString("negative_text"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).positive(diagData.optString("positive_text"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (projection != null) {
                    projection.download();
                    DLLToast.show(Res.string("thee_ope_impl_download_toast_running"));
                }
            }
        });
        ConfirmDialog dialog = new ConfirmDialog(activity, diagBuilder, Html.fromHtml(diagData.optString("prompt")));
        dialog.show();
    }

    /**
     * Passes the url to the provider's showUrl; an absent url is sent as an empty string.
     */
    public static void openUrl(Activity activity, JSONObject args) {
        DLLImplApk.singleton().getProvider().showUrl(args.optString("url"));
    }

    /**
     * Loads the host activity and full-screen fragment classes by name, and asSubclass checks that
     * they extend the expected bases; any Throwable, such as a missing class, is logged rather
     * than thrown, and null args do nothing.
     */
    public static void openInnerLink(Activity activity, JSONObject args) {
        if (args != null) {
            try {
                Class activityCls = Class.forName("com.mivaria.operate.component.OperateActivity").asSubclass(AbsActivity.class);
                Class fragmentCls = Class.forName("com.mivaria.operate.component.HtmlJsFullScreenFragment").asSubclass(HtmlFragment.class);
                HtmlFragment.Creator().title(args.optString("title")).clazz(fragmentCls).navigation(1).
                        url(args.optString("url")).start(activity, activityCls);
            } catch (Throwable e) {
                AlLog.e(e, "open inner link failed: %s", e.getMessage());
            }
        }
    }

    /**
     * Unlike showDownloadConfirm, the prompt is passed as a plain string and the positive button
     * hands the projection to VendingAppDownload.handle instead of downloading directly.
     */
    public static void showPromptDialog(final Activity activity, final UrlProjection projection, final JSONObject args) {
        AbsDialog.Builder diagBuilder = new AbsDialog.Builder();
        diagBuilder.title(args.optString("title"));
        diagBuilder.negative(args.optString("negative_text"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).positive(args.optString("positive_text"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (projection != null) VendingAppDownload.handle(activity, projection);
            }
        });

        PromptDialog dialog = new PromptDialog(activity, diagBuilder, args.optString("prompt"));
        dialog.show();
    }

    /**
     * Single start path for Intents. A VIEW without a usable uri is refused with a toast; on cloud
     * devices a VIEW is not started locally but forwarded as a cloud route call carrying target,
     * package and uri; everything else starts through ActivityExt.
     */
    public static void startActivityIntent(Activity activity, Intent intent) {
        boolean isViewAction = Intent.ACTION_VIEW.equals(intent.getAction());
        Uri uri = intent.getData();
        boolean emptyUri = uri == null || TextUtils.isEmpty(uri.toString());
        if (isViewAction && emptyUri) {
            // VIEW 动作缺少 uri 时不启动
            DLLToast.show(Res.string("thee_ope_impl_vending_app_start_error_uri"));
            return;
        }
        if (ImplOpeProvider.getInstance().deviceModel().isCloud() && isViewAction) {
            // cloud use client call
            ChainedMap<String, String> params = new ChainedMap<String, String>()
                    .chain("target", intent.getAction());

            String targetPackage = intent.getPackage();
            if (!TextUtils.isEmpty(targetPackage)) {
                params.chain("package", targetPackage);

                if ("com.tencent.mm".equals(targetPackage)) {
                    String prompt = DLLRes.getString(Res.string("thee_ope_impl_cloud_wechat_not_installed"));
                    params.chain("prompt", prompt);
                }
            }

            Uri targetUri = intent.getData();
            if (targetUri != null) params.chain("uri", targetUri.toString());

            // Trace and from are passed empty, which leaves them unset, so their extras are left
            // out of the route intent.
            sendCloudCall("", "", params);
            return;
        }
        ActivityExt.start(activity, intent);
    }

    /**
     * Builds a route Intent for the external action path and starts it from the game activity only
     * if that activity is valid; start failures are logged, and the zero transition ids suppress
     * the switch animation.
     */
    public static void sendCloudCall(String externalTrace, String from, Map<String, String> params) {
        CloudCallParams callParams = new CloudCallParams(EXTERNAL_ACTION_PATH);
        callParams.withTrace(externalTrace).withFrom(from);
        callParams.withExtras(params);
        Intent intent = callParams.build();
        AlLog.v("[CLOUD] create client call intent, %s", Misc.toJSONObject(intent));
        Activity activity = DLLImplApk.singleton().getProvider().gameActivity();
        if (AlChecker.isActivityValid(activity)) {
            try {
                activity.startActivity(intent);
                activity.overridePendingTransition(0, 0);
            } catch (Exception e) {
                AlLog.e(e, "[CLOUD] start external action failed: %s", e.getMessage());
            }
        }
    }

    /**
     * 判断 vending 版本是否符合规范
     *
     * @return true 符合规范, false 否
     */
    public static boolean isVendingVersionSupported(JSONObject args) {
        String versionName = App.vendingAppVersionName();
        // 没有安装
        if (TextUtils.isEmpty(versionName)) {
            return false;
        }
        // A positive min_box_version takes priority: cloud devices pass, and local ones need an
        // installed version code at least that high. Otherwise the names are compared: installed
        // 2.3.1 against a minimum of 2.3 gives 1 and passes, and an empty minimum always passes.
        int code = args.optInt("min_box_version");
        if (code > 0) {
            if (ImplOpeProvider.getInstance().deviceModel().isCloud()) return true;
            return App.vendingAppVersionCode() >= code;
        }
        return compareVersion(versionName, args.optString("min_version_name")) >= 0;
    }

    /**
     * 比较版本号的大小,前者大则返回一个正数,后者大返回一个负数,相等则返回0
     */
    public static int compareVersion(String v1, String v2) {
        // Equal strings return 0 and an empty second version counts as older. Segments are
        // compared numerically from left to right, so 1.10 beats 1.9; extra segments in the longer
        // version only matter if one is above zero, so 1.2 equals 1.2.0 but is below 1.2.1.
        if (v1.equals(v2)) {
            return 0;
        }
        if (TextUtils.isEmpty(v2)) {
            return 1;
        }
        String[] version1Array = v1.split("\\.");
        String[] version2Array = v2.split("\\.");
        int len1 = version1Array.length;
        int len2 = version2Array.length;
        int lim = Math.min(len1, len2);
        int diff = 0;
        int i = 0;
        for (; i < lim; i++) {
            diff = versionPart(version1Array[i]) - versionPart(version2Array[i]);
            if (diff != 0) {
                break;
            }
        }
        if (diff != 0) {
            return diff > 0 ? 1 : -1;
        } else {
            for (int j = i; j < len1; j++) {
                if (versionPart(version1Array[j]) > 0) {
                    return 1;
                }
            }
            for (int j = i; j < len2; j++) {
                if (versionPart(version2Array[j]) > 0) {
                    return -1;
                }
            }
            return 0;
        }
    }

    /**
     * The number a version segment starts with, e.g. 3 for "3-beta", and 0 for a segment that
     * starts with none.
     */
    private static int versionPart(String segment) {
        String digits = segment.replaceFirst("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * Collects what the external route call needs and turns it into an Intent for the vending
     * package; router and params go into a JSON data extra, and trace and from are added only when
     * set.
     */
    public static class CloudCallParams {
        public final String router;
        public final JSONObject params;
        public String from;
        public String externalTrace;

        public static final String ROUTE_ACTION = "com.ssbq.vending.action.ROUTE";

        private CloudCallParams(String router) {
            this.router = router;
            this.params = new JSONObject();
        }

        /**
         * Empty or null values leave the field unchanged, so build omits that extra.
         */
        public final CloudCallParams withTrace(String trace) {
            if (!TextUtils.isEmpty(trace)) this.externalTrace = trace;
            return this;
        }

        public final CloudCallParams withFrom(String from) {
            if (!TextUtils.isEmpty(from)) this.from = from;
            return this;
        }

        /**
         * Null keys or values are skipped and JSON put errors are swallowed, so chaining never
         * fails.
         */
        public final CloudCallParams putParam(String key, Object value) {
            if (key != null && value != null) {
                try {
                    params.put(key, value);
                } catch (Exception ignore) {
                }
            }
            return this;
        }

        public final CloudCallParams withExtras(Map<String, String> extras) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                putParam(entry.getKey(), entry.getValue());
            }
            return this;
        }

        /**
         * The Intent always targets the fixed VENDING_PACKAGE, whatever resolveVendingPackage
         * would pick; params is left out of data when nothing was added, and device and a
         * millisecond send time are stamped at build time.
         */
        public Intent build() {
            Intent intent = new Intent(ROUTE_ACTION);
            intent.setPackage(VendingAppChecker.VENDING_PACKAGE);
            JSONObject data = new JSONObject();
            try {
                data.put("router", router);
                if (this.params.length() != 0) {
                    data.put("params", this.params);
                }
            } catch (Throwable ignore) {
            }
            intent.putExtra("data", data.toString());
            if (this.externalTrace != null) intent.putExtra("intent_external_trace", this.externalTrace);
            if (this.from != null) intent.putExtra("from", this.from);
            intent.putExtra("from_cloud", true);
            intent.putExtra("device", ImplOpeProvider.getInstance().deviceModel().device());
            intent.putExtra("send_at", System.currentTimeMillis());
            return intent;
        }
    }
}
