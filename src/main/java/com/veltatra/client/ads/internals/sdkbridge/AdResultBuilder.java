/*
 * Builds the result map passed back across the bridge with errorCode, errorMessage, type and
 * nativeAds; each chained setter replaces one entry.
 */
package com.veltatra.client.ads.internals.sdkbridge;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdResultBuilder {

    private final Map<String,Object> map = new HashMap<String,Object>();

    /**
     * All four keys are present from construction, so readers find every entry even when no setter
     * was called.
     */
    public AdResultBuilder() {
        //default values.
        map.put("errorCode",0);
        map.put("errorMessage","");
        map.put("type",0);
        map.put("nativeAds", null);
    }


    public AdResultBuilder withErrorCode(int errorCode) {
        map.put("errorCode", errorCode);
        return this;
    }

    public AdResultBuilder withErrorMessage(String errorMessage) {
        map.put("errorMessage", errorMessage);
        return this;
    }

    public AdResultBuilder withType(int type){
        map.put("type", type);
        return this;
    }

    public AdResultBuilder withNativeAds(List<Object> nativeAds) {
        map.put("nativeAds", nativeAds);
        return this;
    }

    /**
     * Returns the live map rather than a copy, so later with calls change the map that callers
     * already hold.
     */
    public Map<String,Object> toMap(){
        return map;
    }
}
