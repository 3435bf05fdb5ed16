/*
 * Entry points that an SDK implementation offers the host: a lifecycle delegate for a host
 * Service, setup, requests, reports and queries that take and return maps, and view handles bound
 * to an activity.
 */
package com.veltatra.client.ads.internals.sdkbridge;

import android.app.Activity;
import android.app.Service;
import android.content.Context;

import java.util.Map;

public interface SdkBridgeApi {

    ServiceLifecycle createService(Service service);

    void initSdk(Context context, Map args);

    Map requestNativeAds(Context context, Map args);

    Map getAdConfig(Context context, Map map);

    AdViewHandle createViewHandle(Activity activity);

    Map reportAdEvent(Context context, Map map);

    AdViewHandle createNativeViewHandle(Activity activity);

    Map queryAdState(Context context, Map map);

    Map loadAdData(Context context, Map map);
}
