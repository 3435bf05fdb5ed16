/*
 * Shows the first cached ad of a slot as a TextView holding the ad's app name, added to an
 * Activity's content, and removes that view again on release.
 */
package com.veltatra.client.ads.internals.adviews.nativead;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltatra.client.ads.internals.sdkbridge.AdCache;
import com.veltatra.client.ads.internals.sdkbridge.NativeAdActions;

import java.util.Map;

/**
 * Shows the first cached ad of the "slotid" attribute in an Activity, and takes it away again.
 */
public class NativeAdPresenter implements NativeAdActions {

    private TextView adView;

    @Override
    public void show(Activity activity, Map attrs) {
        adView = new TextView(activity);
        // getFirstAd gives an empty AdBean for a slot with no ads, so its app name is null.
        adView.setText(AdCache.getFirstAd((String) attrs.get("slotid")).getAppName());
        activity.addContentView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void release() {
        // The checks let release run before show, or a second time, without failing.
        if (adView != null && adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        // Dropping the reference lets a later show start fresh.
        adView = null;
    }
}
