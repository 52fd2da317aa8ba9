package com.cmic.gen.sdk;

import java.security.SecureRandom;

/**
 * Stand-in for the operator SDK's report fields, written into the call's RequestInfo, and its
 * per-request key.
 */
public class ReportHelper {

    public static void setInterfaceType(RequestInfo requestInfo, String type) {
        requestInfo.put("interfacetype", type);
    }

    /**
     * A fresh random AES-128 key.
     */
    public static byte[] generateKey() {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        return key;
    }

    public static void setResultCode(RequestInfo requestInfo, String code) {
        requestInfo.put("resultcode", code);
    }

    public static void setCostTime(RequestInfo requestInfo, String ms) {
        requestInfo.put("costtime", ms);
    }
}
