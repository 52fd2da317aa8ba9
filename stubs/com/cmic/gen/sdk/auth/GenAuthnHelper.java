package com.cmic.gen.sdk.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cmic.gen.sdk.HashHelper;
import com.cmic.gen.sdk.NetworkHelper;
import com.cmic.gen.sdk.OperatorHelper;
import com.cmic.gen.sdk.view.GenAuthThemeConfig;
import com.cmic.gen.sdk.view.GenLoginAuthActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the operator one-key login SDK's entry, a sign-in service on this device: preLogin
 * answers whether a SIM is ready and whose it is; loginAuth opens GenLoginAuthActivity, which
 * reports its page-in code and, on its button, hands back a token made from the app's id and key
 * and the SIM's operator.
 */
public class GenAuthnHelper {
    public static final String PAGE_IN_CODE = "200087";
    public static final int SUCCESS = 103000;
    /** The answer when no SIM is ready. */
    public static final int NO_SIM = 200010;

    public interface PageInListener {
        void onPageIn(String code);
    }

    public interface ResultListener {
        void onResult(int requestCode, JSONObject json);
    }

    private static GenAuthnHelper instance;
    private final Context context;
    private PageInListener pageInListener;
    private ResultListener authListener;
    private int authRequestCode;
    private String token;
    private Activity authActivity;

    private GenAuthnHelper(Context context) {
        this.context = context;
    }

    public static synchronized GenAuthnHelper getInstance(Context context) {
        if (instance == null) {
            instance = new GenAuthnHelper(context.getApplicationContext());
        }
        return instance;
    }

    public void setPageInListener(PageInListener listener) {
        pageInListener = listener;
    }

    /**
     * The body is empty in this stub and the config is dropped, unlike the operator SDK, which
     * applies the given theme to its auth page.
     */
    public void setAuthThemeConfig(GenAuthThemeConfig config) {
    }

    public void preLogin(String appId, String appKey, ResultListener listener) {
        boolean ready = NetworkHelper.getCellularStatus(context);
        OperatorHelper operators = OperatorHelper.getInstance();
        listener.onResult(0, answer(ready ? SUCCESS : NO_SIM, "operatorType", operators.getOperatorType(operators.getOperator(ready), ready)));
    }

    public void loginAuth(String appId, String appKey, ResultListener listener, int requestCode) {
        if (!NetworkHelper.getCellularStatus(context)) {
            listener.onResult(requestCode, answer(NO_SIM, "token", ""));
            return;
        }
        authListener = listener;
        authRequestCode = requestCode;
        String input = appId + "/" + appKey + "/" + OperatorHelper.getInstance().getOperator(true);
        // This stub makes the token locally as a digest of the app's id and key and the operator
        // name, and nothing is sent over the network. The operator SDK instead gets its token from
        // the operator's gateway over the cellular connection.
        token = HashHelper.digest(input.getBytes(StandardCharsets.UTF_8));
        context.startActivity(new Intent(context, GenLoginAuthActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void quitAuthActivity() {
        if (authActivity != null) {
            authActivity.finish();
            authActivity = null;
        }
    }

    /** Called by the auth page once it is up. */
    public void onAuthPageIn(Activity activity) {
        authActivity = activity;
        if (pageInListener != null) {
            pageInListener.onPageIn(PAGE_IN_CODE);
        }
    }

    /** Called by the auth page when the player confirms; answers the pending loginAuth once. */
    public void onAuthConfirmed() {
        ResultListener listener = authListener;
        authListener = null;
        if (listener != null) {
            listener.onResult(authRequestCode, answer(SUCCESS, "token", token));
        }
    }

    private static JSONObject answer(int code, String key, String value) {
        try {
            return new JSONObject().put("resultCode", code).put("resultDesc", code == SUCCESS ? "ok" : "no SIM").put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
