/*
 * Starts or follows the vending app's apk download through WebkitDownloader's projection for the
 * configured url, and the download's status decides what the player sees next. start only adds an
 * update toast before handing the projection to handle.
 */
package com.mivaria.operate.impl.vending.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;

import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.download.WebkitDownloader;

/**
 * Downloads the vending app from the apk the platform's config names.
 */
public class VendingAppDownload {
    /**
     * Read from the config when the object is made, so a config that arrives later reaches only
     * new instances. Subclasses can change it before start.
     */
    public String url = ImplOpeProvider.getInstance().appConfig().vendingApp.downloadUrl;

    public void start(Activity activity, boolean isUpdate) {
        if (isUpdate) {
            DLLToast.show(Res.string("thee_ope_impl_download_toast_update"));
        }
        handle(activity, WebkitDownloader.getProjection(url));
    }

    /**
     * A finished download opens the downloads to install from, a running one is left to run, any
     * other is started.
     */
    public static void handle(Activity activity, UrlProjection projection) {
        switch (projection.status()) {
            case DownloadManager.STATUS_SUCCESSFUL:
                ActivityExt.start(activity, new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
                break;
            case DownloadManager.STATUS_RUNNING:
                DLLToast.show(Res.string("thee_ope_impl_download_toast_running"));
                break;
            // Every other status, such as failed, paused or pending, starts the download again.
            default:
                projection.download();
                DLLToast.show(Res.string("thee_ope_impl_download_toast_running"));
                break;
        }
    }
}
