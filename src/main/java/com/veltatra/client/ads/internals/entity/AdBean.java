package com.veltatra.client.ads.internals.entity;

import android.util.SparseArray;

import java.util.List;

/**
 * One cached ad. trackUrls maps an event value to the URLs to call for it. A new AdBean with no
 * fields set stands for "no ad".
 */
public class AdBean {
    private String adKey;
    private String apkUrl;
    private String packageName;
    private String appName;
    /**
     * When set, this names the downloaded apk file (see DownloadTask.connect).
     */
    private String fileHash;
    /**
     * Key: the event value, such as 102012 for touches. Value: URLs with ${...} placeholders.
     * loadAdData always sets this, as an empty array when the ad has none.
     */
    private SparseArray<List<String>> trackUrls;

    public String getAdKey() {
        return adKey;
    }

    public void setAdKey(String adKey) {
        this.adKey = adKey;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public SparseArray<List<String>> getTrackUrls() {
        return trackUrls;
    }

    public void setTrackUrls(SparseArray<List<String>> trackUrls) {
        this.trackUrls = trackUrls;
    }
}
