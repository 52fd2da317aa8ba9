/*
 * Lists what the anti-addiction code reads from its host: the player's user provider, the device
 * model, a runtime flag, the channel and the platform config.
 */
package com.mivaria.operate.anti;

import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.provider.ConfigModel;

/**
 * What the anti-addiction model reads from the SDK: the player, the device, the channel and the
 * platform config.
 */
public interface AntiProvider {
    UserProvider getUserProvider();

    String getDeviceModel();

    boolean isSpecialRuntime();

    String getChannel();

    ConfigModel getConfig();
}
