/*
 * Drives the SDK through SdkBridge the way a host app would, with Robolectric standing in for
 * Android and TrackingServer collecting tracking calls. The test stores settings, loads two ads
 * for slot "home", then works the first native ad proxy by function id: ad JSON, view
 * registration, a tap and a click. It then plays Android's part: it runs HostService with the
 * intent the tap started, marks the DownloadManager request successful, broadcasts completion and
 * a package install, and idles the main looper so receivers run. Last it shows and releases a
 * native view, reports a progress event and prints every request the server got.
 */
package com.veltatra.client.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltatra.client.ads.internals.AdManager;
import com.veltatra.client.ads.internals.sdkbridge.AdViewHandle;
import com.veltatra.client.ads.internals.sdkbridge.SdkBridge;
import com.veltatra.client.ads.internals.sdkbridge.ServiceLifecycle;
import com.veltatra.client.ads.internals.utils.ProxyBase;
import com.veltatra.client.stubs.TrackingServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the host: the SDK shell calls the bridge, and Robolectric plays Android. Run it with
 * mvn -q -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** The host's Service, which hands its callbacks to the bridge. */
    public static class HostService extends Service {
        /**
         * Set in onCreate, which Android runs before onStartCommand or onBind, so both delegating
         * methods can rely on it.
         */
        private ServiceLifecycle lifecycle;

        @Override
        public void onCreate() {
            // createService wraps the shared DownloadServiceSingle for this service in a new
            // ServiceProxy.
            lifecycle = new SdkBridge().createService(this);
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            return lifecycle.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            return lifecycle.onBind(intent);
        }
    }

    @Test
    public void run() throws Exception {
        TrackingServer server = new TrackingServer();
        Application app = RuntimeEnvironment.getApplication();
        SdkBridge bridge = new SdkBridge();

        Map<String, Object> settings = new HashMap<String, Object>();
        // Stored as AdManager.browserDownloadEnabled; false means no browser is tried before the
        // download service.
        settings.put("browserDownload", false);
        // With a service class set, downloads are meant to run in HostService rather than in
        // process.
        settings.put("serviceClass", HostService.class);
        settings.put("packageListener", new AdManager.PackageListener() {
            @Override
            public void onPackageChanged(String packageName, boolean replaced) {
                System.out.println("packageListener: changed " + packageName + " replaced=" + replaced);
            }

            @Override
            public void onPackageRemoved(String packageName) {
                System.out.println("packageListener: removed " + packageName);
            }
        });
        // initSdk copies the three settings into the AdManager singleton, and getAdConfig reads
        // them back.
        bridge.initSdk(app, settings);
        System.out.println("getAdConfig -> " + bridge.getAdConfig(app, null));

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("slotid", "home");
        // Each ad gets touch URLs under event value 102012 and progress URLs under 101000, and an
        // apk URL, so loadAdData also caches both ads for download.
        data.put("ads", Arrays.asList(ad(server, "ad-1", "Ad One"), ad(server, "ad-2", "Ad Two")));
        System.out.println("loadAdData -> " + bridge.loadAdData(app, data));

        // Two ads are cached for the slot, so "nativeAds" holds two proxies and index 0 is the one
        // for ad-1.
        Map result = bridge.requestNativeAds(app, slot());
        System.out.println("requestNativeAds -> " + result);
        ProxyBase nativeAd = (ProxyBase) ((List) result.get("nativeAds")).get(0);
        System.out.println("dispatch 3 (getAdJson) -> " + nativeAd.dispatch(3, new ProxyBase.ProxyArgs()));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View adView = new View(activity);
        // A 720 by 1280 layout gives the view the width and height that CachedAdTracker.trackClick
        // puts in the ClickPosition.
        adView.layout(0, 0, 720, 1280);
        System.out.println("dispatch 2 (registerView) -> " + nativeAd.dispatch(2, new ProxyBase.ProxyArgs(adView)));
        // registerView set a click listener that calls trackClick with null JSON, so this tap is
        // tracked with all four coordinates at 0.
        System.out.println("the registered view is tapped: performClick -> " + adView.performClick());
        // The getComponent call assumes the tap started a service; with none started, the intent
        // is null.
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("the tap started " + started.getComponent().getShortClassName() + " for " + started.getStringExtra("downloadUrl"));
        // These give the touch URL's down and up placeholders the values 10, 20, 11 and 21.
        JSONObject click = new JSONObject("{\"downX\":10,\"downY\":20,\"upX\":11,\"upY\":21}");
        System.out.println("dispatch 1 (click) -> " + nativeAd.dispatch(1, new ProxyBase.ProxyArgs(adView, click)));

        // Android's part: it runs the host's Service with the intent, and DownloadManager runs it.
        Robolectric.buildService(HostService.class, started).create().startCommand(0, 1);
        DownloadManager downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowManager = shadowOf(downloadManager);
        // Polls up to 50 times at 100 ms, about five seconds in all, for the service to enqueue a
        // request, and moves on once it has.
        for (int i = 0; i < 50 && shadowManager.getRequestCount() == 0; i++) {
            Thread.sleep(100);
        }
        // The last request's id is the request count minus one, so a single request gives id 0.
        long id = shadowManager.getRequestCount() - 1;
        DownloadManager.Request request = shadowManager.getRequest(id);
        System.out.println("DownloadManager request " + id + ": " + shadowOf(request).getUri() + " titled " + shadowOf(request).getTitle());
        Thread.sleep(200);
        // Marking the request successful before the broadcast gives
        // DownloadTask.onDownloadComplete a file URI; without it no install is opened.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling the main looper runs the receivers of the broadcast just sent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        System.out.println("download complete -> " + install.getAction() + " " + install.getData() + " " + install.getType());
        // "package:com.example.ad1" is ad-1's package name, which ad builds by dropping the dash
        // from the key.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.ad1")));
        shadowOf(Looper.getMainLooper()).idle();

        AdViewHandle handle = bridge.createNativeViewHandle(activity);
        handle.dispatch(1, new ProxyBase.ProxyArgs(activity, slot()));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The cast takes the content view's first child to be the TextView that shows the ad.
        System.out.println("dispatch 1 (show) -> the activity shows " + content.getChildCount() + " view: "
                + ((TextView) content.getChildAt(0)).getText());
        handle.dispatch(2, new ProxyBase.ProxyArgs());
        System.out.println("dispatch 2 (release) -> the activity shows " + content.getChildCount() + " views");

        Map<String, Object> event = slot();
        event.put("adKey", "ad-1");
        // With "progress" present, reportAdEvent takes its progress branch and fills the ad's
        // 101000 URL with 50.
        event.put("value", 101000);
        event.put("progress", 50);
        System.out.println("reportAdEvent -> " + bridge.reportAdEvent(app, event));
        System.out.println("queryAdState -> " + bridge.queryAdState(app, event));

        // Reads lines until take returns null.
        for (String line = server.take(); line != null; line = server.take()) {
            System.out.println("tracking server received: " + line);
        }
        server.stop();
    }

    /**
     * Each call returns a new mutable map, so adding keys to one, as the event below does, leaves
     * other calls untouched.
     */
    private static Map<String, Object> slot() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("slotid", "home");
        return map;
    }

    /**
     * For key "ad-1" this makes package name "com.example.ad1" and apk URL path "/ad-1.apk".
     */
    private static Map<String, Object> ad(TrackingServer server, String key, String appName) {
        Map<Integer, List<String>> trackUrls = new HashMap<Integer, List<String>>();
        trackUrls.put(102012, Arrays.asList(server.url("/touch?ad=" + key + "&dx=${DOWN_X}&dy=${DOWN_Y}&ux=${UP_X}&uy=${UP_Y}")));
        trackUrls.put(101000, Arrays.asList(server.url("/progress?ad=" + key + "&p=${PROGRESS}&t=${UNIX}")));
        Map<String, Object> ad = new HashMap<String, Object>();
        ad.put("adKey", key);
        ad.put("appName", appName);
        ad.put("packageName", "com.example." + key.replace("-", ""));
        ad.put("apkUrl", server.url("/" + key + ".apk"));
        ad.put("trackUrls", trackUrls);
        return ad;
    }
}
