/*
 * Reads one entry's fields once with optString, so a missing key becomes an empty string rather
 * than an error. The same object serves both as the operator SDK's config and as the client
 * recorded in LoginContext.
 */
package com.mivaria.operate.account.dialog;

import com.mivaria.operate.account.onekey.api.Client;
import com.mivaria.operate.account.onekey.main.ClientConfig;

import org.json.JSONObject;

/**
 * An "onekey" entry of the login config: the operator SDK's app id and key, the platform URL and
 * service that exchange its token, and the client the login is for.
 */
public class OneKeyLoginEntity implements ClientConfig, Client {
    /**
     * Public and read directly by BaseLoginDialog to name the CmLoginImpl it builds.
     */
    public final String serviceName;
    private final String cmId;
    private final String cmKey;
    private final String cmApi;
    private final String clientId;
    private final String channel;

    /**
     * Nothing is checked here; BaseLoginDialog.open relies on initWithConfig's code to decide
     * whether the entry is usable.
     */
    public OneKeyLoginEntity(JSONObject json) {
        serviceName = json.optString("service_name");
        cmId = json.optString("cm_id");
        cmKey = json.optString("cm_key");
        cmApi = json.optString("cm_api");
        clientId = json.optString("client_id");
        channel = json.optString("channel");
    }

    @Override
    public String cmId() {
        return cmId;
    }

    @Override
    public String cmKey() {
        return cmKey;
    }

    @Override
    public String cmApi() {
        return cmApi;
    }

    @Override
    public String clientId() {
        return clientId;
    }

    @Override
    public String channel() {
        return channel;
    }
}
