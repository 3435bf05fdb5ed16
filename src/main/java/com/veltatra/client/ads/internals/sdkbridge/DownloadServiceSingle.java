/*
 * Runs APK downloads without a host Service. A lazily created singleton registers a
 * download-complete receiver and a package add/remove/replace receiver, and takes start requests
 * as intents. onStartCommand turns the intent's extras into a DownloadInfo, attaches either a
 * cached click-video bean or a parceled normal bean, and queues a DownloadTask on TaskExecutor.
 * Once a task connects it joins downloadTasks, and the receivers pass each completion (matched by
 * download id) and each package add or remove to the tasks. Package events also go to AdManager's
 * packageListener when one is set.
 */
package com.veltatra.client.ads.internals.sdkbridge;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.veltatra.client.ads.internals.AdManager;
import com.veltatra.client.ads.internals.constants.IntentKeys;
import com.veltatra.client.ads.internals.download.DownloadTask;
import com.veltatra.client.ads.internals.entity.AdBean;
import com.veltatra.client.ads.internals.entity.AdBeanNormal;
import com.veltatra.client.ads.internals.entity.DownloadInfo;
import com.veltatra.client.ads.internals.utils.AdLog;
import com.veltatra.client.net.TaskExecutor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadServiceSingle implements ServiceLifecycle {
    /**
     * Created once by getInstance; nothing in this class clears it.
     */
    private static DownloadServiceSingle instance;

   /**
    * The first call creates the instance and runs onCreate, so the receivers are registered once
    * per instance. Later calls ignore their context argument.
    */
   public static DownloadServiceSingle getInstance(Context context) {
        if (instance==null){
            instance = new DownloadServiceSingle(context);
            instance.onCreate();
        }
       return instance;
    }

    Context context;

    private DownloadServiceSingle(Context context){
        // Keeping the application context lets this long-lived instance register receivers without
        // holding the caller's activity or service.
        this.context = context.getApplicationContext();
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    /**
     * Every task started by this holder, in start order. Both receivers walk this list and hand
     * each broadcast to the matching tasks, while worker threads add to it.
     */
    List<DownloadTask> downloadTasks;

    /**
     * An intent without a download URL does nothing. The normal extra chooses the path: true reads
     * a parceled bean from the bundle, and otherwise slotid selects a cached click-video bean.
     * click_id is copied when present, but AdCache.downloadApk does not set it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AdLog.debug("DownloadService onStartCommand: register receiver");

        String downloadUrl = intent.getStringExtra("downloadUrl");
        if (!TextUtils.isEmpty(downloadUrl))
        {
            String packageName = intent.getStringExtra("downloadPackageName");
            String appName = intent.getStringExtra("downloadAppName");
            String adKey = intent.getStringExtra("downloadAdKey");
            String clickId = intent.getStringExtra("click_id");
            DownloadInfo downloadInfo = new DownloadInfo();
            downloadInfo.setAdKey(adKey);
            downloadInfo.setDownloadUrl(downloadUrl);
            downloadInfo.setPackageName(packageName);
            downloadInfo.setAppName(appName);
            downloadInfo.setClickId(clickId);
            if (intent.getBooleanExtra("normal", false)) {
                startNormalDownload(intent, downloadInfo);
            } else {
                String slotId = intent.getStringExtra("slotid");
                startSlotDownload(intent, downloadInfo, slotId);
            }
        }
        // When this runs under a real Service, START_REDELIVER_INTENT asks Android to redeliver
        // the intent after the process is killed. The in-process caller in AdCache discards this
        // value.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * The download is queued even when no cached bean matches; the DownloadInfo then has no bean
     * set.
     */
    private void startSlotDownload(Intent intent, DownloadInfo downloadInfo, String slotId) {
        String adKey = intent.getStringExtra("downloadAdKey");
        AdBean adBean = AdCache.findClickVideoAd(adKey, slotId);
        if (adBean != null) {
            downloadInfo.setAdBean(adBean);
        }
        enqueueDownload(downloadInfo, adKey);
    }

    /**
     * Nothing is queued without the bundle. The class loader is set first because unparceling
     * AdBeanNormal needs this code's class loader rather than the framework's.
     */
    private void startNormalDownload(Intent intent, DownloadInfo downloadInfo) {
        Bundle bundle = intent.getBundleExtra(IntentKeys.BUNDLE);

        String adKey = intent.getStringExtra("downloadAdKey");
        if (bundle != null) {
            bundle.setClassLoader(AdBeanNormal.class.getClassLoader());
            downloadInfo.setNormalAdBean(bundle.getParcelable("addata"));
            enqueueDownload(downloadInfo, adKey);
        }
    }

    /**
     * connect runs on a TaskExecutor thread, and the task is added only after connect returns. A
     * completion broadcast that arrives before then finds no task to match.
     */
    private void enqueueDownload(final DownloadInfo downloadInfo, final String adKey) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                DownloadTask downloadTask = new DownloadTask(
                        downloadInfo,
                        adKey,
                        context,
                        (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE),
                        false);
                // false leaves the download's notification shown.
                downloadTask.connect();
                // This needs onCreate to have run, which getInstance ensures; after onDestroy the
                // list is null.
                downloadTasks.add(downloadTask);
            }
        });

    }


    private CompleteReceiver completeReceiver;
    private PackageReceiver packageReceiver;


    @Override
    public void onCreate() {
        AdLog.debug("DownloadService onCreate: new receiver");
        completeReceiver = new CompleteReceiver();
        packageReceiver = new PackageReceiver();
        // The list is created before the receivers are registered, because their onReceive walks
        // it.
        downloadTasks = new CopyOnWriteArrayList<DownloadTask>();
        context.registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry package:<name> data, so the filter needs this scheme to match
        // them.
        intentFilter.addDataScheme("package");
        context.registerReceiver(packageReceiver, intentFilter);
    }

    /**
     * Clears and drops the task list, then unregisters both receivers that onCreate registered.
     */
    @Override
    public void onDestroy() {
        AdLog.debug("DownloadService onDestroy: unregister receiver");
        if (downloadTasks!=null){
            try {
                downloadTasks.clear();
            }catch (Throwable tr){
                AdLog.warn(tr.getMessage());
            }
            downloadTasks=null;
        }
        context.unregisterReceiver(completeReceiver);
        context.unregisterReceiver(packageReceiver);
    }

    /**
     * Each branch reports to packageListener when one is set, and the added and removed branches
     * also pass the intent to every task. A replaced package reaches only the listener.
     */
    public class PackageReceiver extends BroadcastReceiver {

        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                if (!TextUtils.isEmpty(intent.getDataString()) && AdManager.getInstance().packageListener != null) {
                    // The data string has the form package:name, so index 1 is the name; for
                    // example, package:com.example.app gives com.example.app.
                    String packageName = intent.getDataString().split(":")[1];
                    AdManager.getInstance().packageListener.onPackageChanged(packageName, false);
                }
                // The try surrounds the whole loop, so an exception from one task skips every task
                // after it.
                try {
                    for (int i = 0 ; i < downloadTasks.size(); i++)
                        downloadTasks.get(i).onPackageAdded(intent);
                } catch (Throwable throwable)
                {
                    AdLog.error(String.format("handle ACTION_PACKAGE_ADDED:%s error.", action), throwable);
                }
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                if (!TextUtils.isEmpty(intent.getDataString()) && AdManager.getInstance().packageListener != null) {
                    String packageName = intent.getDataString().split(":")[1];
                    AdManager.getInstance().packageListener.onPackageRemoved(packageName);
                }
                try {
                    for (int i = 0; i < downloadTasks.size(); i++)
                        downloadTasks.get(i).onPackageRemoved(intent);
                } catch (Throwable throwable)
                {
                    AdLog.error(String.format("handle ACTION_PACKAGE_REMOVED:%s error.", action), throwable);
                }
            }else if(Intent.ACTION_PACKAGE_REPLACED.equals(action)){
                if (!TextUtils.isEmpty(intent.getDataString()) && AdManager.getInstance().packageListener != null) {
                    String packageName = intent.getDataString().split(":")[1];
                    AdManager.getInstance().packageListener.onPackageChanged(packageName, true);
                }
            }
        }
    }

    public class CompleteReceiver extends BroadcastReceiver {

        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                try {
                    // A missing id reads as -1. Every task whose downloadId equals the completed
                    // id is notified, not only the first.
                    long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    for (int i = 0; i < downloadTasks.size(); i++) {
                        DownloadTask downloadTask = downloadTasks.get(i);
                        if (downloadTask.downloadId == completedId)
                            downloadTask.onDownloadComplete(intent);
                    }
                } catch (Throwable throwable) {

                    AdLog.error(String.format("handle action:%s error.", action), throwable);
                }
            }
        }
    }
}
