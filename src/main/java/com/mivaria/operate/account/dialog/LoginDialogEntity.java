/*
 * Holds the login dialog configuration read from a server response. isSuccess accepts the response
 * only when its code field is 0 and its result field is not empty. parse then reads the quick
 * app-login, protocol and device-check sections and the default type, and builds the ordered
 * entries list from the enter array. copyFiltered makes a per-display copy that shares the section
 * objects with this one, can drop one-key entries, and sets its own default type. The getters
 * return the live fields, including the mutable entries list itself.
 */
package com.mivaria.operate.account.dialog;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginDialogEntity implements ResponseModel {
    public APPLoginEntity appLogin;
    public ProtocolEntity protocol;
    public CheckEntity deviceCheck;
    public String defaultType;
    /**
     * Holds OneKeyLoginEntity, SMSLoginEntity and PSWLoginEntity objects in the server's order,
     * which are the only types parse adds. The list is typed as Object, so callers must test each
     * entry with instanceof.
     */
    public final ArrayList<Object> entries = new ArrayList<>();

    public LoginDialogEntity() {
    }

    /**
     * Builds a new entity that shares appLogin, protocol and deviceCheck by reference and takes
     * type as its default type instead of the parsed one. When hasOnekey is false, every
     * OneKeyLoginEntity is skipped and the other entries keep their order: entries [onekey, phone,
     * password] with hasOnekey false give [phone, password].
     */
    public LoginDialogEntity copyFiltered(boolean hasOnekey, String type) {
        LoginDialogEntity dialogEntity = new LoginDialogEntity();
        dialogEntity.appLogin = appLogin;
        dialogEntity.protocol = protocol;
        dialogEntity.deviceCheck = deviceCheck;
        dialogEntity.defaultType = type;
        for (Object entry : entries) {
            if (hasOnekey || !(entry instanceof OneKeyLoginEntity)) {
                dialogEntity.entries.add(entry);
            }
        }
        return dialogEntity;
    }

    public CheckEntity getDeviceCheck() {
        return deviceCheck;
    }

    public ProtocolEntity getProtocol() {
        return protocol;
    }

    public String getDefaultType() {
        return defaultType;
    }

    public ArrayList<Object> getEntries() {
        return entries;
    }

    @Override
    public boolean isSuccess(int code, JSONObject object) {
        return new JSONLint().same(0, "code")
                .notEmpty("result").on(object);
    }

    @Override
    public void parse(JSONObject object) {
        // Any of these section objects may be absent, in which case optJSONObject yields null and
        // that null is handed to the entity constructor as is.
        JSONObject json = object.optJSONObject("enter_quick");
        appLogin = new APPLoginEntity(json);
        json = object.optJSONObject("accept_protocol");
        protocol = new ProtocolEntity(json);
        json = object.optJSONObject("device_check");
        deviceCheck = new CheckEntity(json);
        defaultType = object.optString("default_type");
        JSONArray results = object.optJSONArray("enter");
        // A missing enter array leaves entries as it was.
        if (results != null) {
            for (int index = 0; index < results.length(); index++) {
                json = results.optJSONObject(index);
                String type = json.optString("type");
                // Types other than onekey, phone and password are ignored. Entries are appended
                // without clearing the list first, so a second parse on the same instance adds its
                // entries after the first set.
                switch (type) {
                    case "onekey": {
                        OneKeyLoginEntity entity = new OneKeyLoginEntity(json);
                        entries.add(entity);
                        break;
                    }
                    case "phone": {
                        SMSLoginEntity entity = new SMSLoginEntity(json);
                        entries.add(entity);
                        break;
                    }
                    case "password": {
                        PSWLoginEntity entity = new PSWLoginEntity(json);
                        entries.add(entity);
                        break;
                    }
                }
            }
        }
    }

    public APPLoginEntity getAppLogin() {
        return appLogin;
    }
}
