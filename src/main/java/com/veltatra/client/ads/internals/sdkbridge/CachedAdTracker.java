package com.veltatra.client.ads.internals.sdkbridge;

import android.view.View;

import com.veltatra.client.ads.internals.adviews.nativead.NativeAdTracker;
import com.veltatra.client.ads.internals.entity.AdBean;
import com.veltatra.client.ads.internals.entity.ClickPosition;
import com.veltatra.client.ads.internals.utils.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks one cached ad of a slot for a native ad that the host draws. A click is tracked as a
 * touch and then downloads the ad's apk.
 */
class CachedAdTracker implements NativeAdTracker {
    private final AdBean adBean;
    private final String slotId;

    CachedAdTracker(AdBean adBean, String slotId) {
        this.adBean = adBean;
        this.slotId = slotId;
    }

    /**
     * The coordinates come from the JSON's downX, downY, upX and upY, and are 0 without it.
     */
    @Override
    public void trackClick(View view, JSONObject jsonObject) {
        // registerView passes null, so a tap on the view reports all four coordinates as 0.
        JSONObject json = jsonObject == null ? new JSONObject() : jsonObject;
        ClickPosition position = new ClickPosition();
        // optInt gives 0 for a missing or non-numeric key.
        position.downX = json.optInt("downX");
        position.downY = json.optInt("downY");
        position.upX = json.optInt("upX");
        position.upY = json.optInt("upY");
        // Width and height are 0 if the view has not been laid out yet.
        position.width = view.getWidth();
        position.height = view.getHeight();
        // 102012 picks the ad's touch URLs. Their ${DOWN_X}, ${DOWN_Y}, ${UP_X} and ${UP_Y} are
        // filled from position.
        AdCache.trackTouch(adBean.getAdKey(), 102012, position, slotId);
        AdCache.downloadApk(view.getContext(), adBean.getAdKey(), 0, slotId);
    }

    @Override
    public void registerView(View view) {
        // Replaces any click listener the host set on the view.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick(v, null);
            }
        });
    }

    @Override
    public JSONObject getAdJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("adKey", adBean.getAdKey());
            json.put("appName", adBean.getAppName());
            json.put("packageName", adBean.getPackageName());
            json.put("apkUrl", adBean.getApkUrl());
            // put with a null value removes the key, so unset fields are missing from the JSON
            // rather than null.
            json.put("fileHash", adBean.getFileHash());
        } catch (JSONException e) {
            AdLog.error(e.getMessage());
        }
        return json;
    }
}
