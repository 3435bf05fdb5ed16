/*
 * Exercises the download holder DownloadServiceSingle and AdCache.downloadApk. The tests cover how
 * settings choose between enqueueing with DownloadManager, starting a host service and opening a
 * browser, and which file name a request gets. They also cover how download-complete and package
 * broadcasts are handled, and how a service proxy forwards numbered calls to the holder. Each test
 * starts commands directly or through the bridge, waits with awaitTasks, and then checks the
 * shadow DownloadManager, the intents the shadow application started, or its registered receivers.
 */
package com.veltatra.client.ads.internals.sdkbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.veltatra.client.ads.internals.AdManager;
import com.veltatra.client.ads.internals.constants.IntentKeys;
import com.veltatra.client.ads.internals.entity.AdBeanNormal;
import com.veltatra.client.ads.internals.utils.HashUtil;
import com.veltatra.client.ads.internals.utils.ProxyBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.ArrayList;
import java.util.List;

public class DownloadTest extends BridgeTestBase {

    /**
     * Returns the file name part of a request's destination, such as "slothash.apk".
     */
    private String destination(ShadowDownloadManager manager, long id) {
        return shadowOf(manager.getRequest(id)).getDestination().getLastPathSegment();
    }

    /** A slot download of an ad that is not cached for download. */
    private static Intent download(String url) {
        return new Intent().putExtra("downloadUrl", url).putExtra("downloadAdKey", "x").putExtra("slotid", "s");
    }

    /**
     * Gives Robolectric.setupService a concrete service to create, so createService has a real
     * Service to wrap; no test binds to it.
     */
    public static class HostService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    /**
     * Idling the main looper runs the receivers before the assertions read what they did.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadApkInProcessOrByServiceOrBrowser() throws Exception {
        // First case: only browserDownload is set, and no activity can yet view the URL, so the
        // request goes to DownloadManager.
        ad("a", null, "http://127.0.0.1/a.apk", 0, "");
        bridge.initSdk(app, map("browserDownload", true));
        AdCache.downloadApk(app, "a", 7, "s");
        ShadowDownloadManager manager = awaitTasks(1);
        assertEquals("http://127.0.0.1/a.apk", shadowOf(manager.getRequest(0)).getUri().toString());
        // The ad was loaded without a file hash, so the file name is the hash of its package name
        // plus ".apk".
        assertEquals(HashUtil.hash("com.example.a") + ".apk", destination(manager, 0));

        // Registers a browser that resolves ACTION_VIEW for the APK URL, which makes the browser
        // path available.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.browser", "Main"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/a.apk")), browser);
        // These settings drop browserDownload, which shows that initSdk replaces earlier settings
        // rather than merging them. With only serviceClass set, a service start carries the URL
        // and ad key, and no activity starts even though a browser now exists.
        bridge.initSdk(app, map("serviceClass", Service.class));
        AdCache.downloadApk(app, "a", 7, "s");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("http://127.0.0.1/a.apk", started.getStringExtra("downloadUrl"));
        assertEquals("a", started.getStringExtra("downloadAdKey"));
        assertEquals(Service.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());

        // With both settings present the browser wins: an activity views the URL and no service is
        // started.
        bridge.initSdk(app, map("browserDownload", true, "serviceClass", Service.class));
        AdCache.downloadApk(app, "a", 7, "s");
        assertEquals("http://127.0.0.1/a.apk", shadowOf(app).getNextStartedActivity().getDataString());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startCommandPaths() throws Exception {
        DownloadServiceSingle service = DownloadServiceSingle.getInstance(app);
        // Neither an intent without a URL nor a "normal" intent without a bundle creates a
        // request: request 0, checked below, belongs to the slot download.
        service.onStartCommand(new Intent(), 0, 0);
        service.onStartCommand(new Intent().putExtra("downloadUrl", "http://127.0.0.1/n.apk").putExtra("normal", true), 0, 0);
        ad("a", "A", "http://127.0.0.1/a.apk", 0, "");
        // Giving the cached ad a file hash changes its file name from the package-name hash to
        // "slothash.apk".
        AdCache.findClickVideoAd("a", "s").setFileHash("slothash");
        service.onStartCommand(new Intent().putExtra("downloadUrl", "http://127.0.0.1/a.apk").putExtra("downloadAdKey", "a").putExtra("slotid", "s"), 0, 0);
        assertEquals("slothash.apk", destination(awaitTasks(1), 0));

        // On the normal path the file hash comes from the AdBeanNormal stored as "addata" in the
        // IntentKeys.BUNDLE bundle. It gives request 1 the name "normalhash.apk", and the total of
        // 2 confirms the first two commands added nothing.
        AdBeanNormal normal = new AdBeanNormal();
        normal.setFileHash("normalhash");
        Bundle bundle = new Bundle();
        bundle.putParcelable("addata", normal);
        service.onStartCommand(new Intent().putExtra("downloadUrl", "http://127.0.0.1/n.apk").putExtra("normal", true)
                .putExtra(IntentKeys.BUNDLE, bundle), 0, 0);
        ShadowDownloadManager manager = awaitTasks(2);
        assertEquals("normalhash.apk", destination(manager, 1));
        assertEquals(2, manager.getRequestCount());
    }

    @Test
    public void completionOpensOnlyTheMatchingTaskForInstall() throws Exception {
        DownloadServiceSingle.getInstance(app).onStartCommand(download("http://127.0.0.1/a.apk"), 0, 0);
        ShadowDownloadManager manager = awaitTasks(1);
        // Marks request 0 successful. A completion for id 5 matches no task and starts nothing,
        // while id 0 opens an install view of that download's content URI with the APK MIME type.
        shadowOf(manager.getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 5L));
        assertNull(shadowOf(app).getNextStartedActivity());
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://downloads/all_downloads/0", install.getDataString());
    }

    @Test
    public void packageBroadcastsReachTheListenerAndTheTask() throws Exception {
        final List<String> heard = new ArrayList<String>();
        // Records each callback as text so the order can be checked at the end.
        bridge.initSdk(app, map("packageListener", new AdManager.PackageListener() {
            @Override
            public void onPackageChanged(String packageName, boolean replaced) {
                heard.add(packageName + (replaced ? " replaced" : " added"));
            }

            @Override
            public void onPackageRemoved(String packageName) {
                heard.add(packageName + " removed");
            }
        }));
        // The package name ties this task to the "com.p" package broadcasts below.
        DownloadServiceSingle.getInstance(app).onStartCommand(download("http://127.0.0.1/p.apk")
                .putExtra("downloadPackageName", "com.p"), 0, 0);
        ShadowDownloadManager manager = awaitTasks(1);
        // Gives com.p a launcher activity so the holder has something to launch when the package
        // is added.
        ComponentName main = new ComponentName("com.p", "com.p.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

        // An add for another package starts nothing, but an add for com.p starts its main
        // activity.
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other")));
        assertNull(shadowOf(app).getNextStartedActivity());
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.p")));
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        // A replace of com.p and a removal of another package leave the request in place. Only the
        // removal of com.p drops the count to 0.
        broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.p")));
        broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.other")));
        assertEquals(1, manager.getRequestCount());
        broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.p")));
        assertEquals(0, manager.getRequestCount());
        // The listener hears every broadcast in order, including those for other packages, and a
        // replace reaches onPackageChanged with replaced set to true.
        assertEquals("[com.other added, com.p added, com.p replaced, com.other removed, com.p removed]", heard.toString());
    }

    @Test
    public void serviceProxyDrivesTheDownloadHolder() throws Exception {
        // Code 4, with the intent, 0 and 1, starts a download and returns 3. Codes 1 and 2 return
        // null and false for the same intent. Code 6 leaves no registered receivers, and code 5
        // registers at least one again.
        ProxyBase proxy = (ProxyBase) bridge.createService(Robolectric.setupService(HostService.class));
        Intent intent = download("http://127.0.0.1/a.apk");
        assertEquals(3, proxy.dispatch(4, new ProxyBase.ProxyArgs(intent, 0, 1)));
        assertEquals(1, awaitTasks(1).getRequestCount());
        assertNull(proxy.dispatch(1, new ProxyBase.ProxyArgs(intent)));
        assertEquals(false, proxy.dispatch(2, new ProxyBase.ProxyArgs(intent)));
        proxy.dispatch(6, new ProxyBase.ProxyArgs());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        proxy.dispatch(5, new ProxyBase.ProxyArgs());
        assertFalse(shadowOf(app).getRegisteredReceivers().isEmpty());
    }
}
