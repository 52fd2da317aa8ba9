package com.cmic.gen.sdk;

import com.mivaria.operate.support.security.Sign;

/**
 * Stand-in for the operator SDK's digest: lowercase hex MD5, "" for nothing.
 */
public class HashHelper {

    public static String digest(byte[] bytes) {
        return bytes == null ? "" : Sign.md5(bytes);
    }
}
