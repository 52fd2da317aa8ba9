/*
 * Implements one-key login through GenAuthnHelper. initWithConfig validates the cm id, key and API
 * URL in ClientConfig, then creates the helper and initializes the pre-login and result providers;
 * it must run before any login, because the login path uses authHelper. loginWithUi waits for a
 * successful pre-login check, stores the API URL and calls startAuth. startAuth hooks the auth
 * activity to apply the UI model's theme, starts loginAuth, and on success sends the token plus
 * signed client fields to LoginResultProvider. Failures go through LoginContext.notifyFailure, and
 * the listener used inside startAuth is the one held by LoginContext.
 */
package com.mivaria.operate.account.onekey.cm;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmic.gen.sdk.auth.GenAuthnHelper;
import com.cmic.gen.sdk.view.GenAuthThemeConfig;
import com.mivaria.operate.account.onekey.api.Client;
import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.OnLoginFinishedListener;
import com.mivaria.operate.account.onekey.api.OnResultListener;
import com.mivaria.operate.account.onekey.api.PreLoginStatus;
import com.mivaria.operate.account.onekey.cm.attr.CmUiAssemble;
import com.mivaria.operate.account.onekey.main.Api;
import com.mivaria.operate.account.onekey.main.ClientConfig;
import com.mivaria.operate.account.onekey.main.LoginContext;
import com.mivaria.operate.account.onekey.main.LoginImpl;
import com.mivaria.operate.account.onekey.main.LoginResultProvider;
import com.mivaria.operate.account.onekey.main.MNC;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.ActivityLifecycle;

import java.util.HashMap;
import java.util.Map;

public class CmLoginImpl implements LoginImpl {

    /**
     * The page-in listener compares the activity code against this value. Any other code is
     * reported as a failure.
     */
    public static final String SUCCESS_CODE = "200087";
    public static final int AUTH_REQUEST_CODE = 110;

    public final CmPreLoginStatusProvider preLoginProvider;
    public final LoginResultProvider resultProvider;
    public final String appId;
    public final String serviceName;

    /**
     * Assigned only by initWithConfig, after the config checks pass.
     */
    public GenAuthnHelper authHelper;
    /**
     * Copied from config in loginWithUi so that the asynchronous auth callback sends its request
     * to this URL.
     */
    public String apiUrl;
    /**
     * Holds the last successful SDK result. fillAuthParams reads its accessToken, so it must be
     * set before that call.
     */
    public CmLoginResult loginResult;

    public CmLoginImpl(final String appId, final String serviceName) {
        this.appId = appId;
        this.serviceName = serviceName;

        this.preLoginProvider = new CmPreLoginStatusProvider();
        this.resultProvider = new LoginResultProvider("cmcc", "5.9.20", serviceName);
    }

    public static GenAuthnHelper createAuthHelper() {
        return GenAuthnHelper.getInstance(AlContext.appContext());
    }

    @Override
    public String getLoginId() {
        return appId;
    }

    @Override
    public void initWithConfig(final ClientConfig config, final OnResultListener listener) {
        final String id = config.cmId();
        final String key = config.cmKey();
        // An id or key that is empty or the string 0, or an empty API URL, counts as missing
        // config. The listener then receives code 180 with the formatted missing-config message,
        // and nothing is initialized.
        if (TextUtils.isEmpty(id) || "0".equals(id)
                || TextUtils.isEmpty(key) || "0".equals(key)
                || TextUtils.isEmpty(config.cmApi())) {
            listener.onResult(180L, Res.getString(Res.string("thee_login_error_config_miss"), new Object[]{"CM"}));
            return;
        }

        AlLog.v("****** 0 CmUnion version: %s", "quick_login_android_5.9.20");
        authHelper = createAuthHelper();
        preLoginProvider.init(serviceName, config, listener);
        resultProvider.init(id);
    }

    @Override
    public void checkPreLogin(final OnResultListener listener) {
        preLoginProvider.check(result -> listener.onResult(result.code(), result.message()));
    }

    @Override
    public PreLoginStatus getPreLoginStatus() {
        return preLoginProvider.status();
    }

    @Override
    public boolean isPreLoginSupported() {
        return true;
    }

    @Override
    public void loginWithUi(final Activity activity, final ClientConfig config, final LoginUiModel model, final OnLoginFinishedListener listener) {
        // Auth starts only when the provider's check reports success. Otherwise the check's code
        // and message go to the listener passed here.
        preLoginProvider.check(result -> {
            if (result.success()) {
                apiUrl = config.cmApi();
                startAuth(activity, config.cmId(), config.cmKey(), model);
            } else {
                LoginContext.notifyFailure(listener, result.code(), result.message());
            }
        });
    }

    public final void startAuth(final Activity activity, final String id, final String key, final LoginUiModel model) {
        // do login
        final OnLoginFinishedListener listener = LoginContext.get().loginFinishedListener();
        // Installed before loginAuth so the page-in outcome is observed. A code other than
        // SUCCESS_CODE is converted to an int and reported as a failure.
        authHelper.setPageInListener(activityCode -> {
            // 标识授权页激活 (授权页唤起成功)
            AlLog.d("====== 3.3 CmUnion activity start result: %s(%s)", activityCode, SUCCESS_CODE);

            // 授权页是否激活成功错误码
            if (!activityCode.equals(SUCCESS_CODE)) {
                LoginContext.notifyFailure(listener, Integer.parseInt(activityCode), "onLoginPageInComplete callback error");
            }
        });
        AlLog.d("====== 3.2 CmUnion use 3rd service...");
        MNC.showP3rdAndMNC(Res.string("thee_login_3rd_cm"));
        // The lifecycle hook is registered before loginAuth launches the auth activity, so it is
        // in place when that activity is created.
        registerUiAssembler(activity, model);
        // A default theme is set first. The hook replaces it with the assembled theme once the
        // auth activity appears.
        authHelper.setAuthThemeConfig(new GenAuthThemeConfig.Builder().build());
        // On success, the result is stored and the auth request is sent; on failure, the SDK's
        // code and message are reported. In both cases the callback then closes the auth activity
        // and calls invalidate on the pre-login provider.
        authHelper.loginAuth(id, key, (code, json) -> {
            final CmLoginResult result = CmLoginResult.parse(json);
            AlLog.d("====== 3.3 CmUnion callback: %s", result.isSuccess());
            AlLog.v("****** 3.3 CmUnion callback: %s, %s", code, json);
            if (result.isSuccess()) {
                loginResult = result;
                final Map<String, String> params = model.params();
                // The model's params are copied into a new HashMap, so adding the auth fields
                // leaves the model's own map unchanged.
                final Map<String, String> authParams = fillAuthParams(new HashMap<String, String>(params));
                resultProvider.request(apiUrl, authParams, listener);
            } else {
                LoginContext.notifyFailure(listener, result.code, result.message);
            }
            authHelper.quitAuthActivity();
            preLoginProvider.invalidate();
        }, AUTH_REQUEST_CODE);
    }

    /**
     * Adds the access token, client id, channel, package name, the App.certMd5 value and the
     * service name to params. It then adds a sign computed by Api.sign over those six values in
     * that argument order. loginResult must already be set.
     */
    public final Map<String, String> fillAuthParams(Map<String, String> params) {
        params.put("accessToken", loginResult.accessToken);
        Client client = LoginContext.get().client();
        String clientId = client.clientId();
        params.put("clientId", clientId);
        String channel = client.channel();
        params.put("channel", channel);
        String packageName = App.packageName();
        params.put("packageName", packageName);
        String appSign = App.certMd5();
        params.put("appSign", appSign);

        params.put("service", serviceName);
        params.put("sign", Api.sign(loginResult.accessToken, appSign, channel, clientId, packageName, serviceName));
        return params;
    }

    /**
     * Registers an application-wide lifecycle callback that recognizes the auth activity by its
     * class name and rebuilds its theme from model through CmUiAssemble. onActivityPreCreated is
     * delivered only on Android 10 and later, so onActivityCreated also covers older releases; on
     * newer ones the theme is applied twice during creation, and again on each resume.
     */
    public final void registerUiAssembler(final Activity activity, final LoginUiModel model) {
        activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycle() {
            private boolean isAuthActivity(final Activity activity) {
                return activity.getClass().getName().equals("com.cmic.gen.sdk.view.GenLoginAuthActivity");
            }

            private void applyAuthTheme(final Activity activity) {
                if (isAuthActivity(activity)) {
                    final CmUiAssemble assemble = new CmUiAssemble();
                    assemble.load(model);
                    GenAuthThemeConfig.Builder builder = assemble.assemble(activity, model);
                    authHelper.setAuthThemeConfig(builder.build());
                }
            }

            @Override
            public void onActivityPreCreated(final Activity activity, final Bundle savedInstanceState) {
                AlLog.v("---- onActivityPreCreated  ----");
                applyAuthTheme(activity);
            }

            @Override
            public void onActivityResumed(final Activity activity) {
                if (isAuthActivity(activity)) {
                    applyAuthTheme(activity);
                }
            }

            @Override
            public void onActivityCreated(final Activity activity, final Bundle savedInstanceState) {
                AlLog.v("++++ onActivityCreated  ++++");
                applyAuthTheme(activity);
            }

            // Unregisters when any activity of the application is destroyed, not only the auth
            // activity, so the hook ends at the first such destroy.
            @Override
            public void onActivityDestroyed(final Activity activity) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
        });
    }
}
