package com.mivaria.operate.impl.clicker;

/**
 * The outcome of the last scheme save.
 */
public class SaveSchemeProvider {
    public static boolean saveSucceeded;
}
