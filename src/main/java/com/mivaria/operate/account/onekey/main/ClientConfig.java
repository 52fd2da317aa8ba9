/*
 * Implemented by OneKeyLoginEntity; CmPreLoginStatusProvider reads cmId and cmKey for the
 * pre-login.
 */
package com.mivaria.operate.account.onekey.main;

/**
 * One operator's one-key login config: the operator SDK's app id and key, and the platform URL
 * that exchanges its token.
 */
public interface ClientConfig {
    String cmId();

    String cmKey();

    String cmApi();
}
