/*
 * Implements the host-facing API on the process-wide AdManager and AdCache. initSdk stores
 * settings that getAdConfig reads back. loadAdData fills a slot's cache, which requestNativeAds,
 * reportAdEvent, queryAdState and the view handles read, so ads must be loaded before they can be
 * requested or tracked.
 */
package com.veltatra.client.ads.internals.sdkbridge;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.util.SparseArray;

import com.veltatra.client.ads.internals.AdManager;
import com.veltatra.client.ads.internals.entity.AdBean;
import com.veltatra.client.ads.internals.entity.ClickPosition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The plug-in's entry, loaded by the host. Map keys are listed in README.md.
 */
public class SdkBridge implements SdkBridgeApi {

    @Override
    public ServiceLifecycle createService(Service service) {
        // Every call makes a new ServiceProxy, but each wraps the instance that
        // DownloadServiceSingle.getInstance returns.
        return new ServiceProxy(DownloadServiceSingle.getInstance(service));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void initSdk(Context context, Map args) {
        AdManager adManager = AdManager.getInstance();
        // A missing or non-Boolean value counts as false.
        adManager.browserDownloadEnabled = Boolean.TRUE.equals(args.get("browserDownload"));
        // The generic part of this cast is unchecked; a value that is not a Class fails with
        // ClassCastException.
        adManager.serviceClass = (Class<Service>) args.get("serviceClass");
        adManager.packageListener = (AdManager.PackageListener) args.get("packageListener");
    }

    /**
     * Gives back the settings that initSdk took.
     */
    @Override
    public Map getAdConfig(Context context, Map map) {
        // Reads the singleton live, so the result reflects the latest initSdk.
        AdManager adManager = AdManager.getInstance();
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("browserDownload", adManager.browserDownloadEnabled);
        config.put("serviceClass", adManager.serviceClass);
        config.put("packageListener", adManager.packageListener);
        return config;
    }

    /**
     * Caches the "ads" of the slot and makes their keys active. Ads with an apk URL are cached for
     * download too. Returns the slot's "adCount".
     */
    @Override
    public Map loadAdData(Context context, Map map) {
        String slotId = (String) map.get("slotid");
        // The map must hold an "ads" list, and each item must be a Map.
        for (Object item : (List) map.get("ads")) {
            Map ad = (Map) item;
            AdBean adBean = new AdBean();
            adBean.setAdKey((String) ad.get("adKey"));
            adBean.setAppName((String) ad.get("appName"));
            adBean.setPackageName((String) ad.get("packageName"));
            adBean.setApkUrl((String) ad.get("apkUrl"));
            // When an ad has no "trackUrls", it gets an empty SparseArray; when it has them, their
            // keys must be Integer event values.
            SparseArray<List<String>> trackUrls = new SparseArray<List<String>>();
            if (ad.get("trackUrls") != null) {
                for (Object entry : ((Map) ad.get("trackUrls")).entrySet()) {
                    Map.Entry urls = (Map.Entry) entry;
                    trackUrls.put((Integer) urls.getKey(), (List<String>) urls.getValue());
                }
            }
            adBean.setTrackUrls(trackUrls);
            AdCache.addAdBean(adBean, slotId);
            // Only ads with an apk URL go in the download cache.
            if (adBean.getApkUrl() != null) {
                AdCache.addClickVideoBean(adBean, slotId);
            }
            AdCache.addActiveKey(adBean.getAdKey(), slotId);
        }
        return adCount(slotId);
    }

    /**
     * Gives the slot's first two ads as NativeAdViewProxy objects, or an error when the slot has
     * none.
     */
    @Override
    public Map requestNativeAds(Context context, Map args) {
        String slotId = (String) args.get("slotid");
        int count = AdCache.getAdCount(slotId);
        if (count == 0) {
            // With no ad cached, the result carries error code 1 and no "nativeAds".
            return new AdResultBuilder().withErrorCode(1).withErrorMessage("no ad cached for slot " + slotId).toMap();
        }
        List<Object> nativeAds = new ArrayList<Object>();
        nativeAds.add(newViewProxy(AdCache.getFirstAd(slotId), slotId));
        // At most two proxies are returned, however many ads the slot holds.
        if (count > 1) {
            nativeAds.add(newViewProxy(AdCache.getSecondAd(slotId), slotId));
        }
        return new AdResultBuilder().withNativeAds(nativeAds).toMap();
    }

    private NativeAdViewProxy newViewProxy(AdBean adBean, String slotId) {
        NativeAdViewProxy proxy = new NativeAdViewProxy();
        // Each proxy gets its own tracker bound to one ad and its slot.
        proxy.setNativeAdTracker(new CachedAdTracker(adBean, slotId));
        return proxy;
    }

    /**
     * Tracks a "progress" event of the ad, or, without a progress, a touch at the click position
     * in the map.
     */
    @Override
    public Map reportAdEvent(Context context, Map map) {
        String adKey = (String) map.get("adKey");
        String slotId = (String) map.get("slotid");
        // "value" must be an Integer; a missing one fails on unboxing.
        int value = (Integer) map.get("value");
        if (map.get("progress") != null) {
            AdCache.trackProgress(adKey, value, (Integer) map.get("progress"), slotId);
        } else {
            ClickPosition position = new ClickPosition();
            position.downX = (Integer) map.get("downX");
            position.downY = (Integer) map.get("downY");
            position.upX = (Integer) map.get("upX");
            position.upY = (Integer) map.get("upY");
            position.width = (Integer) map.get("width");
            position.height = (Integer) map.get("height");
            AdCache.trackTouch(adKey, value, position, slotId);
        }
        // Returns null whichever branch ran.
        return null;
    }

    @Override
    public Map queryAdState(Context context, Map map) {
        Map<String, Object> state = adCount((String) map.get("slotid"));
        // AdCacheTest shows an active key is found from any slot id.
        state.put("active", AdCache.isActiveKey((String) map.get("adKey"), (String) map.get("slotid")));
        return state;
    }

    private Map<String, Object> adCount(String slotId) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("adCount", AdCache.getAdCount(slotId));
        return result;
    }

    @Override
    public AdViewHandle createViewHandle(Activity activity) {
        // Both handle factories return a new NativeAdProxy and do not use the activity.
        return new NativeAdProxy();
    }

    @Override
    public AdViewHandle createNativeViewHandle(Activity activity) {
        return new NativeAdProxy();
    }
}
