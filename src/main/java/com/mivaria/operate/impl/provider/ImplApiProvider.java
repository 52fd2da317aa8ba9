/*
 * Builds the impl's platform URLs: reports reuse the host's track endpoint, and the other two
 * append a path to a base taken from the host.
 */
package com.mivaria.operate.impl.provider;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.provider.ApiProvider;

/**
 * The platform apis the impl calls.
 */
public class ImplApiProvider {

    /**
     * The impl's reports go to the platform's track endpoint.
     */
    public static String reportApi() {
        return ApiProvider.trackApi();
    }

    /**
     * The platform's code for the logged-in player.
     */
    public static String codeApi() {
        // The path is appended with no separator, so the base must end where the path begins.
        return ApiProvider.BASE_URL + "platform-code";
    }

    /**
     * The player's game tool config.
     */
    public static String toolConfigApi() {
        return DLLImplApk.singleton().getProvider().apiStk() + "tool-config";
    }
}
