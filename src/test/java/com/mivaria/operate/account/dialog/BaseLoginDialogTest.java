/*
 * Robolectric tests for the login dialog. They check that the tabs follow the configured "enter"
 * list, that the default tab is selected, and that the protocol line fills in the operator
 * placeholders. They also cover how LoginDialogEntity parses and filters its entries and how
 * OperatorMap resolves an operator index. Each dialog test goes through open(), which sets the SIM
 * on the shadow TelephonyManager before the SDK starts. Set up this way, the SIM decides whether
 * the one-key tab exists and which operator the protocol names.
 */
package com.mivaria.operate.account.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivaria.operate.PlatformTest;
import com.mivaria.operate.account.onekey.cm.CmLoginImplTest;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.Res;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BaseLoginDialogTest extends PlatformTest {
    /**
     * Index 0 is the fallback operator whenever the resolved index is out of range. The CM url
     * carries surrounding spaces, and the protocol text the tests expect has none, so the code
     * under test trims it.
     */
    private static final JSONArray OPERATORS = new JSONArray()
            .put(new JSONObject(Map.of("name", "CM", "name_en", "cmcc", "url", " https://cm.example/t ")))
            .put(new JSONObject(Map.of("name", "CU", "name_en", "cucc", "url", "https://cu.example/t")));

    /**
     * The SIM state and operator must be set before startSdk, because the tests show they decide
     * the outcome. With a ready SIM and this operator the dialog shows the CU entry and the
     * one-key tab. With an absent SIM the one-key tab is dropped and the protocol falls back to
     * CM.
     */
    private Dialog open(int simState) throws Exception {
        ShadowTelephonyManager telephony = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
        telephony.setSimState(simState);
        telephony.setSimOperator("46001");
        // The "enter" list deliberately includes "qq". The tests expect only three tabs, so an
        // entry of that type never becomes a tab.
        platform.loginDialog.put("default_type", "phone")
                .put("accept_protocol", new JSONObject().put("text", "##operator## terms: ##operator_url##").put("operators", OPERATORS))
                .put("enter", new JSONArray().put(new JSONObject().put("type", "password")).put(CmLoginImplTest.oneKey())
                        .put(new JSONObject().put("type", "phone")).put(new JSONObject().put("type", "qq")));
        startSdk("dialog");
        TheeOperate.login(activity);
        // The dialog is shown asynchronously after login(), so the test polls until the latest
        // dialog is a BaseLoginDialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof BaseLoginDialog);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the tab tags in child order. With selected=true only selected tabs are kept, so an
     * expected one-element list also proves that exactly one tab is selected.
     */
    private static List<String> tabs(Dialog dialog, boolean selected) {
        ViewGroup tabs = dialog.findViewById(Res.id("thee_login_tabs"));
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (!selected || tabs.getChildAt(i).isSelected()) {
                keys.add((String) tabs.getChildAt(i).getTag());
            }
        }
        return keys;
    }

    @Test
    public void tabsFollowEnterListAndClicksAreReported() throws Exception {
        Dialog dialog = open(TelephonyManager.SIM_STATE_READY);
        TextView protocol = dialog.findViewById(Res.id("thee_login_protocol"));
        assertEquals(List.of("password", "onekey", "phone"), tabs(dialog, false));
        assertEquals(List.of("phone"), tabs(dialog, true));
        assertEquals("CU terms: https://cu.example/t", protocol.getText().toString());

        ViewGroup tabs = dialog.findViewById(Res.id("thee_login_tabs"));
        // Child 1 is the one-key tab, as the order asserted above shows.
        tabs.getChildAt(1).performClick();
        assertEquals(List.of("onekey"), tabs(dialog, true));
        assertEquals(View.VISIBLE, dialog.findViewById(Res.id("thee_login_onekey")).getVisibility());
        // The tracked click still reports the phone tab as both login_type and default_tab. Its
        // click_name is the tab label with "tab" appended.
        Map<String, String> click = awaitTrack("click");
        assertEquals("One-key logintab", click.get("click_name"));
        assertEquals("Phone login", click.get("login_type"));
        assertEquals("Phone login", click.get("default_tab"));
    }

    @Test
    public void withoutOneKeyTheTabIsLeftOut() throws Exception {
        // An absent SIM removes the one-key tab, while "phone" stays selected. No operator index
        // matches, so the protocol uses the first operator, CM.
        Dialog dialog = open(TelephonyManager.SIM_STATE_ABSENT);
        TextView protocol = dialog.findViewById(Res.id("thee_login_protocol"));
        assertEquals(List.of("password", "phone"), tabs(dialog, false));
        assertEquals(List.of("phone"), tabs(dialog, true));
        assertEquals("CM terms: https://cm.example/t", protocol.getText().toString());
    }

    @Test
    public void parseKeepsKnownEntriesAndCopyFilteredDropsOneKey() throws Exception {
        LoginDialogEntity entity = new LoginDialogEntity();
        // Parsing keeps default_type as given and drops the "qq" entry. A "onekey" entry becomes
        // OneKeyLoginEntity and "phone" becomes SMSLoginEntity. With no accept_protocol, text(0)
        // is the empty string.
        entity.parse(new JSONObject().put("default_type", "onekey").put("enter", new JSONArray()
                .put(new JSONObject().put("type", "onekey")).put(new JSONObject().put("type", "qq"))
                .put(new JSONObject().put("type", "phone")).put(new JSONObject().put("type", "password"))));
        assertEquals("onekey", entity.getDefaultType());
        assertEquals(3, entity.getEntries().size());
        assertTrue(entity.getEntries().get(0) instanceof OneKeyLoginEntity && entity.getEntries().get(1) instanceof SMSLoginEntity);
        assertEquals("", entity.getProtocol().text(0));

        // copyFiltered(false, ...) drops the one-key entry, keeps the rest in order and replaces
        // the default type. The copy shares the same protocol instance, so a change to it shows in
        // both. copyFiltered(true, ...) keeps every entry.
        LoginDialogEntity copy = entity.copyFiltered(false, "phone");
        assertEquals("phone", copy.getDefaultType());
        assertEquals(entity.getEntries().subList(1, 3), copy.getEntries());
        assertSame(entity.getProtocol(), copy.getProtocol());
        assertEquals(entity.getEntries(), entity.copyFiltered(true, "phone").getEntries());
    }

    @Test
    public void replaceOperatorFallsBackToFirstOperatorOrLeavesText() {
        // Index 1 gives CU. Index 2 and index -1 are out of range, so both fall back to operator
        // 0, CM. Text with no placeholder comes back unchanged, and with no operators at all the
        // placeholder is left as is.
        OperatorMap map = new OperatorMap(OPERATORS);
        assertEquals("CU https://cu.example/t", map.replaceOperator("##operator## ##operator_url##", 1));
        assertEquals("CM https://cm.example/t", map.replaceOperator("##operator## ##operator_url##", 2));
        assertEquals("CM", map.replaceOperator("##operator##", -1));
        assertEquals("no placeholder", map.replaceOperator("no placeholder", 1));
        assertEquals("##operator##", new OperatorMap(new JSONArray()).replaceOperator("##operator##", 0));
    }
}
