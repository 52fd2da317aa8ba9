/*
 * Requests the code with the common params and hands the listener either the a_code string from
 * the reply's JSON or the failed result, which carries no data.
 */
package com.mivaria.operate.impl.provider;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.toolbox.JSONModel;

/**
 * The platform's code for the logged-in player, which the vending app is handed as a_code.
 */
public class ImplPlatformCodeProvider {

    public static void fetchCode(AlListener<String> listener) {
        // A successful reply without a_code still succeeds, with an empty code from optString.
        Request.get().api(ImplApiProvider.codeApi()).params(ImplOpeProvider.getInstance().getCommonParams()).execute(JSONModel.class,
                result -> listener.onFinished(result.success() ? new AlResult<>(result, result.data().json().optString("a_code")) : new AlResult<>(result)));
    }
}
