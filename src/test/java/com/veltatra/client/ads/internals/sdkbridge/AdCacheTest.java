/*
 * Tests AdCache both directly and through the bridge against the tracking server, using the
 * bridge, app, server and helper methods of BridgeTestBase. The cases cover active keys, lookups
 * and what a miss returns, clearing one ad or a whole slot, and how placeholders in tracking URLs
 * are filled.
 */
package com.veltatra.client.ads.internals.sdkbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.veltatra.client.ads.internals.entity.AdBean;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

public class AdCacheTest extends BridgeTestBase {

    private static AdBean bean(String adKey) {
        AdBean bean = new AdBean();
        bean.setAdKey(adKey);
        return bean;
    }

    @Test
    public void activeKeys() {
        AdCache.addActiveKey("k", "s");
        // Active keys are found whatever slot id is asked.
        assertTrue(AdCache.isActiveKey("k", "other slot"));
        AdCache.removeActiveKey("k", "s");
        assertFalse(AdCache.isActiveKey("k", "s"));
        AdCache.addActiveKey("k", "s");
        // Clearing a whole slot also drops its active keys.
        AdCache.clearCached(true, null, "s");
        assertFalse(AdCache.isActiveKey("k", "s"));
    }

    @Test
    public void lookupsAndMisses() {
        AdBean first = bean("a");
        AdBean second = bean("b");
        AdCache.addAdBean(first, "s");
        AdCache.addAdBean(second, "s");
        AdCache.addClickVideoBean(second, "s");
        assertEquals(2, AdCache.getAdCount("s"));
        assertSame(first, AdCache.getFirstAd("s"));
        assertSame(second, AdCache.getSecondAd("s"));
        assertSame(second, AdCache.findAd("b", "s"));
        assertSame(second, AdCache.findClickVideoAd("b", "s"));
        // A miss in the ad lookups gives an empty AdBean with a null key, while a miss in the
        // click-video lookups gives null.
        assertNull(AdCache.findAd("x", "s").getAdKey());
        assertNull(AdCache.getFirstAd("empty").getAdKey());
        // "a" was never added to the click-video list.
        assertNull(AdCache.findClickVideoAd("a", "s"));
        assertNull(AdCache.findClickVideoAd("a", "empty"));
    }

    @Test
    public void clearOneAdOrTheSlot() {
        AdCache.addAdBean(bean("a"), "s");
        AdCache.addAdBean(bean("b"), "s");
        AdCache.addClickVideoBean(bean("b"), "s");
        // An unknown key clears nothing.
        AdCache.clearCached(false, "x", "s");
        assertEquals(2, AdCache.getAdCount("s"));
        // Clearing "a" leaves "b" first among the ads and still in the click-video list.
        AdCache.clearCached(false, "a", "s");
        assertEquals("b", AdCache.getFirstAd("s").getAdKey());
        assertEquals("b", AdCache.findClickVideoAd("b", "s").getAdKey());
        AdCache.clearCached(true, null, "s");
        assertEquals(0, AdCache.getAdCount("s"));
        assertNull(AdCache.findClickVideoAd("b", "s"));
    }

    @Test
    public void progressFillsPlaceholdersForListedValues() throws Exception {
        String url = server.url("/p?p=${PROGRESS}&ms=${UNIXMILLI}&s=${UNIX}");
        ad("a", "A", null, 101000, url);
        long before = System.currentTimeMillis();
        bridge.reportAdEvent(app, map("adKey", "a", "slotid", "s", "value", 101000, "progress", 40));
        // Splitting "GET /p?p=40&ms=...&s=... HTTP/1.1" on space, '?' and '&' puts p at index 2,
        // ms at 3 and s at 4.
        String[] query = server.take().split("[ ?&]");
        assertEquals("p=40", query[2]);
        // substring(3) drops "ms=" to leave the milliseconds.
        long millis = Long.parseLong(query[3].substring(3));
        assertTrue(millis >= before && millis <= System.currentTimeMillis());
        // UNIX comes from the same timestamp as UNIXMILLI, so 12345 ms gives s=12.
        assertEquals("s=" + millis / 1000, query[4]);

        ad("b", "B", null, 101001, url);
        bridge.reportAdEvent(app, map("adKey", "b", "slotid", "s", "value", 101001, "progress", 40));
        // 101001 is not a value whose placeholders get filled, so the URL arrives unchanged.
        assertEquals("GET /p?p=${PROGRESS}&ms=${UNIXMILLI}&s=${UNIX} HTTP/1.1", server.take());
    }

    @Test
    public void touchFillsCoordinatesOnlyWhenAllFourArePresent() throws Exception {
        ad("a", "A", null, 102012, server.url("/t?d=${DOWN_X},${DOWN_Y}&u=${UP_X},${UP_Y}"));
        // This URL lacks ${UP_Y}, so none of its coordinates are filled, but the width and height
        // are still appended as ay_w and ay_h.
        ad("b", "B", null, 102012, server.url("/t?d=${DOWN_X},${DOWN_Y}&u=${UP_X}"));
        for (String adKey : new String[]{"a", "b"}) {
            bridge.reportAdEvent(app, map("adKey", adKey, "slotid", "s", "value", 102012,
                    "downX", 1, "downY", 2, "upX", 3, "upY", 4, "width", 720, "height", 1280));
        }
        // A set is compared because the two requests may arrive in either order.
        assertEquals(new HashSet<String>(Arrays.asList(
                "GET /t?d=1,2&u=3,4&ay_w=720&ay_h=1280 HTTP/1.1",
                "GET /t?d=${DOWN_X},${DOWN_Y}&u=${UP_X}&ay_w=720&ay_h=1280 HTTP/1.1")),
                new HashSet<String>(Arrays.asList(server.take(), server.take())));
    }
}
