/*
 * Carries the game id and orientation, both fixed at construction, and one public flag the game
 * may set. It also builds the SDK's working directory from the app's files dir.
 */
package com.mivaria.operate.api;

import com.mivaria.operate.support.AlContext;

/**
 * The options a game starts the SDK with.
 */
public class TheeOptions {
    private final String gameId;
    private final boolean portrait;
    /** When true, web pages go on past SSL errors without asking. */
    public boolean ignoreSslError;

    public TheeOptions(String gameId, boolean portrait) {
        this.gameId = gameId;
        this.portrait = portrait;
    }

    public String getGameId() {
        return gameId;
    }

    public boolean isPortrait() {
        // ProviderExt.compatNotch treats false as landscape.
        return portrait;
    }

    /**
     * The SDK's private working directory.
     */
    public String mainDir() {
        // Built again on each call from the files dir plus /thee_operate; DLLLoader.rootDir adds
        // /dll under it.
        return AlContext.appContext().getFilesDir() + "/thee_operate";
    }
}
