/*
 * Routes numbered bridge calls to a NativeAdTracker: 1 tracks a click, 2 registers a view and 3
 * returns the ad's JSON.
 */
package com.veltatra.client.ads.internals.sdkbridge;

import android.view.View;

import com.veltatra.client.ads.internals.adviews.nativead.NativeAdTracker;
import com.veltatra.client.ads.internals.utils.ProxyBase;
import com.veltatra.client.ads.internals.utils.AdLog;

import org.json.JSONObject;

public class NativeAdViewProxy extends ProxyBase {

    /**
     * Must be set through setNativeAdTracker before any dispatch, because every call goes straight
     * to it.
     */
    private NativeAdTracker nativeAdTracker;

    @Override
    public Object dispatch(int funcId, ProxyBase.ProxyArgs args) {
        switch (funcId) {
            case 1:
                try {
                    // A click is tracked only when the second argument is a JSONObject; a null or
                    // any other payload tracks nothing. If tracking throws, it is retried once
                    // with a null payload.
                    Object payload = args.get(1);
                    if (payload!=null&&payload instanceof JSONObject){
                        trackClick((View) args.get(0), (JSONObject) payload);
                    }
                }catch (Throwable tr){
                    trackClick((View) args.get(0), null);
                    AdLog.error(String.format("NativeAd_onClicked error %s ", tr.getMessage()));
                }
                break;
            case 2:
                registerView((View) args.get(0));
                break;
            case 3: {
                return getAdJson();
            }
        }
        // Ids other than 1 to 3 do nothing and return null.
        return null;
    }

    public void trackClick(View view, JSONObject jsonObject) {
        nativeAdTracker.trackClick(view, jsonObject);
    }

    public void registerView(View view) {
        nativeAdTracker.registerView(view);
    }

    public JSONObject getAdJson() {
        return nativeAdTracker.getAdJson();
    }

    public void setNativeAdTracker(NativeAdTracker nativeAdTracker) {
        this.nativeAdTracker = nativeAdTracker;
    }
}
