/*
 * Resolves a resource name to an image for an ImageView. fill records the name's latest view and
 * reads the downloaded-resource index on the executor, then posts apply to the main thread, which
 * sets the downloaded file or the impl's built-in drawable and tracks which one it used. The
 * FILLED map is shared by fill, apply and release and holds one view per name, so a later fill or
 * a release makes an earlier pending apply for that name do nothing.
 */
package com.mivaria.operate.impl.dlr;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloadable resources: images that the platform can replace, with built-in fallbacks.
 */
public class DLR {
    /**
     * Concurrent because fill and release write it on their callers' threads while apply reads it
     * on the main thread.
     */
    private static final Map<String, ImageView> FILLED = new ConcurrentHashMap<>();

    /**
     * Fills the named resource into the view, off the main thread: the downloaded file when the
     * index has it, else the built-in drawable of that name.
     */
    public static void fill(DLRFillOptions options) {
        FILLED.put(options.resName, options.target);
        AlContext.executor().execute(() -> {
            String path = null;
            try {
                DLRIndex index = DLRCheckApi.External.load(AlContext.appContext(), dlrDir());
                // A missing index, a name it lacks, or a load failure leaves path null, which
                // sends apply to the built-in drawable.
                path = index == null ? null : index.get(options.resName);
            } catch (IOException e) {
                AlLog.e(e, "[DLR] load failed");
            }
            // A copy the lambda can capture, since path is reassigned above and so is not
            // effectively final.
            String file = path;
            AlContext.mainHandler.post(() -> apply(options, file));
        });
    }

    private static void apply(DLRFillOptions options, String path) {
        // Drops a stale result: if release ran, or another view was filled under this name since,
        // the map no longer holds this target.
        if (FILLED.get(options.resName) != options.target) {
            return;
        }
        if (path != null) {
            options.target.setImageBitmap(BitmapFactory.decodeFile(path));
            DLRTrack.trackApplyRes(options.resName, DLRTrack.SOURCE_EXTERNAL);
        } else {
            DLLImplApk apk = DLLImplApk.singleton();
            options.target.setImageResource(apk.getResources().getIdentifier(options.resName, "drawable", apk.getImplPkgName()));
            DLRTrack.trackApplyRes(options.resName, DLRTrack.SOURCE_BUILTIN);
        }
    }

    /**
     * Lets go of the view the named resource was filled into.
     */
    public static void release(String name) {
        ImageView target = FILLED.remove(name);
        if (target != null) {
            target.setImageDrawable(null);
        }
    }

    /**
     * Where downloaded resources are kept.
     */
    public static File dlrDir() {
        return new File(AlContext.options().mainDir(), "dlr");
    }
}
