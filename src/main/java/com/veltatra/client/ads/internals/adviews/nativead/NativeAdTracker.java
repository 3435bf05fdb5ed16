package com.veltatra.client.ads.internals.adviews.nativead;

import android.view.View;

import org.json.JSONObject;

/**
 * What the host can do with a native ad that it draws itself.
 */
public interface NativeAdTracker {

    /**
     * The JSON carries the click's coordinates. CachedAdTracker accepts null here.
     */
    void trackClick(View view, JSONObject jsonObject);

    void registerView(View view);

    JSONObject getAdJson();
}
