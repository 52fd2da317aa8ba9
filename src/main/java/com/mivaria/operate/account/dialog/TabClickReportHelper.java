/*
 * Writes the login dialog's tab labels into the shared static fields of EventId.EventAttribute,
 * using localized string resources. The tab keys are onekey, phone and password, and each maps to
 * one resource label. reportTabClick sends a click report. setTabLabel and setTabSubLabel choose a
 * label for defaultTab or loginType. When the requested key is absent, they fall back to the first
 * of onekey, phone and password that is present. Every method is static and overwrites global
 * fields, so the most recent call decides the value that later reports see.
 */
package com.mivaria.operate.account.dialog;

import android.text.TextUtils;

import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.Res;

import java.util.ArrayList;

class TabClickReportHelper {

    /**
     * Sets clickName to the tab's label followed by the word tab, then reports. loginType is
     * assigned only after reportClick returns. An unknown key returns without reporting or
     * changing anything. A null tabKey throws, because a switch on a String dereferences it.
     */
    public static void reportTabClick(String tabKey) {
        switch (tabKey) {
            case "onekey":
                EventId.EventAttribute.clickName = Res.getString(Res.string("thee_ope_event_id_login_dialog_one_key_login")) + "tab";
                EventReport.reportClick();
                // 点击的tab item对应的名称
                EventId.EventAttribute.loginType = Res.getString(Res.string("thee_ope_event_id_login_dialog_one_key_login"));
                break;
            case "phone":
                EventId.EventAttribute.clickName = Res.getString(Res.string("thee_ope_event_id_login_dialog_phone_login")) + "tab";
                EventReport.reportClick();
                // 点击的tab item对应的名称
                EventId.EventAttribute.loginType = Res.getString(Res.string("thee_ope_event_id_login_dialog_phone_login"));
                break;
            case "password":
                EventId.EventAttribute.clickName = Res.getString(Res.string("thee_ope_event_id_login_dialog_psw")) + "tab";
                EventReport.reportClick();
                // 点击的tab item对应的名称
                EventId.EventAttribute.loginType = Res.getString(Res.string("thee_ope_event_id_login_dialog_psw"));
                break;
            default:
                return;
        }
    }

    /**
     * Marks the app-login tab as the default, regardless of which tab keys exist.
     */
    public static void setAppLoginLabel() {
        // 登录tab显示对应的名称
        EventId.EventAttribute.defaultTab = Res.getString(Res.string("thee_ope_event_id_login_dialog_app_login"));
    }

    /**
     * If tabKey is empty or not in tabKeys, defaultTab becomes the label of the first of onekey,
     * phone and password found in tabKeys. For example, tabKey password with tabKeys [phone,
     * onekey] gives the one-key label. If none of the three is present, defaultTab keeps its
     * previous value. tabKeys must not be null.
     */
    public static void setTabLabel(String tabKey, ArrayList<String> tabKeys) {
        if (TextUtils.isEmpty(tabKey) || !tabKeys.contains(tabKey)) {
            if (tabKeys.contains("onekey")) {
                // 登录tab显示对应的名称
                EventId.EventAttribute.defaultTab = Res.getString(Res.string("thee_ope_event_id_login_dialog_one_key_login"));
            } else if (tabKeys.contains("phone")) {
                EventId.EventAttribute.defaultTab = Res.getString(Res.string("thee_ope_event_id_login_dialog_phone_login"));
            } else if (tabKeys.contains("password")) {
                EventId.EventAttribute.defaultTab = Res.getString(Res.string("thee_ope_event_id_login_dialog_psw"));
            }
        } else {
            // tabKey is known to be in tabKeys here, but a key other than the three types still
            // leaves defaultTab unchanged.
            switch (tabKey) {
                case "onekey":
                    // 登录tab显示对应的名称
                    EventId.EventAttribute.defaultTab = Res.getString(Res.string("thee_ope_event_id_login_dialog_one_key_login"));
                    break;
                case "phone":
                    EventId.EventAttribute.defaultTab = Res.getString(Res.string("thee_ope_event_id_login_dialog_phone_login"));
                    break;
                case "password":
                    EventId.EventAttribute.defaultTab = Res.getString(Res.string("thee_ope_event_id_login_dialog_psw"));
                    break;
            }
        }
    }

    /**
     * A non-empty subTabKey decides loginType on its own, even when it is not in alTabKeys.
     * Otherwise alTabKey is resolved against alTabKeys with the same fallback order as
     * setTabLabel, but the result goes into loginType instead of defaultTab.
     */
    public static void setTabSubLabel(String alTabKey, ArrayList<String> alTabKeys, String subTabKey) {
        if (!TextUtils.isEmpty(subTabKey)) {
            switch (subTabKey) {
                case "onekey":
                    // 点击的tab item对应的名称
                    EventId.EventAttribute.loginType = Res.getString(Res.string("thee_ope_event_id_login_dialog_one_key_login"));
                    break;
                case "phone":
                    // 点击的tab item对应的名称
                    EventId.EventAttribute.loginType = Res.getString(Res.string("thee_ope_event_id_login_dialog_phone_login"));
                    break;
                case "password":
                    // 点击的tab item对应的名称
                    EventId.EventAttribute.loginType = Res.getString(Res.string("thee_ope_event_id_login_dialog_psw"));
                    break;
            }
        } else if (TextUtils.isEmpty(alTabKey) || !alTabKeys.contains(alTabKey)) {
            if (alTabKeys.contains("onekey")) {
                // 点击的tab item对应的名称
                EventId.EventAttribute.loginType = Res.getString(Res.string("thee_ope_event_id_login_dialog_one_key_login"));
            } else if (alTabKeys.contains("phone")) {
                EventId.EventAttribute.loginType = Res.getString(Res.string("thee_ope_event_id_login_dialog_phone_login"));
            } else if (alTabKeys.contains("password")) {
                EventId.EventAttribute.loginType = Res.getString(Res.string("thee_ope_event_id_login_dialog_psw"));
            }
        } else {
            switch (alTabKey) {
                case "onekey":
                    // 点击的tab item对应的名称
                    EventId.EventAttribute.loginType = Res.getString(Res.string("thee_ope_event_id_login_dialog_one_key_login"));
                    break;
                case "phone":
                    EventId.EventAttribute.loginType = Res.getString(Res.string("thee_ope_event_id_login_dialog_phone_login"));
                    break;
                case "password":
                    EventId.EventAttribute.loginType = Res.getString(Res.string("thee_ope_event_id_login_dialog_psw"));
                    break;
            }
        }
    }

    public TabClickReportHelper() {
    }
}
