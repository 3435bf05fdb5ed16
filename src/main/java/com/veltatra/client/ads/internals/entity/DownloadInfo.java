/*
 * Holds what a DownloadTask reads: the URL, the package and app names, and the ad bean that
 * supplies the file hash. adKey and clickId can be set but have no getter.
 */
package com.veltatra.client.ads.internals.entity;

/**
 * What a download task needs: the URL, the app, and the ad bean that the download came from.
 */
public class DownloadInfo {
    private String adKey;
    private String downloadUrl;
    private String packageName;
    private String appName;
    private String clickId;
    /**
     * DownloadTask.connect takes the file hash from this bean first.
     */
    private AdBean adBean;
    /**
     * This bean's file hash is used only when adBean is null; with neither hash, the file is named
     * after the URL's last path segment.
     */
    private AdBeanNormal normalAdBean;

    public void setAdKey(String adKey) {
        this.adKey = adKey;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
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

    public void setClickId(String clickId) {
        this.clickId = clickId;
    }

    public AdBean getAdBean() {
        return adBean;
    }

    public void setAdBean(AdBean adBean) {
        this.adBean = adBean;
    }

    public AdBeanNormal getNormalAdBean() {
        return normalAdBean;
    }

    public void setNormalAdBean(AdBeanNormal normalAdBean) {
        this.normalAdBean = normalAdBean;
    }
}
