/*
 * Covers the SdkBridge entry points against slot "s". The tests include a native view handle that
 * adds and removes an ad view, native ads that the host draws and reports clicks on, and the
 * map-based calls for config, native ad requests and ad state. Each test loads ads with ad(),
 * calls the bridge, and checks views, the tracking server's request lines or the returned maps.
 */
package com.veltatra.client.ads.internals.sdkbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltatra.client.ads.internals.utils.ProxyBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

public class SdkBridgeTest extends BridgeTestBase {

    @Test
    public void nativeAdShownAndReleased() {
        ad("a", "Ad A", null, 0, "");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdViewHandle handle = bridge.createNativeViewHandle(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Code 1 with the activity and slot adds a view showing the app name as the first child of
        // the content view. Code 2 removes it again.
        handle.dispatch(1, new ProxyBase.ProxyArgs(activity, map("slotid", "s")));
        assertEquals("Ad A", ((TextView) content.getChildAt(0)).getText().toString());
        handle.dispatch(2, new ProxyBase.ProxyArgs());
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void nativeAdDrawnByTheHost() throws Exception {
        // The URL is tracked under 102012 with coordinate macros. The request lines below show the
        // macros replaced by click coordinates and ay_w/ay_h taken from the view size.
        ad("a", "Ad A", "http://127.0.0.1/a.apk", 102012, server.url("/t?d=${DOWN_X},${DOWN_Y}&u=${UP_X},${UP_Y}"));
        // Setting serviceClass sends a click's download through a service start, which
        // getNextStartedService can check.
        bridge.initSdk(app, map("serviceClass", Service.class));
        Map result = bridge.requestNativeAds(app, map("slotid", "s"));
        ProxyBase nativeAd = (ProxyBase) ((List) result.get("nativeAds")).get(0);
        // Code 3 returns the ad as JSON.
        assertEquals("Ad A", ((JSONObject) nativeAd.dispatch(3, new ProxyBase.ProxyArgs())).getString("appName"));

        View view = new View(app);
        view.layout(0, 0, 720, 1280);
        // The first line the server records carries the JSON coordinates, and only one service
        // start follows both calls, so the view-only call reports nothing before it.
        nativeAd.dispatch(1, new ProxyBase.ProxyArgs(view));
        nativeAd.dispatch(1, new ProxyBase.ProxyArgs(view, new JSONObject("{downX:1,downY:2,upX:3,upY:4}")));
        // The 720 and 1280 come from the view's layout bounds.
        assertEquals("GET /t?d=1,2&u=3,4&ay_w=720&ay_h=1280 HTTP/1.1", server.take());
        assertEquals("http://127.0.0.1/a.apk", shadowOf(app).getNextStartedService().getStringExtra("downloadUrl"));
        assertNull(shadowOf(app).getNextStartedService());

        // Code 2 hooks the view itself, so a plain performClick reports 0,0 coordinates and starts
        // the download again.
        nativeAd.dispatch(2, new ProxyBase.ProxyArgs(view));
        view.performClick();
        assertEquals("GET /t?d=0,0&u=0,0&ay_w=720&ay_h=1280 HTTP/1.1", server.take());
        assertEquals("http://127.0.0.1/a.apk", shadowOf(app).getNextStartedService().getStringExtra("downloadUrl"));
    }

    @Test
    public void entryPoints() {
        // getAdConfig returns a map equal to these settings, including the null listener.
        Map settings = map("browserDownload", true, "serviceClass", Service.class, "packageListener", null);
        bridge.initSdk(app, settings);
        assertEquals(settings, bridge.getAdConfig(app, null));

        // An empty slot gives a nonzero errorCode, a message naming the slot, and no nativeAds.
        Map empty = bridge.requestNativeAds(app, map("slotid", "s"));
        assertTrue((Integer) empty.get("errorCode") != 0);
        assertEquals("no ad cached for slot s", empty.get("errorMessage"));
        assertNull(empty.get("nativeAds"));

        ad("a", "A", null, 0, "");
        // The second load reports adCount 2, so ads accumulate in the slot rather than replacing
        // each other.
        assertEquals(map("adCount", 2), ad("b", "B", null, 0, ""));
        assertEquals(2, ((List) bridge.requestNativeAds(app, map("slotid", "s")).get("nativeAds")).size());
        ad("c", "C", null, 0, "");
        // active reports whether the key is loaded, and adCount is 3 either way.
        assertEquals(map("active", true, "adCount", 3), bridge.queryAdState(app, map("adKey", "c", "slotid", "s")));
        assertEquals(map("active", false, "adCount", 3), bridge.queryAdState(app, map("adKey", "x", "slotid", "s")));
        assertTrue(bridge.createViewHandle(null) instanceof NativeAdProxy);
    }
}
