/*
 * Builds and sends DLR report events. The static helpers start a DLRTrack carrying an event name,
 * the shared track id and the element name. put stores each value as a string in params. send
 * merges params over the common request parameters, adds event_type and end_at, and issues the
 * report request. The track id is computed on first use and kept in the static field, so all later
 * events share it. trackDownloadRes returns the unsent instance so the caller can add the outcome
 * through reportResult, which attaches a nested result and sends.
 */
package com.mivaria.operate.impl.dlr;

import com.mivaria.operate.impl.provider.ImplApiProvider;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.security.Sign;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link DLR} 模块的上报助手：维护 track_id、组装事件 map 并发送。
 */
class DLRTrack {

    public static final String EVENT_TYPE = "dlr";

    public static final String ACTION_DETECT_VERSION = "action_detect_version";
    public static final String ACTION_DOWNLOAD_RES = "action_download_res";
    public static final String ACTION_APPLY_RES = "action_apply_res";

    public static final String SOURCE_BUILTIN = "builtin";
    public static final String SOURCE_EXTERNAL = "external";

    public static String trackId;

    public DLRTrack() {}

    public static String getTrackId() {
        if (null == trackId) {
            // The id is initialised lazily; the millisecond timestamp makes ids from separate runs
            // differ even for the same identity.
            trackId = Sign.md5(new StringBuilder()
                    .append(ImplOpeProvider.getInstance().config().identity())
                    .append(System.currentTimeMillis())
                    .toString());
        }
        return trackId;
    }

    /**
     * 检测资源版本：资源需要下载时，在下载前立即发送一条。
     */
    public static void trackDetectVersion(String elementName) {
        new DLRTrack()
                .put("event", ACTION_DETECT_VERSION)
                .put("track_id", getTrackId())
                .put("element_name", elementName)
                .send();
    }

    /**
     * 下载资源：只组装事件（含 start_at），由调用方补充结果后发送。
     */
    public static DLRTrack trackDownloadRes(String elementName) {
        // start_at is captured here and end_at only when send runs, so the two values bracket the
        // work done in between.
        return new DLRTrack()
                .put("event", ACTION_DOWNLOAD_RES)
                .put("track_id", getTrackId())
                .put("element_name", elementName)
                .put("start_at", System.currentTimeMillis());
    }

    /**
     * 应用资源：立即发送一条。
     */
    public static void trackApplyRes(String elementName, String elementType) {
        new DLRTrack()
                .put("event", ACTION_APPLY_RES)
                .put("track_id", getTrackId())
                .put("element_name", elementName)
                .put("element_type", elementType)
                .send();
    }

    public final JSONObject params = new JSONObject();

    public DLRTrack put(String key, Object value) {
        try {
            // String.valueOf turns null into the text "null", so putOpt always receives a non-null
            // value and the key is stored; numbers such as start_at also become strings.
            params.putOpt(key, String.valueOf(value));
        } catch (JSONException ignore) {
        }
        return this;
    }

    public DLRTrack putResult(AlResult<?> alResult) {
        try {
            ChainedMap m = new ChainedMap<>()
                    .chain("code", String.valueOf(alResult.code()))
                    .chain("success", String.valueOf(alResult.success()))
                    .chain("message", alResult.message());
            // The result goes in as one nested value under the "result" key; send later reads it
            // back with optString, so the report carries its string form.
            params.putOpt("result", m.jsonfy());
        } catch (JSONException ignore) {
        }
        return this;
    }

    public void reportResult(AlResult<?> alResult) {
        putResult(alResult).send();
    }

    public final void send() {
        Map<String, String> map = ImplOpeProvider.getInstance().getCommonParams();
        // Params are copied after event_type, so an event param with the same key would replace
        // it, while end_at is written last and always wins.
        map.put("event_type", EVENT_TYPE);
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, params.optString(key));
        }
        map.put("end_at", String.valueOf(System.currentTimeMillis()));
        Request.get().api(ImplApiProvider.reportApi()).params(map).commit();
    }
}
