/*
 * Reports how far one URL's download has got. It combines WebkitDownloader's id table, a
 * DownloadManager query, and a package check on the finished APK.
 */
package com.mivaria.operate.support.download;

import android.app.DownloadManager;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;

import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;

/**
 * The download state of one URL.
 */
public class UrlProjection {
    /** The downloaded app is installed. */
    public static final int INSTALLED = 0;
    /** Not downloaded. */
    public static final int NONE = -1;

    public final String url;

    /**
     * Package-private; callers get instances from WebkitDownloader.getProjection.
     */
    UrlProjection(String url) {
        this.url = url;
    }

    /**
     * INSTALLED, NONE, or the download manager's status of the URL's download.
     */
    public int status() {
        // The table lives only in memory, so a URL not started through startDownload in this
        // process reads as NONE.
        Long id = WebkitDownloader.DOWNLOADS.get(url);
        if (id == null) {
            return NONE;
        }
        try (Cursor cursor = WebkitDownloader.manager().query(new DownloadManager.Query().setFilterById(id))) {
            // A download removed from the manager yields an empty cursor, which is also reported
            // as NONE.
            if (cursor == null || !cursor.moveToFirst()) {
                return NONE;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            String local = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
            // INSTALLED (0) cannot clash with DownloadManager statuses, which are 1, 2, 4, 8 and
            // 16.
            if (status == DownloadManager.STATUS_SUCCESSFUL && local != null) {
                PackageInfo apk = AlContext.appContext().getPackageManager().getPackageArchiveInfo(Uri.parse(local).getPath(), 0);
                if (apk != null && AlChecker.isAppInstalled(apk.packageName)) {
                    return INSTALLED;
                }
            }
            // For example, a finished APK whose package is not installed returns STATUS_SUCCESSFUL
            // (8).
            return status;
        }
    }

    public void download() {
        // Every call enqueues a fresh download and replaces the URL's recorded id, so repeat calls
        // download again.
        new WebkitDownloader().startDownload(url);
    }
}
