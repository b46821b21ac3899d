/*
 * Collects ad and in-app-purchase callbacks, records ad revenue and per-day ad counts in
 * UserPrefs, and forwards each callback to one static Listener. onAppOpen should run first on each
 * launch: it stores the activation time once, bumps the daily open counter and loads three
 * manifest meta-data values that the impression and reward handlers pass to
 * UnityAdjust.adjustTrackEvent. Revenue goes to a running total and, for the first
 * getAdRevenueDays days, to per-day keys. Interstitial and rewarded ads also feed countAdEvents,
 * which emits milestone events through sendAdCountingPoint. Every day-based key derives from
 * getAppOpenDays, so all of them depend on the stored activation time.
 */
package com.zenbevio.melteno;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dralerix.melteno.template.DDJni;
import com.dralerix.melteno.template.UnityFB;
import com.dralerix.melteno.template.UnityFirebase;
import com.dralerix.melteno.template.Utils;
import com.lanvavo.diguogameshow.FGHelper;
import com.ixnotia.admediation.common.DGAdUtils;
import com.raldefen.android.common.support.ADSupport;
import com.zenbevio.melteno.iap.IUnityPurchase;
import com.zenbevio.melteno.iap.IUnitySkuDetails;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitySta {
    public static Listener getListener() {
        return sListener;
    }

    public static void setListener(Listener listener) {
        UnitySta.sListener = listener;
    }

    /**
     * Only one listener is held: setListener replaces it, and every forwarding method skips the
     * call while it is null.
     */
    private static Listener sListener;

    /**
     * Each array lists the counts at which countAdEvents emits an event for its category, and its
     * last element also caps how far that category's daily counter grows; a count of 1 never emits
     * because every array starts at 2.
     */
    private static final int[] haArr = new int[] {2, 3, 4, 5}; // ha, high grade ad
    private static final int[] fhaArr = new int[] {2, 3, 4, 5}; // fha, facebook high grade ad
    private static final int[] faArr = new int[] {2, 3, 4, 5}; // fa, facebook ad
    private static final int[] aArr = new int[] {2, 3, 4, 5, 6, 7, 8, 9, 10}; // a, any ad

    /**
     * countAdEvents works on 1-based days, so a value of 2 limits counting to day1 and day2 keys.
     */
    private static final int nMaxCountingDays = 2;

    private static boolean sAdRevenueEnabled = false;

    /**
     * The total and the per-day keys are written as strings by UserPrefs.setDoubleForKey, so they
     * must be read with getDoubleForKey rather than a float getter.
     */
    private static final String kAdRevenue = "ad_revenue";
    private static final String kAdRevenueFormat = "ad_revenue_%d";

    private static final int nAdRevenueDays = 2;
    /**
     * Number of 0-based days, starting from activation, for which onAdRevenue also writes a
     * per-day key; with 2, only ad_revenue_0 and ad_revenue_1 are ever written.
     */
    private static int sAdRevenueDays = nAdRevenueDays;

    public static boolean isAdRevenueEnabled() {
        return sAdRevenueEnabled;
    }

    public static void setAdRevenueEnabled(boolean adRevenueEnabled) {
        sAdRevenueEnabled = adRevenueEnabled;
    }

    public static int getAdRevenueDays() {
        return sAdRevenueDays;
    }

    public static void setAdRevenueDays(int adRevenueDays) {
        sAdRevenueDays = adRevenueDays;
    }

    // 获取token id
    public static int getTokenId(String token) {
        // A parse failure, a missing "id" or a non-numeric "id" ends in -1 because JSONException
        // is swallowed; e.g. {"id":7} gives 7 and "abc" gives -1.
        try {
            final JSONObject json = new JSONObject(token);
            if (json.has("id")) {
                return json.getInt("id");
            }
        } catch (JSONException e) {
        }
        return -1;
    }

    /**
     * Prefers FGHelper.getIDFA and falls back to FGHelper.getUUID when that is null or empty.
     */
    public static String getAdId() {
        String adId = FGHelper.getIDFA();
        if (!TextUtils.isEmpty(adId)) {
            return adId;
        }

        return FGHelper.getUUID();
    }

    private static final String kAppActivateTime = "device_activate_time";
    private static final String kAppOpens = "app_opens";

    public static long getAppActivateTime() {
        // The time is kept as a string-encoded double, so it is read through getDoubleForKey and
        // cast back to long.
        long activateTime = (long)UserPrefs.getDoubleForKey(kAppActivateTime, 0);
        // Before onAppOpen has stored a time, the current time is returned, so getAppOpenDays
        // reports day 0.
        if (activateTime <= 0) { // 激活时间有可能为0
            activateTime = System.currentTimeMillis();
        }

        return activateTime;
    }

    // 自激活以来的天数，从0开始
    public static int getAppOpenDays() {
        final long cur = System.currentTimeMillis();
        final long activate = getAppActivateTime();
        // Guards against a clock set back before the stored activation time, which would otherwise
        // give a negative day.
        if (cur < activate) {
            return 0;
        }

        // Counts whole elapsed 24-hour periods, not calendar days: activated at 23:00 and checked
        // at 01:00 the next day still gives 0, while 30 hours after activation gives 1.
        return (int) ((cur - activate) / (24 * 60 * 60 * 1000));
    }

    // 当天打开的次数
    public static int getAppOpenTimesDaily() {
        return UserPrefs.getIntegerForKeyDaily(kAppOpens, 0);
    }

    public static void onAppOpen() {
        // Only the first call stores the activation time, so later launches keep counting from the
        // original day.
        if (UserPrefs.getDoubleForKey(kAppActivateTime, 0) == 0) {
            UserPrefs.setDoubleForKey(kAppActivateTime, System.currentTimeMillis());
        }
        UserPrefs.addIntegerForKeyDaily(kAppOpens, 1);

        // These fields stay empty until this runs, and the impression and reward handlers skip
        // UnityAdjust tracking while they are empty.
        adjust_ad_banner = DGAdUtils.getMetaData(Utils.getContext(), "com.melteno.adjust.event.ad_banner");
        adjust_ad_fs = DGAdUtils.getMetaData(Utils.getContext(), "com.melteno.adjust.event.ad_fs");
        adjust_ad_video = DGAdUtils.getMetaData(Utils.getContext(), "com.melteno.adjust.event.ad_video");
    }

    public static String getCountryCode() {
        return UserPrefs.getStringForKey(kCountryCode, "");
    }

    public static void setCountryCode(String countryCode) {
        // Skips the write when the value is unchanged.
        if (!countryCode.equals(getCountryCode())) {
            UserPrefs.setStringForKey(kCountryCode, countryCode);
        }
    }

    public static double getAdRevenue() {
        return UserPrefs.getDoubleForKey(kAdRevenue, 0);
    }

    public static double getAdRevenueOnDay(int iDay) {
        return UserPrefs.getDoubleForKey(String.format(kAdRevenueFormat, iDay), 0);
    }

    /**
     * Sums the per-day keys for days 0 through iDay-1; e.g. iDay 2 returns ad_revenue_0 plus
     * ad_revenue_1, and days at or beyond getAdRevenueDays add 0 because they were never written.
     */
    public static double getAdRevenuesToDay(int iDay) {
        double rv = 0;
        for (int i = 0; i < iDay; i++) {
            rv += getAdRevenueOnDay(i);
        }

        return rv;
    }

    public static void onAdImpressionEvent(@NonNull ADSupport.AdInfo adInfo, @Nullable String segment) {
        // Rewarded ads are left out here because onAdRewarded records their revenue when the
        // reward fires.
        if (!adInfo.isRewardedAd()) {
            onAdRevenue(adInfo);
        }

        if (adInfo.isFullScreenAd()) {
            // Both last_ and playing_ keys are set; onAdDidDismiss later clears only
            // playing_ad_id, so the last ad stays in crash reports while playing_ad_id marks an ad
            // still on screen.
            Map<String, String> map = new HashMap<>();
            map.put("last_ad_type", adInfo.getAdType());
            map.put("last_ad_id", adInfo.getTransactionId());
            map.put("playing_ad_type", adInfo.getAdType());
            map.put("playing_ad_id", adInfo.getTransactionId());
            UnityFirebase.setCrashlyticsCustomKeys(map);
        }

        // Banners and interstitials each trigger their own meta-data event, and only interstitials
        // reach countAdEvents from here; rewarded ads are counted in onAdRewarded.
        if (adInfo.isBanner()) {
            if (!TextUtils.isEmpty(adjust_ad_banner)) {
                UnityAdjust.adjustTrackEvent(adjust_ad_banner);
            }
        } else if (adInfo.isInterstitialAd()) {
            if (!TextUtils.isEmpty(adjust_ad_fs)) {
                UnityAdjust.adjustTrackEvent(adjust_ad_fs);
            }
            countAdEvents(adInfo);
        }

        if (sListener != null) sListener.onAdImpression(adInfo, segment);
    }

    private static String adjust_ad_video = "";
    private static String adjust_ad_banner = "";
    private static String adjust_ad_fs = "";

    public static void onAdRewarded(@NonNull ADSupport.AdInfo adInfo, @Nullable String segment) {
        // Revenue is recorded on every reward callback, separately from the impression path.
        onAdRevenue(adInfo);

        if (!TextUtils.isEmpty(adjust_ad_video)) {
            UnityAdjust.adjustTrackEvent(adjust_ad_video);
        }
        if (sListener != null) sListener.onAdRewarded(adInfo, segment);
        countAdEvents(adInfo);
    }

    public static void onAdDidClick(@NonNull ADSupport.AdInfo adInfo, @Nullable String segment) {
        if (sListener != null) sListener.onAdDidClick(adInfo, segment);
    }

    public static void onAdDidDismiss(@NonNull ADSupport.AdInfo adInfo, @Nullable String segment) {
        if (adInfo.isFullScreenAd()) {
            UnityFirebase.setCrashlyticsCustomKey("playing_ad_id", "");
        }
        if (sListener != null) sListener.onAdDidDismiss(adInfo, segment);
    }

    public static void onIapStartPurchase(@NonNull String sku, @Nullable IUnitySkuDetails skuDetails) {
        if (sListener != null) sListener.onIapStartPurchase(sku, skuDetails);
    }

    public static void onIapPurchaseEvent(IUnityPurchase purchase, IUnitySkuDetails skuDetails) {
        if (sListener != null) sListener.onIapPurchased(purchase, skuDetails);
    }

    public static void onIabPurchaseFailed(@NonNull String sku, @Nullable IUnitySkuDetails skuDetails, @Nullable String error) {
        if (sListener != null) sListener.onIabPurchaseFailed(sku, skuDetails, error);
    }

    private static final String kCountryCode = "countryCode";

    private static void onAdRevenue(@NonNull ADSupport.AdInfo adInfo) {
        // Does nothing unless setAdRevenueEnabled(true) was called.
        if (!isAdRevenueEnabled()) return;

        // Scales the reported price by 0.001 before adding; e.g. a getPrice of 2.5 adds 0.0025.
        double price = adInfo.getPrice() * 0.001;

        // 广告收入，统计全部
        double adRevenue = UserPrefs.getDoubleForKey(kAdRevenue, 0);
        adRevenue += price;
        UserPrefs.setDoubleForKey(kAdRevenue, adRevenue);

        // 广告收入，以天计费
        int iDays = getAppOpenDays();
        // Per-day keys are 0-based, so the activation day writes ad_revenue_0; once getAppOpenDays
        // reaches getAdRevenueDays, only the total keeps growing.
        if (iDays < getAdRevenueDays()) {
            String key = String.format(kAdRevenueFormat, iDays);
            adRevenue = UserPrefs.getDoubleForKey(key, 0);
            adRevenue += price;

            UserPrefs.setDoubleForKey(key, adRevenue);
        }
    }

    /**
     * Keys read as "day", the 1-based day number, then the category suffix; e.g. day1ha or day2a.
     */
    private final static String kAdCountingFormat = "day%d%s";

    private static void countAdEvents(@NonNull ADSupport.AdInfo adInfo) {
        int iDays = getAppOpenDays() + 1; // 本地`days from first open`从0开始
        if (iDays > nMaxCountingDays) return; // 只统计前几天

        // Only interstitial and rewarded ads are counted; any other AdInfo returns without a
        // change.
        if (adInfo.isInterstitialAd() || adInfo.isRewardedAd()) {
            String key;
            int iCount;
            {
                // The blocks below are independent, so one ad can advance the ha, fha, fa and a
                // counters together.
                if (adInfo.isHighGradeAd()) {
                    key = String.format(kAdCountingFormat, iDays, "ha"); // highgrade ad
                    iCount = UserPrefs.getIntegerForKey(key, 0);
                    iCount++;

                    // Once the counter reaches the array's last value it is no longer written, so
                    // it stops at 5 and no event repeats; e.g. the third high-grade ad on day 1
                    // stores 3 and sends day1ha3.
                    if (iCount <= haArr[haArr.length - 1]) {
                        UserPrefs.setIntegerForKey(key, iCount);

                        for (int i = 0; i < haArr.length; i++) {
                            if (haArr[i] == iCount) {
                                sendAdCountingPoint(String.format("%s%d", key, iCount));
                                break;
                            }
                        }
                    }
                }
            }
            {
                // fha needs both checks, so every fha increment comes with an ha increment above
                // and an fa increment below.
                if (adInfo.isFacebookAd() && adInfo.isHighGradeAd()) { // 高价广告
                    key = String.format(kAdCountingFormat, iDays, "fha"); // facebook h
                    iCount = UserPrefs.getIntegerForKey(key, 0);
                    iCount++;

                    if (iCount <= fhaArr[fhaArr.length - 1]) {
                        UserPrefs.setIntegerForKey(key, iCount);

                        for (int i = 0; i < fhaArr.length; i++) {
                            if (fhaArr[i] == iCount) {
                                sendAdCountingPoint(String.format("%s%d", key, iCount));
                                break;
                            }
                        }
                    }
                }

                if (adInfo.isFacebookAd()) {
                    key = String.format(kAdCountingFormat, iDays, "fa"); // facebook ad
                    iCount = UserPrefs.getIntegerForKey(key, 0);
                    iCount++;

                    if (iCount <= faArr[faArr.length - 1]) {
                        UserPrefs.setIntegerForKey(key, iCount);

                        for (int i = 0; i < faArr.length; i++) {
                            if (faArr[i] == iCount) {
                                sendAdCountingPoint(String.format("%s%d", key, iCount));
                                break;
                            }
                        }
                    }
                }
            }

            // Every counted ad reaches this counter, capped at 10; e.g. the tenth ad on day 2
            // sends day2a10, and later ads that day change nothing.
            key = String.format(kAdCountingFormat, iDays, "a"); // ad
            iCount = UserPrefs.getIntegerForKey(key, 0);
            iCount++;

            if (iCount <= aArr[aArr.length - 1]) {
                UserPrefs.setIntegerForKey(key, iCount);

                for (int i = 0; i < aArr.length; i++) {
                    if (aArr[i] == iCount) {
                        sendAdCountingPoint(String.format("%s%d", key, iCount));
                        break;
                    }
                }
            }
        }
    }

    private static void sendAdCountingPoint(@NonNull String event) {
        if (TextUtils.isEmpty(event)) return;

        // Sent with no parameters to both loggers before the Adjust token lookup.
        UnityFirebase.logEvent(event, null);
        UnityFB.logEvent(event, null);

        // The Adjust token comes from manifest meta-data named after the event, e.g.
        // com.melteno.adjust.event.day1a3. The event has already gone to UnityFirebase and UnityFB
        // even when no token is set.
        String fieldName = "com.melteno.adjust.event." + event;
        String adjust = DGAdUtils.getMetaData(Utils.getContext(), fieldName);
        if (!TextUtils.isEmpty(adjust)) {
            UnityAdjust.adjustTrackEvent(adjust);
        } else if (DDJni.isTestOn("DEBUG")) {
            DGAdUtils.toast("未配置:" + fieldName);
        }
    }
    
    /**
     * Receives every callback UnitySta forwards; the ad callbacks pass the segment string through
     * unchanged, and the purchase callbacks pass sku details that may be null.
     */
    public interface Listener {
        void onAdImpression(@NonNull ADSupport.AdInfo adInfo, @Nullable String segment);
        void onAdRewarded(@NonNull ADSupport.AdInfo adInfo, @Nullable String segment);
        void onAdDidClick(@NonNull ADSupport.AdInfo adInfo, @Nullable String segment);
        void onAdDidDismiss(@NonNull ADSupport.AdInfo adInfo, @Nullable String segment);

        void onIapStartPurchase(@NonNull String sku, @Nullable IUnitySkuDetails skuDetails);
        void onIapPurchased(@NonNull IUnityPurchase purchase, @Nullable IUnitySkuDetails skuDetails);
        void onIabPurchaseFailed(@NonNull String sku, @Nullable IUnitySkuDetails skuDetails, @Nullable String error);
    }
}
