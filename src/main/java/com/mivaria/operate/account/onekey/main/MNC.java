/*
 * Reads the SIM operator string from the telephony service and shows a short toast of the string
 * resource, formatted with everything after its first three characters.
 */
package com.mivaria.operate.account.onekey.main;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.Res;

/**
 * Tells the player that one-key login runs on the mobile operator's service.
 */
public class MNC {

    /**
     * Shows the string, formatted with the SIM's mobile network code.
     */
    public static void showP3rdAndMNC(int stringResId) {
        TelephonyManager tm = (TelephonyManager) AlContext.appContext().getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperator();
        // Example: a SIM operator of "12345" gives "45"; a missing service, a null operator or one
        // of three characters or fewer gives an empty argument.
        String mnc = operator == null || operator.length() <= 3 ? "" : operator.substring(3);
        Toast.makeText(AlContext.appContext(), Res.getString(stringResId, mnc), Toast.LENGTH_SHORT).show();
    }
}
