package com.mivaria.operate.api;

import com.mivaria.operate.support.AlContext;

/**
 * The options a game starts the SDK with.
 */
public class TheeOptions {
    /** When true, web pages go on past SSL errors without asking. */
    public boolean ignoreSslError;

    /**
     * The SDK's private working directory.
     */
    public String mainDir() {
        return AlContext.appContext().getFilesDir() + "/thee_operate";
    }
}
