/*
 * Hands an app update download to the system DownloadManager. A config built by
 * UpdaterConfig.Builder supplies the file URL, the title, the description and whether media
 * scanning is allowed. download returns the id that DownloadManager assigns to the queued job, and
 * a caller needs that id to find the job later.
 */
package com.cx.droid.xgg.update;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

/**
 * 交给系统DownloadManager下载新版本
 */
public class Updater {
    private static Updater instance;

    public static synchronized Updater get() {
        if (instance == null) {
            instance = new Updater();
        }
        return instance;
    }

    public long download(UpdaterConfig config) {
        Uri uri = Uri.parse(config.mFileUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(config.mTitle);
        request.setDescription(config.mDescription);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file goes to the public Downloads folder under the URL's last path segment; for
        // example, a URL ending in /app.apk is saved as app.apk.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        // Scanning is requested only when the config allows it.
        if (config.mCanMediaScanner) {
            request.allowScanningByMediaScanner();
        }
        DownloadManager dm = (DownloadManager) config.mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        return dm.enqueue(request);
    }
}
