package com.veltatra.client.ads.internals.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.veltatra.client.ads.internals.entity.DownloadInfo;
import com.veltatra.client.ads.internals.utils.AdLog;

/**
 * One apk download through DownloadManager, and what follows it: the install once the file is
 * there, the app's start once it is installed.
 */
public class DownloadTask {
    private final DownloadInfo downloadInfo;
    private final String adKey;
    private final Context context;
    private final DownloadManager downloadManager;
    private final boolean hideNotification;
    /** The DownloadManager id, set by connect. */
    public long downloadId = -1;

    public DownloadTask(DownloadInfo downloadInfo, String adKey, Context context, DownloadManager downloadManager, boolean hideNotification) {
        this.downloadInfo = downloadInfo;
        this.adKey = adKey;
        this.context = context;
        this.downloadManager = downloadManager;
        this.hideNotification = hideNotification;
    }

    /**
     * Enqueues the download into the app's external download folder. The file is named by the ad
     * bean's file hash when there is one, else after the URL.
     */
    public void connect() {
        String url = downloadInfo.getDownloadUrl();
        String fileHash = null;
        if (downloadInfo.getAdBean() != null) {
            fileHash = downloadInfo.getAdBean().getFileHash();
        } else if (downloadInfo.getNormalAdBean() != null) {
            fileHash = downloadInfo.getNormalAdBean().getFileHash();
        }
        // The ad bean's hash wins over the normal bean's. With no hash, a URL ending /ad-1.apk
        // gives ad-1.apk. A hash h gives h.apk.
        String fileName = TextUtils.isEmpty(fileHash) ? Uri.parse(url).getLastPathSegment() : fileHash + ".apk";
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(downloadInfo.getAppName());
        // The file goes into the Download folder of this app's own external files directory.
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);
        if (hideNotification) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        }
        // Until this runs, downloadId is -1 and the callbacks below find no download.
        downloadId = downloadManager.enqueue(request);
        AdLog.debug(String.format("ad %s download %d: %s", adKey, downloadId, url));
    }

    /**
     * Opens the downloaded apk for install. A failed download has no file and opens nothing.
     */
    public void onDownloadComplete(Intent intent) {
        // Null when the download failed or has not finished, so no install starts.
        Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
        if (uri == null) {
            AdLog.warn(String.format("download %d has no file", downloadId));
            return;
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK because the context need not be an Activity. The read grant lets the installer
        // open the content URI.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(install);
    }

    /**
     * Starts the app when the added package is this task's.
     */
    public void onPackageAdded(Intent intent) {
        if (isOwnPackage(intent)) {
            // Null when the package has no launcher activity, and then nothing starts.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(downloadInfo.getPackageName());
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launch);
            }
        }
    }

    /**
     * Removes the download when the removed package is this task's.
     */
    public void onPackageRemoved(Intent intent) {
        if (isOwnPackage(intent)) {
            // DownloadManager also deletes the downloaded file.
            downloadManager.remove(downloadId);
        }
    }

    private boolean isOwnPackage(Intent intent) {
        // Package broadcasts carry data of the form package:<name>. For example,
        // package:com.example.ad1 gives com.example.ad1. getData must not be null.
        return TextUtils.equals(intent.getData().getSchemeSpecificPart(), downloadInfo.getPackageName());
    }
}
