/*
 * Static helpers that send the active clicker scheme and the global clicker settings to the tool
 * API and pass the outcome back to the caller. saveScheme merges the common request params with
 * schemeParams(), which reads the scheme holder's active scheme, and posts them. deleteScheme,
 * saveGlobalConfig and reportExecution post smaller field sets. Results reach the caller through
 * invokeCallback as a method name plus one string argument. Type 2 spots travel compressed:
 * compactSpots packs them, deflateBase64 compresses them, and inflateBase64 reverses this for
 * Scheme.parseSpotsAsync.
 */
package com.mivaria.operate.impl.clicker;

import android.text.TextUtils;
import android.util.Base64;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLJson;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.toolbox.JSONModel;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchemeManage {

    /**
     * Chunk size for the deflate and inflate loops and the initial stream capacity; longer output
     * is drained in several passes.
     */
    public static final int BUFFER_SIZE = 1024;

    /**
     * Compresses the string's bytes (platform default charset) at the best zlib level and drains
     * the output 1024 bytes at a time until it is finished. It then Base64-encodes with DEFAULT
     * flags, which insert line breaks.
     */
    public static String deflateBase64(String uncompressed) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(uncompressed.getBytes());
        deflater.finish();
        byte[] buffer = new byte[BUFFER_SIZE];
        ByteArrayOutputStream bos = new ByteArrayOutputStream(BUFFER_SIZE);
        while (!deflater.finished()) {
            int len = deflater.deflate(buffer);
            bos.write(buffer, 0, len);
        }
        // Frees the native zlib memory; the deflater cannot be used after this.
        deflater.end();
        return new String(Base64.encode(bos.toByteArray(), Base64.DEFAULT));
    }

    // Packs each spot into [sample_at, action, x, y] and compresses the result
    public static String compactSpots(String spotsJsonStr) {
        // x and y are truncated by the int cast, so
        // {"sample_at":120,"action":0,"x":540.7,"y":960.2} becomes [120,0,540,960]. Any failure,
        // such as input that is not an array or an element that is not an object, returns the
        // input uncompressed.
        try {
            JSONArray src = new JSONArray(spotsJsonStr);
            JSONArray dst = new JSONArray();
            for (int i = 0, len = src.length(); i < len; i++) {
                JSONObject obj = src.getJSONObject(i);
                JSONArray spotArr = new JSONArray();
                spotArr.put(obj.optLong("sample_at"));
                spotArr.put(obj.optInt("action"));
                spotArr.put((int)obj.optDouble("x"));
                spotArr.put((int)obj.optDouble("y"));
                dst.put(spotArr);
            }
            return deflateBase64(dst.toString());
        } catch (Throwable t) {
            AlLog.e(t, "this is a clicker compactSpots exception: %s", t.getMessage());
            return spotsJsonStr;
        }
    }

    public static String apiPath(String suffix) {
        // Plain concatenation of the provider's base path and the suffix, with no separator added.
        return DLLImplApk.singleton().getProvider().apiStk() + suffix;
    }

    /**
     * Waits for the active scheme's spot parse before reading its fields. On success,
     * refreshConfig keeps the server's scheme as active and otherwise clears it. With cb, the
     * callbacks' onSuccess or onFailure name is invoked. Without cb, the clicker is notified and the
     * event reported, on success only.
     */
    public static void saveScheme(JSONObject callbacks, IOperate.Callback cb, AlListener<Void> sink, boolean autoToast, boolean refreshConfig) {
        // Scheme fields are added last through putAll, so they replace any common param with the
        // same key.
        Map<String, String> fields = ImplOpeProvider.getInstance().getCommonParams();
        Scheme active = GameTool.getInstance().clicker().schemeHolder().getScheme();
        if (active != null) {
            // Makes sure touchEvents is complete before schemeParams serialises it; the result is
            // ignored, so after a five-second timeout a partial list is sent.
            active.awaitSpots();
        }
        fields.putAll(schemeParams());
        Request.post().api(apiPath("tool-clickerSave")).body(fields).execute(Scheme.class, resp -> {
            if (resp.success()) {
                if (refreshConfig) {
                    // The response's Scheme object replaces the local one as the active scheme.
                    GameTool.getInstance().clicker().schemeHolder().setScheme(resp.data());
                } else {
                    GameTool.getInstance().clicker().schemeHolder().setScheme(null);
                }
                if (cb != null) {
                    // The success argument is the response Scheme's toString, which may wait for
                    // that scheme's spot parse.
                    invokeCallback(cb, callbacks.optString("onSuccess"), String.valueOf(resp.data()));
                } else {
                    GameTool.getInstance().clicker().onSchemeSaved();
                    ImplEventReport.report(Res.string("thee_ope_event_clicker_str_save_success"));
                }
                // Set on both branches, so the flag always reflects the latest attempt.
                SaveSchemeProvider.saveSucceeded = true;
                GameTool.getInstance().clicker().setEditing(false);
                GameTool.getInstance().clicker().setSaved(true);
                if (sink != null) {
                    sink.onFinished(AlResult.OK);
                }
            } else {
                // A failure leaves the active scheme and the editing and saved states unchanged.
                SaveSchemeProvider.saveSucceeded = false;
                if (sink != null) {
                    sink.onFinished(new AlResult<Void>(resp.code(), false, "failed"));
                }
                if (cb != null) {
                    DLLJson payload = new DLLJson().putInt("code", resp.code()).put("message", resp.message()).put("result", String.valueOf(resp.data()));
                    invokeCallback(cb, callbacks.optString("onFailure"), payload.toString());
                }
            }
            // Shown on success and on failure; a network error gets a fixed localized text, and
            // anything else gets the server's message.
            if (autoToast) {
                if (resp.isNetworkError()) {
                    DLLToast.show(DLLRes.getString(Res.string("thee_ope_clicker_network_error_normal")));
                } else {
                    DLLToast.show(resp.message());
                }
            }
        });
    }

    /**
     * Base64-decodes, then inflates 1024 bytes at a time and decodes with the default charset. It
     * returns null for empty input, truncated data or corrupt data. Invalid Base64 throws
     * IllegalArgumentException, which the outer catch in Scheme.parseSpotsAsync logs.
     */
    public static String inflateBase64(String b64Blob) {
        if (TextUtils.isEmpty(b64Blob)) {
            return null;
        }
        Inflater inflater = new Inflater();
        inflater.setInput(Base64.decode(b64Blob, Base64.DEFAULT));
        byte[] buffer = new byte[BUFFER_SIZE];
        ByteArrayOutputStream bos = new ByteArrayOutputStream(BUFFER_SIZE);
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // Stops the loop when the compressed stream ends early; otherwise inflate would
                // keep returning 0 forever.
                if (count == 0 && inflater.needsInput()) {
                    return null;
                }
                bos.write(buffer, 0, count);
            }
        } catch (DataFormatException e) {
            AlLog.e(e, "this is a clicker decode exception: %s", e.getMessage());
            return null;
        } finally {
            // Always frees the native inflater, including on the early returns.
            inflater.end();
        }
        return bos.toString();
    }

    public static void saveGlobalConfig(JSONObject params, JSONObject callbacks, IOperate.Callback cb) {
        // The in-memory config is changed before the request is sent, so local values change even
        // if the server rejects the save. Missing ints become 0.
        Map<String, String> fields = ImplOpeProvider.getInstance().getCommonParams();
        int spotKept = params.optInt("spot_kept");
        String spotExt = params.optString("spot_ext");
        int pretendMode = params.optInt("pretend_mode");
        ClickerConfig conf = GameTool.getInstance().getConfHolder().getConf().clickerConfig;
        // Kept locally as a parsed object but sent to the server as the original string.
        conf.spotExt = new DLLJson(spotExt).toJSONObject();
        conf.spotKept = spotKept;
        conf.pretendMode = pretendMode;
        fields.put("spot_kept", String.valueOf(spotKept));
        fields.put("spot_ext", spotExt);
        fields.put("pretend_mode", String.valueOf(pretendMode));
        Request.post().api(apiPath("tool-clickerSaveGlobalConfig")).body(fields).execute(JSONModel.class, resp -> {
            if (resp.success()) {
                invokeCallback(cb, callbacks.optString("onSuccess"), String.valueOf(resp.data().json()));
            } else {
                DLLJson payload = new DLLJson().putInt("code", resp.code()).put("message", resp.message()).put("result", String.valueOf(resp.data()));
                invokeCallback(cb, callbacks.optString("onFailure"), payload.toString());
            }
        });
    }

    /**
     * onSuccess is invoked for a success, onFailure with the code and message otherwise, and the
     * active scheme is then cleared.
     */
    public static void deleteScheme(int schemeId, JSONObject callbacks, IOperate.Callback cb) {
        Map<String, String> fields = ImplOpeProvider.getInstance().getCommonParams();
        fields.put("id", String.valueOf(schemeId));
        Request.post().api(apiPath("tool-clickerDel")).body(fields).execute(JSONModel.class, resp -> {
            if (resp.success()) {
                invokeCallback(cb, callbacks.optString("onSuccess"), String.valueOf(resp.data().json()));
            } else {
                DLLJson payload = new DLLJson().putInt("code", resp.code()).put("message", resp.message()).put("result", String.valueOf(resp.data()));
                invokeCallback(cb, callbacks.optString("onFailure"), payload.toString());
            }
            // Runs after either outcome and clears the active scheme whether or not it was the one
            // deleted.
            GameTool.getInstance().clicker().schemeHolder().setScheme(null);
        });
    }

    public static void reportExecution(int schemeId, long durationMs) {
        Map<String, String> fields = ImplOpeProvider.getInstance().getCommonParams();
        fields.put("id", String.valueOf(schemeId));
        fields.put("duration", String.valueOf(durationMs));
        // The response is ignored, so the report is sent once and neither failure nor success
        // reaches anyone.
        Request.post().api(apiPath("tool-clickerExecReport")).body(fields).execute(JSONModel.class, resp -> {
        });
    }

    /**
     * Builds a message such as {"methodName":"onSuccess","args":["..."]}; a missing callback name
     * gives "". Any Throwable, including one from a null cb, is logged and swallowed.
     */
    public static void invokeCallback(IOperate.Callback cb, String method, String arg) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("methodName", method);
            JSONArray args = new JSONArray();
            args.put(arg);
            msg.put("args", args);
            cb.onResult(msg);
        } catch (Throwable t) {
            AlLog.e(t, "this is a clicker callback exception: %s", t.getMessage());
        }
    }

    /**
     * Reads the holder's active scheme, which must be non-null. Every value is a string: null
     * names and a null spotExt become "null", desc is omitted when null, and snapshot is sent only
     * when non-empty.
     */
    public static HashMap<String, String> schemeParams() {
        Scheme s = GameTool.getInstance().clicker().schemeHolder().getScheme();
        HashMap<String, String> fields = new HashMap<>();
        fields.put("type", String.valueOf(s.type));
        fields.put("display_name", s.displayName);
        if (s.desc != null) {
            if (TextUtils.isEmpty(s.desc)) {
                fields.put("desc", "");
            } else {
                fields.put("desc", s.desc);
            }
        }
        if (!TextUtils.isEmpty(s.snapshot)) {
            fields.put("snapshot", s.snapshot);
        }
        fields.put("repeat", String.valueOf(s.repeatType));
        fields.put("repeat_int", String.valueOf(s.repeatInterval));
        fields.put("time_strategy", String.valueOf(s.timeStrategy));
        fields.put("time_delay", s.timeDelay);
        fields.put("spot_kept", String.valueOf(s.spotKept));
        fields.put("spot_ext", String.valueOf(s.spotExt));
        fields.put("source_scheme_id", String.valueOf(s.sourceSchemeId));
        fields.put("prev_scheme_id", String.valueOf(s.prevSchemeId));
        fields.put("prev_scheme_type", String.valueOf(s.prevSchemeType));
        fields.put("source_scheme_name", String.valueOf(s.sourceSchemeName));
        fields.put("prev_scheme_name", String.valueOf(s.prevSchemeName));
        // Type 1 prefers the raw spots text; type 2 sends the event list through compactSpots;
        // other types send no spots.
        if (s.type == 1) {
            String json = s.getSpotsJson();
            if (json != null) {
                fields.put("spots", json);
            } else {
                fields.put("spots", String.valueOf(s.touchEvents));
            }
        } else if (s.type == 2) {
            fields.put("spots", compactSpots(String.valueOf(s.touchEvents)));
        }
        // A new scheme (id 0) is sent without an id; a positive id is read again from the holder.
        if (s.id > 0) {
            fields.put("id", String.valueOf(GameTool.getInstance().clicker().schemeHolder().getScheme().id));
        }
        return fields;
    }
}
