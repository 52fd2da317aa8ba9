/*
 * Builds the whole confirm box in the constructor: a title and one positive button that dismisses
 * it.
 */
package com.mivaria.operate.recharge.aga;

import android.app.Activity;

import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ConfirmDialog;

import org.json.JSONObject;

/**
 * Tells the player the platform refused an order as an abnormal purchase, with its tips if given.
 */
public class PayAgaDialog extends ConfirmDialog {

    public PayAgaDialog(Activity activity, JSONObject orderJson) {
        super(activity, new Builder()
                .title(orderJson.optString("tips", Res.getString(Res.string("thee_ope_pay_aga_tips"))))
                .positiveButton(Res.getString(Res.string("thee_ope_pay_aga_ok")), (dialog, which) -> dialog.dismiss()));
    }
}
