package com.mivaria.operate.impl.clicker.click;

import com.mivaria.operate.impl.GameTool;

/**
 * The floating control of click schemes.
 */
public class FloatingControlClick {

    /**
     * Whether the tap points can be edited: while a scheme is active.
     */
    public static boolean j() {
        return GameTool.getInstance().clicker().schemeHolder().getScheme() != null;
    }
}
