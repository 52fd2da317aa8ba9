/*
 * Normalises operator SDK codes so callers can test for 0, like the other login steps.
 */
package com.mivaria.operate.account.onekey.cm;

/**
 * The operator SDK's result codes as the login reads them.
 */
class CmIdProvider {
    /** The operator SDK's success code. */
    public static final int SUCCESS = 103000;

    /**
     * SUCCESS becomes 0; other codes pass through, and one that is not a positive code becomes
     * the fallback.
     */
    public static int resolveCode(int code, int fallback) {
        // Example: 103000 gives 0, 200 stays 200, and 0 or -5 give the fallback.
        if (code == SUCCESS) {
            return 0;
        }
        return code > 0 ? code : fallback;
    }
}
