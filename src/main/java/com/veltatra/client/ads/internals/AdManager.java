package com.veltatra.client.ads.internals;

import android.app.Service;

/**
 * Process-wide settings that the host hands in when the SDK starts.
 */
public class AdManager {
    private static AdManager instance;

    /**
     * Created on first use. The method is synchronized so that racing first calls share one
     * instance. The fields below are plain and are written by initSdk.
     */
    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /** Whether a browser may take an apk download before the download service does. */
    public boolean browserDownloadEnabled;
    /** The host's Service that runs downloads, or null to run them in process. */
    public Class<Service> serviceClass;
    /** Told of package installs, updates and removals. */
    public PackageListener packageListener;

    /**
     * Set through initSdk's "packageListener" and null when that key is absent.
     */
    public interface PackageListener {
        void onPackageChanged(String packageName, boolean replaced);

        void onPackageRemoved(String packageName);
    }
}
