/*
 * Builds a login request's sign by joining the values in the order given and hashing with
 * Sign.md5, so callers must pass them sorted by key. Example: sign("a", "b") hashes "a&b".
 */
package com.mivaria.operate.account.onekey.main;

import android.text.TextUtils;

import com.mivaria.operate.support.security.Sign;

/**
 * The platform's login API contract.
 */
public class Api {

    /**
     * The sign of a login request: md5 of its values joined with "&", in the order of their keys.
     */
    public static String sign(String... values) {
        return Sign.md5(TextUtils.join("&", values));
    }
}
