/*
 * Shared Robolectric fixture for the bridge tests. Before each test it takes the runtime
 * application, starts a new loopback tracking server, clears the static state in AdCache and
 * DownloadServiceSingle, empties slot "s" and initializes the bridge with empty settings. Helpers
 * build string-keyed maps, load one ad through the bridge, and poll the download holder until it
 * has started tasks. Subclasses call ad() before acting and awaitTasks() after starting downloads,
 * because the holder's task list may still grow after the call returns.
 */
package com.veltatra.client.ads.internals.sdkbridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;

import com.veltatra.client.stubs.TrackingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts each test with an empty slot "s", fresh settings, no download holder and a tracking
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {
    final SdkBridge bridge = new SdkBridge();
    Application app;
    TrackingServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new TrackingServer();
        // Resets both static fields to null through reflection, so a service class or holder
        // instance set by an earlier test cannot carry into this one.
        for (Field field : new Field[]{AdCache.class.getDeclaredField("serviceClass"), DownloadServiceSingle.class.getDeclaredField("instance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        // Empties slot "s" so ad counts start from zero; SdkBridgeTest.entryPoints relies on
        // getting counts of exactly 2 and 3.
        AdCache.clearCached(true, null, "s");
        // Runs after the resets, so every test starts from the same empty settings whatever an
        // earlier initSdk call set.
        bridge.initSdk(app, new HashMap());
    }

    @After
    public void tearDown() throws Exception {
        // Closing the socket ends the server's accept loop and frees its port.
        server.stop();
    }

    /**
     * Arguments alternate between key and value, so map("a", 1, "b", 2) gives {a=1, b=2}. A later
     * duplicate key overwrites an earlier one, an odd argument count throws on the last key, and a
     * key that is not a String throws ClassCastException.
     */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Loads one ad into slot "s" through the bridge, with one URL tracked under value. */
    Map ad(String adKey, String appName, String apkUrl, int value, String trackUrl) {
        // The package name is built from adKey, so "a" becomes "com.example.a". The result of
        // loadAdData is returned so callers can compare it with {adCount=n}.
        Map ad = map("adKey", adKey, "appName", appName, "packageName", "com.example." + adKey, "apkUrl", apkUrl,
                "trackUrls", Collections.singletonMap(value, Arrays.asList(trackUrl)));
        return bridge.loadAdData(app, map("slotid", "s", "ads", Arrays.asList(ad)));
    }

    /** Waits until the download holder has started count tasks, and gives DownloadManager's shadow. */
    ShadowDownloadManager awaitTasks(int count) throws InterruptedException {
        // Makes at most 50 checks 50 ms apart, about 2.5 s, then returns even when fewer tasks
        // exist, so callers still assert on the request count.
        for (int i = 0; i < 50 && DownloadServiceSingle.getInstance(app).downloadTasks.size() < count; i++) {
            Thread.sleep(50);
        }
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }
}
