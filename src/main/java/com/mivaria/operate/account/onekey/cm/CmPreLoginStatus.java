/*
 * Holds the result of a pre-login fetch parsed from SDK JSON and decides whether that result can
 * still be used. fromJson fills the fields and turns a relative expiry into an absolute wall-clock
 * time. isAvailable requires a result code of 0 and an expiry that has not yet passed.
 */
package com.mivaria.operate.account.onekey.cm;

import org.json.JSONObject;

class CmPreLoginStatus {

    /**
     * Two minutes, or 120000 ms, used when a successful result has no scripExpiresIn.
     */
    public static final int DEFAULT_EXPIRE_MS = 2 * 60 * 1000;

    /**
     * Starts non-zero, so a status that is never filled is never available.
     */
    public int resultCode = 80104;
    public String resultDesc;

    public String operatorType;

    /**
     * An absolute System.currentTimeMillis time. It stays 0 when unset, which makes isAvailable
     * false.
     */
    public long expiredAt;

    /**
     * 取号的次数
     */
    public String phoneTimes;

    public String traceId;

    public CmPreLoginStatus() {
    }

    public boolean isAvailable() {
        return resultCode == 0
                && System.currentTimeMillis() < expiredAt;
    }

    @Override
    public String toString() {
        return "CmPreLoginStatus{" +
                "resultCode=" + resultCode +
                ", resultDesc='" + resultDesc + '\'' +
                ", operatorType='" + operatorType + '\'' +
                ", traceId='" + traceId + '\'' +
                ", phoneTimes='" + phoneTimes + '\'' +
                ", expiredAt=" + expiredAt +
                '}';
    }

    public static CmPreLoginStatus fromJson(final JSONObject json) {
        final CmPreLoginStatus status = new CmPreLoginStatus();
        try {
            status.resultCode = CmIdProvider.resolveCode(json.optInt("resultCode", 80104), 80104);
            status.resultDesc = String.format("desc:%s;result:%s;resultString:%s",
                    json.optString("desc", ""), json.optString("result", ""), json.optString("resultString", ""));
            status.operatorType = json.optString("operatorType", "");
            // The value is added as milliseconds: 60000 read at time T gives T+60000. A zero or
            // missing value falls back to two minutes only when the code is 0; otherwise expiredAt
            // stays 0.
            final long expiresIn = json.optLong("scripExpiresIn");
            if (expiresIn != 0) {
                status.expiredAt = System.currentTimeMillis() + expiresIn;
            } else if (status.resultCode == 0) {
                status.expiredAt = System.currentTimeMillis() + DEFAULT_EXPIRE_MS;
            }
            status.phoneTimes = json.optString("phoneTimes", "");
            status.traceId = json.optString("traceId", "");
        } catch (final Throwable ignore) {
        }
        // Any exception, including a null json, is swallowed. The fields not yet assigned keep
        // their defaults, and the status is still returned.
        return status;
    }
}
