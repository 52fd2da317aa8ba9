/*
 * Fetches the login config, decides whether the one-key tab survives, and shows a dialog whose
 * tabs follow the config's entries. open runs the request; on the one-key path it initialises the
 * operator impl and then runs its pre-login, and any failure there reshows the config without
 * one-key and with no impl. Every shown dialog sits in the static SHOWING list until dismissed, so
 * dismissAll can close those owned by one activity. The one-key button records this dialog as
 * listener in LoginContext and hands the login to the impl. onLoginFinished closes the dialog on
 * success or writes the failure into the tip view.
 */
package com.mivaria.operate.account.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.OnLoginFinishedListener;
import com.mivaria.operate.account.onekey.cm.CmLoginImpl;
import com.mivaria.operate.account.onekey.main.LoginContext;
import com.mivaria.operate.account.onekey.main.LoginImpl;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.network.Request;

import java.util.ArrayList;
import java.util.List;

/**
 * The login dialog: a tab per entry of the platform's login config, the terms to accept, and on
 * the one-key tab a login through the operator's SDK.
 */
public class BaseLoginDialog extends AbsDialog implements OnLoginFinishedListener {
    /** The tab keys, in the order a default tab falls back through. */
    private static final String[] KEYS = {"onekey", "phone", "password"};
    /**
     * Label resource names, parallel to KEYS by index; onShowContent picks both with the same
     * index.
     */
    private static final String[] LABELS = {"thee_ope_event_id_login_dialog_one_key_login",
            "thee_ope_event_id_login_dialog_phone_login", "thee_ope_event_id_login_dialog_psw"};
    /**
     * Static, so it holds every instance shown and not yet dismissed, whatever activity owns it.
     */
    private static final List<BaseLoginDialog> SHOWING = new ArrayList<>();

    private final LoginDialogEntity entity;
    private final LoginImpl loginImpl;
    private final ArrayList<String> tabKeys = new ArrayList<>();
    /**
     * Set in onShowContent from the entity's entries; the one-key click passes it to both
     * LoginContext and the impl.
     */
    private OneKeyLoginEntity oneKey;

    public BaseLoginDialog(Activity activity, LoginDialogEntity entity, LoginImpl loginImpl) {
        super(activity, new Builder().layout(Res.layout("thee_login_dialog")));
        setOwnerActivity(activity);
        this.entity = entity;
        this.loginImpl = loginImpl;
    }

    /**
     * Fetches the login config and shows the dialog over the activity. The one-key tab stays only
     * when the operator SDK's config is complete and its pre-login passes.
     */
    public static void open(Activity activity) {
        // The config is requested with the provider's common params; on failure the error is only
        // logged and no dialog appears.
        Request.get().api(ApiProvider.loginDialogApi()).params(OperateProvider.getInstance().getCommonParams())
                .execute(LoginDialogEntity.class, result -> {
                    if (!result.success()) {
                        AlLog.e("[LOGIN] dialog config: %s", result);
                        return;
                    }
                    LoginDialogEntity entity = result.data();
                    // Only the first one-key entry counts; without one the dialog opens with a
                    // null impl and no operator SDK work is done.
                    OneKeyLoginEntity oneKey = oneKeyOf(entity);
                    if (oneKey == null) {
                        show(activity, entity, null);
                        return;
                    }
                    // A new impl is built on every open call from the options' game id and the
                    // entry's service name; init must answer 0 before checkPreLogin is tried, and
                    // only a pre-login code of 0 keeps the impl.
                    CmLoginImpl impl = new CmLoginImpl(TheeOperate.getOptions().getGameId(), oneKey.serviceName);
                    impl.initWithConfig(oneKey, (code, message) -> {
                        if (code != 0) {
                            withoutOneKey(activity, entity, code, message);
                            return;
                        }
                        impl.checkPreLogin((preCode, preMessage) -> {
                            if (preCode == 0) {
                                show(activity, entity, impl);
                            } else {
                                withoutOneKey(activity, entity, preCode, preMessage);
                            }
                        });
                    });
                });
    }

    private static OneKeyLoginEntity oneKeyOf(LoginDialogEntity entity) {
        for (Object entry : entity.getEntries()) {
            if (entry instanceof OneKeyLoginEntity) {
                return (OneKeyLoginEntity) entry;
            }
        }
        return null;
    }

    /**
     * Logs the failing code, then shows a copy made by copyFiltered with false and the original
     * default type, with no impl.
     */
    private static void withoutOneKey(Activity activity, LoginDialogEntity entity, long code, String message) {
        AlLog.v("[LOGIN] one-key left out: %s %s", code, message);
        show(activity, entity.copyFiltered(false, entity.getDefaultType()), null);
    }

    private static void show(Activity activity, LoginDialogEntity entity, LoginImpl loginImpl) {
        // The callback can arrive after the activity is gone, so the dialog is only created while
        // AlChecker still reports it valid.
        if (AlChecker.isActivityValid(activity)) {
            new BaseLoginDialog(activity, entity, loginImpl).show();
        }
    }

    /**
     * Closes the login dialogs shown over the activity.
     */
    public static void dismissAll(Activity activity) {
        // Iterates over a copy because dismiss removes the dialog from SHOWING, which would
        // otherwise change the list mid-loop.
        for (BaseLoginDialog dialog : new ArrayList<>(SHOWING)) {
            if (dialog.getOwnerActivity() == activity) {
                dialog.dismiss();
            }
        }
    }

    @Override
    public void show() {
        super.show();
        // Added after super.show, so a dialog is tracked only once showing has returned.
        SHOWING.add(this);
    }

    @Override
    public void dismiss() {
        // Dropping it here keeps SHOWING limited to dialogs still open.
        SHOWING.remove(this);
        super.dismiss();
    }

    @Override
    public void onShowContent() {
        ViewGroup tabs = findViewById(Res.id("thee_login_tabs"));
        for (Object entry : entity.getEntries()) {
            // Maps the entry's type to a KEYS/LABELS index: one-key 0, SMS 1, any other type 2, so
            // every other entry becomes a password tab.
            int index = entry instanceof OneKeyLoginEntity ? 0 : entry instanceof SMSLoginEntity ? 1 : 2;
            tabKeys.add(KEYS[index]);
            TextView tab = (TextView) LayoutInflater.from(getContext()).inflate(Res.layout("thee_login_tab"), tabs, false);
            tab.setTag(KEYS[index]);
            tab.setText(Res.string(LABELS[index]));
            // The click captures index, reports the tab key, then highlights that tab and toggles
            // the one-key button.
            tab.setOnClickListener(v -> {
                TabClickReportHelper.reportTabClick(KEYS[index]);
                select(KEYS[index]);
            });
            tabs.addView(tab);
        }
        oneKey = oneKeyOf(entity);
        String selected = entity.getDefaultType();
        // Each pass replaces selected with key only while selected is not a present tab, so the
        // first of onekey, phone, password present wins. Example: default "phone" with tabs
        // [password] ends as password; default "phone" with tabs [onekey, phone] stays phone.
        for (String key : KEYS) {
            selected = !tabKeys.contains(selected) && tabKeys.contains(key) ? key : selected;
        }
        // Reporting labels are seeded with the config's default type, not the tab actually
        // selected above.
        TabClickReportHelper.setTabLabel(entity.getDefaultType(), tabKeys);
        TabClickReportHelper.setTabSubLabel(entity.getDefaultType(), tabKeys, null);

        // Without an impl the terms get operator -1; otherwise the pre-login's operator fills the
        // text's placeholders.
        String protocol = entity.getProtocol().text(loginImpl == null ? -1 : loginImpl.getPreLoginStatus().operator);
        ((TextView) findViewById(Res.id("thee_login_protocol"))).setText(protocol);
        findViewById(Res.id("thee_login_onekey")).setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                // Registered before the login starts, so the later result path finds the client
                // and this dialog as listener.
                LoginContext.get().set(oneKey, BaseLoginDialog.this);
                loginImpl.loginWithUi(getOwnerActivity(), oneKey,
                        new LoginUiModel(OperateProvider.getInstance().getCommonParams()), BaseLoginDialog.this);
            }
        });
        // Selection runs last, after every tab view has been added, since select walks the tabs
        // container's children.
        select(selected);
    }

    private void select(String key) {
        ViewGroup tabs = findViewById(Res.id("thee_login_tabs"));
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Only the child whose tag equals the key is selected; all others are cleared.
            tabs.getChildAt(i).setSelected(key.equals(tabs.getChildAt(i).getTag()));
        }
        // The one-key button is shown only while the onekey tab is selected.
        findViewById(Res.id("thee_login_onekey")).setVisibility(key.equals(KEYS[0]) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoginFinished(AlResult<LoginEntity> result) {
        // On failure the dialog stays open and the tip shows the message and code formatted into
        // the failure string.
        if (result.success()) {
            dismiss();
        } else {
            TextView tip = findViewById(Res.id("thee_login_tip"));
            tip.setText(Res.getString(Res.string("thee_login_failed"), result.message(), result.code()));
        }
    }
}
