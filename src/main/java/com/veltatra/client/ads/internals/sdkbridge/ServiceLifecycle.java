/*
 * Mirrors the Android Service callbacks so a host Service can pass each one to a delegate such as
 * DownloadServiceSingle.
 */
package com.veltatra.client.ads.internals.sdkbridge;

import android.content.Intent;
import android.os.IBinder;

public interface ServiceLifecycle {
    IBinder onBind(Intent intent);

    boolean onUnbind(Intent intent);

    void onRebind(Intent intent);

    int onStartCommand(Intent intent, int flags, int startId);

    void onCreate();

    void onDestroy();
}
