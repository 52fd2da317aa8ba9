package com.mivaria.operate.impl;

/**
 * The game tools of the impl.
 */
public class GameTool {
    private static final GameTool INSTANCE = new GameTool();

    public static GameTool getInstance() {
        return INSTANCE;
    }
}
