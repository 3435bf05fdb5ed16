/*
 * Keeps process-wide caches, one per slot, of ad beans and of click-video beans, plus a set of
 * active ad keys kept both globally and by slot. Callers add beans and keys as ads load, look
 * beans up by position or by ad key, and drop one ad or a whole slot through clearCached.
 * downloadApk takes a click-video bean's APK URL and sends it to the browser, a host Service or
 * the in-process DownloadServiceSingle. trackProgress and trackTouch pick a bean's tracking URLs
 * for an event value, fill in placeholders and submit each URL as a request on TaskExecutor.
 */
package com.veltatra.client.ads.internals.sdkbridge;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseArray;

import com.veltatra.client.ads.internals.AdManager;
import com.veltatra.client.ads.internals.download.BrowserDownloader;
import com.veltatra.client.ads.internals.entity.AdBean;
import com.veltatra.client.ads.internals.entity.ClickPosition;
import com.veltatra.client.ads.internals.utils.AdLog;
import com.veltatra.client.ads.internals.utils.HashUtil;
import com.veltatra.client.net.TaskExecutor;
import com.veltatra.client.net.UrlRequest;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class AdCache {
    /**
     * Maps a slot id to its cached ads in arrival order; positions 0 and 1 are what getFirstAd and
     * getSecondAd return.
     */
    private static Map<String, List<AdBean>> adBeansBySlot = new ConcurrentHashMap<String, List<AdBean>>();
    /**
     * Maps a slot id to its click-video beans, which are looked up only by ad key; downloadApk and
     * DownloadServiceSingle read from here.
     */
    private static Map<String, List<AdBean>> clickVideoBeansBySlot = new ConcurrentHashMap<String, List<AdBean>>();
    /**
     * Holds every key added through addActiveKey, across all slots; keysBySlot records the slot of
     * each key so clearCached can remove one slot's share.
     */
    private static Set<String> activeKeys = new CopyOnWriteArraySet<String>();
    private static Map<String, Set<String>> keysBySlot = new ConcurrentHashMap<String, Set<String>>();// slot id -> active ad keys
    /**
     * Host download Service class, copied from AdManager on the first download and kept once it is
     * non-null.
     */
    private static Class<Service> serviceClass;

    /**
     * Empty or null keys are ignored. The slot's set is created on first use, and adding a key
     * twice leaves one copy in each set.
     */
    public static void addActiveKey(String key, String slotId) {
        if (!TextUtils.isEmpty(key)) {
            activeKeys.add(key);
            if (keysBySlot.get(slotId) == null) {
                keysBySlot.put(slotId, new HashSet<String>());
            }
            keysBySlot.get(slotId).add(key);
        }
    }
    /**
     * The slot's set is touched only when the key was in the global set, so a key missing there
     * also stays in its slot's set.
     */
    public static void removeActiveKey(String key, String slotId) {
        if (!TextUtils.isEmpty(key)) {
            if (activeKeys.contains(key)) {
                activeKeys.remove(key);
                if (keysBySlot.get(slotId) != null)
                    keysBySlot.get(slotId).remove(key);
            }
        }
    }
    /**
     * Only the global set is searched and slotId is not consulted, so a key active under any slot
     * counts. An empty or null key gives false.
     */
    public static boolean isActiveKey(String key, String slotId) {
        boolean found = false;
        if (!TextUtils.isEmpty(key)) {
            Iterator<String> itor = activeKeys.iterator();
            while (itor.hasNext()) {
                String akey = itor.next();
                if (key.equals(akey)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }
    /**
     * Returns zero for a slot that was never filled or has been fully cleared.
     */
    public static int getAdCount(String slotId) {
        if (adBeansBySlot.get(slotId) == null) {
            return 0;
        } else {
            return adBeansBySlot.get(slotId).size();
        }
    }
    /**
     * Beans are appended, so the first bean added for a slot stays at position 0 until it is
     * removed; duplicates are kept.
     */
    public static void addAdBean(AdBean adBean, String slotId) {
        if (adBeansBySlot.get(slotId) == null) {
            adBeansBySlot.put(slotId, new LinkedList<AdBean>());
        }
        adBeansBySlot.get(slotId).add(adBean);
    }
    public static void addClickVideoBean(AdBean adBean, String slotId) {
        if (clickVideoBeansBySlot.get(slotId) == null) {
            clickVideoBeansBySlot.put(slotId, new LinkedList<AdBean>());
        }
        clickVideoBeansBySlot.get(slotId).add(adBean);
    }

    /**
     * With fullyClear, the slot's keys, click-video beans and ads are all dropped and key is
     * unused. Otherwise only the ad that findAd picks by key is removed from the slot's ad list,
     * and the slot's keys and click-video beans stay.
     */
    public static void clearCached(boolean fullyClear, String key, String slotId) {
        AdLog.debug("clear cached start");
        if (fullyClear) {
            if (keysBySlot.get(slotId) != null) {
                // The slot's keys leave the global set too; the rest of it is cleared once no
                // slot has any keys left.
                activeKeys.removeAll(keysBySlot.get(slotId));
                keysBySlot.get(slotId).clear();
                keysBySlot.remove(slotId);
                if (keysBySlot.size() == 0) {
                    activeKeys.clear();
                }
            }

            if (clickVideoBeansBySlot.get(slotId) != null) {
                clickVideoBeansBySlot.get(slotId).clear();
                clickVideoBeansBySlot.remove(slotId);
            }
            if (adBeansBySlot.get(slotId) != null) {
                adBeansBySlot.get(slotId).clear();
                adBeansBySlot.remove(slotId);
            }
        } else {
            if (adBeansBySlot.get(slotId) != null) {
                // findAd never returns null; when nothing matches it returns a new empty bean, and
                // remove then looks for that bean in the list.
                final AdBean adBean = findAd(key, slotId);
                adBeansBySlot.get(slotId).remove(adBean);
            }
        }
        AdLog.debug("clear cached end");
    }

    public static AdBean getFirstAd(String slotId) {
        return getAdAt(0, slotId);
    }
    public static AdBean getSecondAd(String slotId) {
        return getAdAt(1, slotId);
    }

    /**
     * A position out of range gives a new empty AdBean instead of null. For example, a slot
     * holding one ad answers getSecondAd (position 1) with an empty bean, because size 1 <= 1.
     */
    private static AdBean getAdAt(int position, String slotId) {
        if (adBeansBySlot.get(slotId) == null || adBeansBySlot.get(slotId).size() <= position) {
            return new AdBean();
        }
        return adBeansBySlot.get(slotId).get(position);
    }

    /**
     * Scans the slot's ads by ad key, and the first match wins. No slot or no match gives a new
     * empty AdBean, so callers need no null check. key must be non-null once the slot has ads,
     * because key.equals is called on it.
     */
    public static AdBean findAd(String key, String slotId) {
        if (adBeansBySlot.get(slotId) == null || adBeansBySlot.get(slotId).size() <= 0) {
            return new AdBean();
        }
        for (AdBean bean : adBeansBySlot.get(slotId)) {
            if (key.equals(bean.getAdKey())) {
                return bean;
            }
        }
        return new AdBean();
    }

    /**
     * Runs the same scan as findAd over click-video beans, but a miss returns null, which
     * downloadApk and DownloadServiceSingle test for.
     */
    public static AdBean findClickVideoAd(String key, String slotId) {
        if (clickVideoBeansBySlot.get(slotId) == null || clickVideoBeansBySlot.get(slotId).size() <= 0) {
            return null;
        }
        for (AdBean bean : clickVideoBeansBySlot.get(slotId)) {
            if (key.equals(bean.getAdKey())) {
                return bean;
            }
        }
        return null;
    }

    /**
     * adKey picks the cached bean, which holds the download URL. If the browser accepts the URL,
     * no download service is used.
     */
    static void downloadApk(Context context, String adKey, int comeFrom, String slotId) {
        // This tests whether any slot has click-video beans; a slot with none still reaches
        // findClickVideoAd and gets null.
        if (clickVideoBeansBySlot.size() == 0) {
            AdLog.debug("clickVideoBeansBySlot.size() is 0");
        } else {
            AdBean ad = findClickVideoAd(adKey, slotId);
            if (ad == null) {
                AdLog.debug("adbean is null");
            } else {
                String url = ad.getApkUrl();
                if (url == null) {
                    AdLog.debug("adbean apkUrl is null");
                } else if (AdManager.getInstance().browserDownloadEnabled && new BrowserDownloader().tryDownload(context.getPackageManager(), context, url)) {
                    AdLog.debug("download apk by browser!");
                } else {
                    String pkgName = ad.getPackageName();
                    // The file hash is set only when the bean has no app name. It is taken from
                    // the package name when one is present, and otherwise from the URL.
                    if (ad.getAppName() == null) {
                        try {
                            if (!TextUtils.isEmpty(pkgName))
                                ad.setFileHash(HashUtil.hash(pkgName));
                            else
                                ad.setFileHash(HashUtil.hash(url));
                        } catch (NoSuchAlgorithmException e) {
                            AdLog.error(e.getMessage());
                        }
                    }
                    // Only a non-null class is cached, so each call asks AdManager again while it
                    // has none.
                    if (serviceClass == null) {
                        serviceClass = AdManager.getInstance().serviceClass;
                    }
                    if (serviceClass != null) {
                        // These extras are the keys that DownloadServiceSingle.onStartCommand
                        // reads. No normal flag is put, so it takes the slot path and finds the
                        // bean again through findClickVideoAd with adKey and slotId.
                        Intent intent = new Intent(context, serviceClass);
                        intent.putExtra("downloadUrl", url);
                        intent.putExtra("downloadPackageName", pkgName);
                        intent.putExtra("downloadAppName", ad.getAppName());
                        intent.putExtra("downloadAdKey", adKey);
                        intent.putExtra("comeFrom", comeFrom);
                        intent.putExtra("slotid", slotId);

                        context.startService(intent);
                    } else {
                        // Without a host Service, the singleton runs in-process. getInstance
                        // registers its receivers on first use, and onStartCommand is called
                        // directly with the same extras; its return value is ignored.
                        DownloadServiceSingle downloadService = DownloadServiceSingle.getInstance(context);

                        Intent intent = new Intent();
                        intent.putExtra("downloadUrl", url);
                        intent.putExtra("downloadPackageName", pkgName);
                        intent.putExtra("downloadAppName", ad.getAppName());
                        intent.putExtra("downloadAdKey", adKey);
                        intent.putExtra("comeFrom", comeFrom);
                        intent.putExtra("slotid", slotId);
                        downloadService.onStartCommand( intent,0,0);
                    }
                }
            }
        }
    }

    /**
     * value selects a list of URLs from the bean's track URL SparseArray. A missing bean, list or
     * value ends the call without sending any request.
     */
    static void trackProgress(String key, int value, int progress, String slotId) {
        if (adBeansBySlot.size() == 0) {
            return;
        }
        AdBean ad = findAd(key, slotId);
        SparseArray<List<String>> trackUrls = ad.getTrackUrls();
        if (trackUrls==null||trackUrls.size() == 0) {
            return;
        }
        List<String> urls = trackUrls.get(value);
        if (urls == null || urls.size()==0) {
            return;
        }
        // Placeholders are filled only for these values, and URLs for other values are sent
        // unchanged. Example: progress 40 turns p=${PROGRESS} into p=40, and at 1234567 ms ${UNIX}
        // becomes 1234.
        if (value == 101000 || value == 101002 || value == 101009 || value == 101052 || value == 100 || value == 0 || value == 2) {
            List<String> replacedUrls = new ArrayList<String>();
            for (String url : urls) {
                if (url.contains("${PROGRESS}")) {
                    url = url.replace("${PROGRESS}", String.valueOf(progress));
                }
                // ${UNIX} does not match inside ${UNIXMILLI}, so each token gets its own time
                // unit.
                if (url.contains("${UNIXMILLI}")) {
                    url = url.replace("${UNIXMILLI}", String.valueOf(System.currentTimeMillis()));
                }
                if (url.contains("${UNIX}")) {
                    url = url.replace("${UNIX}", String.valueOf(System.currentTimeMillis() / 1000));
                }
                replacedUrls.add(url);
            }
            urls = replacedUrls;
        }
        for(String url : urls){
            AdLog.debug(String.format("value %d url:%s", value, url));
            TaskExecutor.submit(new UrlRequest(url), null, null);
        }
    }

    /**
     * Uses the same lookup as trackProgress. position is read only for value 0 or 102012, and it
     * must then be non-null.
     */
    static void trackTouch(String key, int value, ClickPosition position, String slotId) {
        if (adBeansBySlot.size() == 0) {
            return;
        }
        AdBean ad = findAd(key, slotId);
        SparseArray<List<String>> trackUrls = ad.getTrackUrls();
        if (trackUrls==null||trackUrls.size() == 0) {
            return;
        }
        List<String> urls = trackUrls.get(value);
        if (urls == null || urls.size()==0) {
            return;
        }
        if (value == 0 || value == 102012) {
            List<String> replacedUrls = new ArrayList<String>();
            for (String url : urls) {
                // Coordinates are filled only when all four tokens appear; a URL with only some of
                // them keeps those tokens as written.
                if (url.contains("${DOWN_X}") && url.contains("${DOWN_Y}") && url.contains("${UP_X}") && url.contains("${UP_Y}")) {
                    url = url.replace("${DOWN_X}", String.valueOf(position.downX))
                            .replace("${DOWN_Y}", String.valueOf(position.downY))
                            .replace("${UP_X}", String.valueOf(position.upX))
                            .replace("${UP_Y}", String.valueOf(position.upY));
                }
                if (url.contains("${UNIXMILLI}")) {
                    url = url.replace("${UNIXMILLI}", String.valueOf(System.currentTimeMillis()));
                }
                if (url.contains("${UNIX}")) {
                    url = url.replace("${UNIX}", String.valueOf(System.currentTimeMillis() / 1000));
                }
                // Size parameters are appended to every URL for these values, whether or not
                // coordinates were filled: width 720 and height 1280 add &ay_w=720&ay_h=1280.
                url += String.format("&ay_w=%d&ay_h=%d", position.width, position.height);
                replacedUrls.add(url);
            }
            urls = replacedUrls;
        }


        for( String url : urls ) {
            TaskExecutor.submit(new UrlRequest(url), null, null);
        }
    }
}
