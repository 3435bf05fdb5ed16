package com.veltatra.client.ads.internals.entity;

/**
 * Where a click went down and up, and the size of the clicked view.
 */
public class ClickPosition {
    public int downX;
    public int downY;
    public int upX;
    public int upY;
    /**
     * The size comes from the clicked view. The points come from the host's JSON or map.
     */
    public int width;
    public int height;
}
