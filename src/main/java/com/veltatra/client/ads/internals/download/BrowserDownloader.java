package com.veltatra.client.ads.internals.download;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.veltatra.client.ads.internals.utils.AdLog;

/**
 * Hands an apk URL to whatever app views it, usually a browser.
 */
public class BrowserDownloader {

    /**
     * Returns false, and starts nothing, when no app resolves the URL.
     */
    public boolean tryDownload(PackageManager packageManager, Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Checked first because startActivity throws ActivityNotFoundException when nothing
        // resolves the intent.
        if (intent.resolveActivity(packageManager) == null) {
            AdLog.debug("no app views " + url);
            return false;
        }
        // Needed because the context may be a Service or an Application, which can start
        // activities only in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
