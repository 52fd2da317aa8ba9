/*
 * Fetches a URL into a file and reports the outcome. The track is opened before any work and
 * reported exactly once with the final result. Every IOException, including a non-200 reply and a
 * size mismatch, deletes dest and becomes a NETWORK_ERROR carrying the exception's message.
 */
package com.mivaria.operate.impl.dlr;

import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Method;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Downloads one resource, on the calling thread, and reports it.
 */
public class DLRDownloader {

    /**
     * Succeeds when dest holds exactly expectedSize bytes from the url; otherwise no file is left.
     */
    public static AlResult<?> download(String name, String url, File dest, long expectedSize) {
        DLRTrack track = DLRTrack.trackDownloadRes(name);
        AlResult<?> result;
        try {
            SdkFileIO.mkdirsIfNeed(dest.getParentFile());
            HttpURLConnection conn = Method.GET.openConnection(Request.get().api(url));
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode());
                }
                try (InputStream in = conn.getInputStream()) {
                    // REPLACE_EXISTING lets a later download overwrite an earlier copy at dest.
                    Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                conn.disconnect();
            }
            // Checked after the connection is closed; e.g. expectedSize 2048 with 2000 bytes
            // copied throws "size 2000, expected 2048", and the file is deleted below.
            if (dest.length() != expectedSize) {
                throw new IOException("size " + dest.length() + ", expected " + expectedSize);
            }
            result = AlResult.OK;
        } catch (IOException e) {
            dest.delete();
            result = new AlResult<>(AlResult.NETWORK_ERROR, false, e.getMessage());
        }
        track.reportResult(result);
        return result;
    }
}
