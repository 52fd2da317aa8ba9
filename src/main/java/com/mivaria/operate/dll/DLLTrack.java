/*
 * Builds one timed report about a step of loading the dynamic library and sends it to the track
 * API. A static factory such as checkVersion or loadApk calls newTrack, which records the action,
 * an identifier and the start time. Callers may add fields with put, putAll or putDescriptor. Then
 * report or send attaches the result, merges everything into the provider's common parameters and
 * commits a GET request. Values written through put are held as strings.
 */
package com.mivaria.operate.dll;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.network.Request;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 动态库数据上报处理类
 *
 * <table border="0" cellpadding="5">
 * <caption>track params</caption>
 * <tr>
 * <td><code>event</code></td>
 * <td>String</td>
 * <td>{@link #ACTION_CHECK_VERSION}, {@link #ACTION_DOWNLOAD_APK}, {@link #ACTION_LOAD_APK},
 * {@link #ACTION_CREATE_OBJECT} 或 {@link #ACTION_INVOKE_API}</td>
 * </tr>
 * <tr>
 * <td><code>track_id</code></td>
 * <td>String</td>
 * <td>创建上报时传入的标识</td>
 * </tr>
 * <tr>
 * <td><code>event_type</code></td>
 * <td>String</td>
 * <td>{@link #EVENT_TYPE}</td>
 * </tr>
 * <tr>
 * <td><code>start_at</code></td>
 * <td>Long</td>
 * <td>开始时的时间戳, <code>System.currentTimeMillis()</code></td>
 * </tr>
 * <tr>
 * <td><code>end_at</code></td>
 * <td>Long</td>
 * <td>上报时的时间戳, <code>System.currentTimeMillis()</code></td>
 * </tr>
 * <tr>
 * <td><code>result</code></td>
 * <td>String</td>
 * <td>包含 code, success, message 的 JSON</td>
 * </tr>
 * </table>
 */
class DLLTrack {

    /**
     * 统计上报事件类型
     */
    public static final String EVENT_TYPE = "dll";

    public static final String ACTION_CHECK_VERSION = "action_check_version";
    public static final String ACTION_DOWNLOAD_APK = "action_download_apk";
    public static final String ACTION_LOAD_APK = "action_load_apk";
    public static final String ACTION_CREATE_OBJECT = "action_create_object";
    public static final String ACTION_INVOKE_API = "action_invoke_api";

    /**
     * Collected track fields, keyed by parameter name. send copies each one into the request, so a
     * key set here replaces a common parameter of the same name, event_type included.
     */
    public final JSONObject params = new JSONObject();

    public DLLTrack() {}

    public static DLLTrack checkVersion(String url) {
        return newTrack(ACTION_CHECK_VERSION, url);
    }

    public static DLLTrack createObject(String abbrName) {
        return newTrack(ACTION_CREATE_OBJECT, abbrName);
    }

    public static DLLTrack downloadApk(String url) {
        return newTrack(ACTION_DOWNLOAD_APK, url);
    }

    public static DLLTrack invokeApi(String biz) {
        return newTrack(ACTION_INVOKE_API, biz);
    }

    public static DLLTrack loadApk(String path) {
        return newTrack(ACTION_LOAD_APK, path);
    }

    /**
     * start_at goes through put, so it is stored as a decimal string of epoch milliseconds rather
     * than as a number.
     */
    public static DLLTrack newTrack(String action, String trackId) {
        return new DLLTrack()
                .put("event", action)
                .put("track_id", trackId)
                .put("start_at", System.currentTimeMillis());
    }

    /**
     * 上报结果的 result 字段
     */
    public DLLTrack putResult(AlResult<?> result) {
        try {
            // code and success are turned into strings, so all three result fields have the same
            // type. On a JSONException the track is returned unchanged, so chained calls still go
            // on.
            ChainedMap resultMap = new ChainedMap<>()
                    .chain("code", String.valueOf(result.code()))
                    .chain("success", String.valueOf(result.success()))
                    .chain("message", result.message());

            params.putOpt("result", resultMap.jsonfy());

            return this;
        } catch (JSONException e) {
            return this;
        }
    }

    /**
     * 上报时附带的 descriptor 字段
     */
    public DLLTrack putDescriptor(ProviderExt.DescriptorExt descriptor) {
        // Stored through put, so the descriptor value is kept as its String.valueOf text.
        return put("descriptor", descriptor.value());
    }

    /**
     * The result is attached and sent at once; the end time is taken inside send, so it marks the
     * moment of reporting.
     */
    public void report(AlResult<?> result) {
        putResult(result).send();
    }

    public final void send() {
        // The map from getCommonParams() is written into directly, and the track fields are added on
        // top of it.
        final Map commonParams = OperateProvider.getInstance().getCommonParams();

        commonParams.put("event_type", EVENT_TYPE);

        final Iterator<String> it = params.keys();

        while (it.hasNext()) {
            final String key = it.next();
            // optString reads each stored value back as text; values stored by put are already
            // strings and pass through as they are.
            commonParams.put(key, params.optString(key));
        }
        // Written after the copy loop, so any end_at placed in params is overwritten with the send
        // time.
        commonParams.put("end_at", String.valueOf(System.currentTimeMillis()));

        Request.get()
                .api(ApiProvider.trackApi())
                .params(commonParams)
                .commit();
    }

    public DLLTrack put(String k, Object v) {
        try {
            // String.valueOf turns a null value into the text "null", so putOpt gets a non-null
            // value and does not skip the key for that reason.
            params.putOpt(k, String.valueOf(v));
            return this;
        } catch (JSONException e) {
            return this;
        }
    }

    public DLLTrack putAll(ChainedMap<String, String> paramMap) {
        try {
            for (Map.Entry<String, String> entry : paramMap.entrySet()) {
                // Unlike put, values go in as given: putOpt drops an entry whose value is null,
                // and a JSONException stops the loop, leaving the entries written so far.
                params.putOpt(entry.getKey(), entry.getValue());
            }
            return this;
        } catch (JSONException e) {
            return this;
        }
    }

}
