package com.veltatra.client.ads.internals.sdkbridge;

import com.veltatra.client.ads.internals.utils.ProxyBase;

/**
 * A view handle that the bridge hands to the host, driven by function ids.
 */
public interface AdViewHandle {

    /**
     * Arguments are read by position, and a missing one reads as null.
     */
    Object dispatch(int funcId, ProxyBase.ProxyArgs args);
}
