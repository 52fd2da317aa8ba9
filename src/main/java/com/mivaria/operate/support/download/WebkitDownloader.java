/*
 * Enqueues downloads with Android's DownloadManager and remembers, per URL, the id of the latest
 * one so UrlProjection can look its status up. The table is static and in memory: all instances
 * write into it, and it starts empty in each process.
 */
package com.mivaria.operate.support.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads APK links through the system's download manager and keeps each URL's download.
 */
public class WebkitDownloader {
    /**
     * URL to download id. A later download of the same URL overwrites the earlier id. The
     * concurrent map allows recording and querying from different threads.
     */
    static final Map<String, Long> DOWNLOADS = new ConcurrentHashMap<>();

    public static UrlProjection getProjection(String url) {
        return new UrlProjection(url);
    }

    public void startDownload(String url) {
        AlLog.v("[DOWNLOAD] start: %s", url);
        // Forces the APK MIME type and shows a notification that stays after completion. The file
        // is saved in the app's external Downloads directory under the URL's last path segment, so
        // a path ending /files/game.apk saves as game.apk.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(AlContext.appContext(), Environment.DIRECTORY_DOWNLOADS, Uri.parse(url).getLastPathSegment());
        // enqueue returns the id that UrlProjection.status later queries by.
        DOWNLOADS.put(url, manager().enqueue(request));
    }

    static DownloadManager manager() {
        return (DownloadManager) AlContext.appContext().getSystemService(Context.DOWNLOAD_SERVICE);
    }
}
