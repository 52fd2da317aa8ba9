/*
 * Reads the device from the game's launch Intent: cloud only when from_cloud is true, and the
 * device name from the device extra, falling back to the host's device model.
 */
package com.mivaria.operate.impl.provider;

import android.content.Intent;
import android.text.TextUtils;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlChecker;

/**
 * The device the game runs on. On a cloud device the vending app starts the game with the same
 * from_cloud and device extras that the impl sends it.
 */
public class ImplDeviceModel {
    /** The vending package preferred when several answer its route. */
    public String vendingPackage = AlChecker.VENDING_PACKAGE;
    private final boolean cloud;
    private final String device;

    ImplDeviceModel(Intent launch) {
        cloud = launch != null && launch.getBooleanExtra("from_cloud", false);
        String cloudDevice = launch == null ? null : launch.getStringExtra("device");
        // An empty extra counts as absent; e.g. a null launch Intent gives a non-cloud model with
        // the host's device model.
        device = TextUtils.isEmpty(cloudDevice) ? OperateProvider.getInstance().getDeviceModel() : cloudDevice;
    }

    public boolean isCloud() {
        return cloud;
    }

    public String device() {
        return device;
    }
}
