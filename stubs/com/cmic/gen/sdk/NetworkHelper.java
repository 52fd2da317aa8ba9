package com.cmic.gen.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Stand-in for the operator SDK's network checks, read from the device's telephony and
 * connectivity services.
 */
public class NetworkHelper {

    /**
     * Whether a SIM is ready; its operator is noted for OperatorHelper.
     */
    public static boolean getCellularStatus(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        boolean ready = tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
        OperatorHelper.getInstance().simOperator = ready ? String.valueOf(tm.getSimOperator()) : "";
        return ready;
    }

    /**
     * 0 no network, 1 mobile data, 2 Wi-Fi only, 3 Wi-Fi with mobile data on.
     */
    @SuppressWarnings("deprecation")
    public static int getNetworkType(Context context, boolean cellularStatus, RequestInfo requestInfo) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        } else if (info.getType() != ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return cellularStatus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && tm.isDataEnabled() ? 3 : 2;
    }
}
