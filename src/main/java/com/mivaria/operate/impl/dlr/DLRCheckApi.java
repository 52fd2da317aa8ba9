/*
 * Chooses where the DLR resource index comes from. Builtin returns null so the caller falls back.
 * External reads a JSON manifest from the DLL module's raw resources and keeps each png or webp
 * entry. If the local file under dlrDir already has the declared size it is reused; otherwise it
 * is downloaded. Each kept name maps to its absolute local path. parseRawResources feeds load the
 * manifest's "resources" object, and each download first emits a detect-version event through
 * DLRTrack. Entries that are malformed, of another type, or that fail to download are left out of
 * the index rather than aborting the load.
 */
package com.mivaria.operate.impl.dlr;

import android.content.Context;
import android.content.res.Resources;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资源清单来源策略：
 * <ul>
 *   <li>{@link #Builtin}  — 不加载清单，返回 null，由调用方走 fallback。</li>
 *   <li>{@link #External} — 从 DLL 模块 apk 内的
 *       {@code res/raw/thee_ope_impl_dlr.json} 读取清单，再按本地缓存校验 / 增量下载外链资源。</li>
 * </ul>
 */
enum DLRCheckApi {

    /**
     * 内置清单：不加载任何资源，直接返回 null。
     */
    Builtin {
        @Override
        public DLRIndex load(Context ctx, File dlrDir) {
            AlLog.v("[DLR] Builtin: skip load, use fallback");
            return null;
        }
    },

    /**
     * 从 DLL 模块 apk 内 {@code res/raw/thee_ope_impl_dlr.json} 读取资源清单，
     * 再校验本地缓存 → 增量下载外链资源。
     *
     * <p>清单格式：
     * <pre>
     * {
     *   "resources": {
     *     "&lt;name&gt;": {
     *       "type": "png",
     *       "path": "&lt;relative path&gt;",
     *       "url":  "&lt;download url&gt;",
     *       "size": 4096
     *     }
     *   }
     * }
     * </pre>
     */
    External {
        @Override
        public DLRIndex load(Context ctx, File dlrDir) throws IOException {
            AlLog.v("[DLR] External: loading raw/thee_ope_impl_dlr.json");

            // A missing raw resource or invalid JSON surfaces here as an IOException and aborts
            // the load before any directory or download work.
            JSONObject resources = parseRawResources(ctx);
            // Prepares the cache root before any file under it is checked or written.
            SdkFileIO.mkdirsIfNeed(dlrDir);

            DLRIndex index = new DLRIndex();
            // These counters only feed the summary log at the end; they do not affect the returned
            // index.
            int okDown = 0;
            int skipLocal = 0;
            int skipErr = 0;

            Iterator<String> it = resources.keys();
            while (it.hasNext()) {
                String key = it.next();
                JSONObject item;
                try {
                    item = resources.getJSONObject(key);
                } catch (JSONException e) {
                    // 单条解析失败不阻塞整体流程
                    continue;
                }

                String type = item.optString("type");
                if (!type.equals("webp") && !type.equals("png")) {
                    // 仅支持图片类型
                    continue;
                }

                String relPath = item.optString("path");
                String url = item.optString("url");
                // The default of -1 marks a missing size, so the guard below drops entries lacking
                // a size, path or url; a declared size of 0 is still accepted.
                long expectedSize = item.optLong("size", -1);
                if (relPath.isEmpty() || url.isEmpty() || expectedSize < 0) {
                    continue;
                }

                // 本地落地按 path 还原目录结构
                File localFile = new File(dlrDir, relPath);
                // A cache hit is judged by byte length alone: an entry declaring 4096 bytes whose
                // file exists with 4096 bytes is reused, while a 4000-byte file goes to the
                // download branch.
                if (localFile.exists() && localFile.length() == expectedSize) {
                    AlLog.v("[DLR] local cache: %s (%d bytes)", key, expectedSize);
                    skipLocal++;
                } else {
                    // Sent only on the download path and just before downloading, so cache hits
                    // produce no event.
                    DLRTrack.trackDetectVersion(key);
                    AlLog.v("[DLR] download: %s (%d bytes)", key, expectedSize);
                    AlResult<?> result = DLRDownloader.download(key, url, localFile, expectedSize);
                    if (result.success()) {
                        AlLog.v("[DLR] download done: %s", key);
                        okDown++;
                    } else {
                        AlLog.e("[DLR] download failed: name=%s msg=%s", key, result.message());
                        skipErr++;
                        // Skips the index put, so a failed name is absent from the result and
                        // callers get no path for it.
                        continue;
                    }
                }
                // Both cached and freshly downloaded entries reach this point and are keyed by
                // their manifest name.
                index.put(key, localFile.getAbsolutePath());
            }

            AlLog.v("[DLR] External: done ok=%d skip=%d fail=%d", okDown, skipLocal, skipErr);
            return index;
        }

        private JSONObject parseRawResources(Context ctx) throws IOException {
            Resources res = DLLImplApk.singleton().getResources();
            // The name is looked up in the implementation package's Resources, so the manifest
            // must ship inside the DLL apk; getIdentifier returns 0 when it is absent.
            int rawId = res.getIdentifier("thee_ope_impl_dlr", "raw",
                    DLLImplApk.singleton().getImplPkgName());
            if (rawId == 0) {
                throw new IOException("raw/thee_ope_impl_dlr.json not found");
            }
            try (InputStream is = res.openRawResource(rawId);
                 BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                String line;
                // Lines are joined without separators, which JSON parsing tolerates because
                // whitespace between tokens is optional.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                JSONObject root = new JSONObject(sb.toString());
                // getJSONObject throws when "resources" is missing or not an object, and the catch
                // below rewraps that as an IOException.
                return root.getJSONObject("resources");
            } catch (JSONException e) {
                throw new IOException("thee_ope_impl_dlr.json parse error: " + e.getMessage(), e);
            }
        }
    };

    /**
     * @param ctx    上下文
     * @param dlrDir DLR 物料本地缓存根目录
     * @return 索引。{@code Builtin} 永远返回 null（视为使用 fallback）。
     */
    public abstract DLRIndex load(Context ctx, File dlrDir) throws IOException;
}
