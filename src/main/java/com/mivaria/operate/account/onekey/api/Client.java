/*
 * Implemented by OneKeyLoginEntity, which returns the config's client_id and channel.
 */
package com.mivaria.operate.account.onekey.api;

/**
 * The client a login is for, as the platform knows it.
 */
public interface Client {
    String clientId();

    String channel();
}
