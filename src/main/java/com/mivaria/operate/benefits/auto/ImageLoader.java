/*
 * Downloads an image on AlContext's executor and decodes it. On success it stores the bitmap in a
 * concurrent map keyed by URL. It then posts the outcome to the main handler. getBitmap reads that
 * map, but load never checks it, so every call to load downloads again.
 */
package com.mivaria.operate.benefits.auto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Method;
import com.mivaria.operate.support.network.Request;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads images off the main thread and keeps them by URL; the listener hears on the main thread.
 */
class ImageLoader {
    /**
     * Concurrent because worker threads write to it while getBitmap may read it from another
     * thread.
     */
    private final Map<String, Bitmap> bitmaps = new ConcurrentHashMap<>();

    public void load(String url, AlListener<Bitmap> listener) {
        AlContext.executor().execute(() -> {
            Bitmap bitmap = null;
            try {
                // The URL goes through Request's api builder before Method.GET opens the
                // connection.
                HttpURLConnection conn = Method.GET.openConnection(Request.get().api(url));
                // try-with-resources closes the stream, and finally disconnects even when reading
                // or decoding fails.
                try (InputStream in = conn.getInputStream()) {
                    // decodeStream returns null for data it cannot decode, which is then reported
                    // the same way as a failed download.
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    conn.disconnect();
                }
            } catch (IOException e) {
                // Only IOException is caught; after it, bitmap is still null.
                AlLog.e(e, "[BUBBLE] load %s failed", url);
            }
            if (bitmap != null) {
                bitmaps.put(url, bitmap);
            }
            // A failure carries NETWORK_ERROR and a message that names the url; a success carries
            // code 0 and the bitmap.
            AlResult<Bitmap> result = bitmap == null ? new AlResult<>(AlResult.NETWORK_ERROR, false, "no image " + url)
                    : new AlResult<>(0, true, "", bitmap);
            // Posted so that the listener always runs on the main thread and may touch views
            // directly.
            AlContext.mainHandler.post(() -> listener.onFinished(result));
        });
    }

    public Bitmap getBitmap(String url) {
        return bitmaps.get(url);
    }
}
