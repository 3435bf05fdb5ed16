/*
 * Two calls a native ad presenter answers: show in an activity, and release.
 */
package com.veltatra.client.ads.internals.sdkbridge;

import android.app.Activity;

import java.util.Map;

public interface NativeAdActions {

    void show(Activity activity, Map attrs);

    void release();
}
