/*
 * Exposes the cutout size that UserCenterNewHandler stores, reading the static field on each call
 * so the latest value is returned.
 */
package com.mivaria.operate.component.notch;

import com.mivaria.operate.extension.index.UserCenterNewHandler;

/**
 * The screen's cutout thickness in px, 0 when none is known.
 */
public class NotchScreenCompat {

    /**
     * The one read from the window insets by UserCenterNewHandler.fetchNotchSize.
     */
    public static int getNotchHeight() {
        return UserCenterNewHandler.notchSize;
    }
}
