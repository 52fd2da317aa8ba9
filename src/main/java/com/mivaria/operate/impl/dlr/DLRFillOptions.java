/*
 * An immutable pair of resource name and target view for DLR.fill; the name is the key DLR tracks
 * each view by.
 */
package com.mivaria.operate.impl.dlr;

import android.widget.ImageView;

/**
 * Which resource to fill into which view.
 */
public class DLRFillOptions {
    public final String resName;
    public final ImageView target;

    public DLRFillOptions(String resName, ImageView target) {
        this.resName = resName;
        this.target = target;
    }

    public DLRFillOptions build() {
        return this;
    }
}
