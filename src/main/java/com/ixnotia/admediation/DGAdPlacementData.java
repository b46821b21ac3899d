/*
 * Parses one ad placement's JSON config into lookup tables plus per-country priority, strategy and
 * bidding data. build reads "platforms" into a platform-to-SDK-id map, then picks a single country
 * list (the user's country, then "all", then the first key) that fills both the eCPM prices and
 * the priority array. It keeps only strategies that yield group indexes for the user's country
 * code. DGAdStrategy.build and DGAdBidConfig.build receive the partly built instance, so they see
 * only the fields set before their call. The class has no setters; callers read it through getters
 * and lookups.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DGAdPlacementData {
    private boolean mIsSubs;
    private DGAdType mAdType;
    private DGAdOption mOption;
    private JSONObject mPlatforms;
    private DGAdStrategy[] mStrategies;
    private DGAdPriority[] mCountries;
    private DGAdBidConfig mBidConfig;

    // @Note
    // 广告平台ID到SDK广告位ID的映射表
    private Map<String, String> mToSdkId = new HashMap<String, String>();

    // @Note
    // 广告平台的eCPM映射表
    private Map<String, Double> mPrices = new HashMap<String, Double>();

    /**
     * True only for platforms whose entry held the platform's SDK placement key when collectSdkId
     * ran; a platform listed in "platforms" without that key returns false here.
     */
    public boolean contains(String adPlatformId) {
        return mToSdkId.containsKey(adPlatformId);
    }

    /**
     * Platforms absent from the chosen country list get 0.0, as do entries whose "ecpm" is missing
     * or not numeric, because collectPrices stores optDouble's default of 0.
     */
    public double getPrice(String platformId) {
        if (mPrices.containsKey(platformId)) {
            return mPrices.get(platformId);
        }
        return 0.0;
    }

    /**
     * 获取广告平台配置的具体信息
     * @param platformId 广告平台ID
     * @return 广告平台ID对应的具体信息，以key-value形式组织
     */
    public Map<String, Object> getPlatformInfo(String platformId) {
        if (mPlatforms.has(platformId)) {
            JSONObject jPlatform = mPlatforms.optJSONObject(platformId);
            Map<String, Object> mPlatform = DGAdUtils.jsonToMap(jPlatform);
            // Banner and Hbanner get a 320x50 size and Bbanner gets 300x250; every other ad type
            // gets no size keys.
            if (DGAdType.Banner == mAdType || DGAdType.Hbanner == mAdType || DGAdType.Bbanner == mAdType) {
                if (DGAdType.Bbanner != mAdType) {
                    mPlatform.put("adWidth", 320);
                    mPlatform.put("adHeight", 50);
                }
                else {
                    mPlatform.put("adWidth", 300);
                    mPlatform.put("adHeight", 250);
                }
            }
            return mPlatform;
        }
        return null;
    }

    /**
     * 获取SDK的广告位ID
     * @param adPlatformId 广告平台ID
     * @return SDK的广告位ID
     */
    public String getSdkId(String adPlatformId) {
        return mToSdkId.get(adPlatformId);
    }

    /**
     * 根据SDK的广告位ID反查广告平台ID
     */
    public String getPlatformId(String sdkId) {
        // Linear scan over the map. If two platforms share one SDK id, HashMap iteration order
        // decides which is returned. sdkId must be non-null.
        for (String adPlatformId : mToSdkId.keySet()) {
            if (sdkId.equals(mToSdkId.get(adPlatformId))) {
                return adPlatformId;
            }
        }
        return null;
    }

    /**
     * 获取广告平台的优先级信息
     * @param platformId 广告平台ID
     * @return 广告平台ID对应的广告优先级信息
     */
    public DGAdPriority getPriority(String platformId) {
        // Returns the first matching entry in list order. getPrice reads a map where a later
        // duplicate overwrites an earlier one, so for a platform listed twice the two lookups can
        // disagree.
        for (int i = 0; i < mCountries.length; i++) {
            DGAdPriority priority = mCountries[i];
            if (priority.getPlatformId().equals(platformId)) {
                return priority;
            }
        }
        return null;
    }

    public static DGAdPlacementData build(JSONObject jData, DGAdType adType, boolean isSubs) {
        DGAdPlacementData data = new DGAdPlacementData();
        data.mIsSubs = isSubs;
        data.mAdType = adType;
        // "platforms" is required: collectSdkId calls keys() on it, so a config without that
        // object makes build throw.
        data.mPlatforms = jData.optJSONObject("platforms");
        collectSdkId(data.mPlatforms, data.mToSdkId);
        JSONObject jOption = jData.optJSONObject("options");
        // Without "options", mOption stays null.
        if (jOption != null) {
            data.mOption = DGAdOption.build(jOption, isSubs);
        }
        JSONObject jCountries = jData.optJSONObject("countries");
        if (jCountries == null) {
            jCountries = new JSONObject();
        }
        // Lowercased with Locale.ROOT so the match does not depend on the device locale; keys
        // under "countries" must be lowercase to match.
        String ccode = DGAdUtils.getCountryCode().toLowerCase(Locale.ROOT);
        JSONArray jCountry = null;
        // @Note
        // 首选用用户地区
        if (jCountries.has(ccode)) {
            jCountry = jCountries.optJSONArray(ccode);
        }
        // @Note
        // 用户地区非法，尝试启用通用排序
        if (jCountry == null || jCountry.length() == 0) {
            // Example: with code "de" and {"us":[...],"all":[...]}, "de" is absent, so "all" is
            // used.
            jCountry = jCountries.optJSONArray("all");
        }
        // @Note
        // 再非法，选择第一个地区
        if (jCountry == null || jCountry.length() == 0) {
            // Only one more key is tried: whichever keys() yields first. If its array is also
            // empty, the empty priority array below results.
            Iterator<String> its = jCountries.keys();
            if (its.hasNext()) {
                String next = its.next();
                jCountry = jCountries.optJSONArray(next);
            }
        }
        // @Note
        // 收集ecpm
        if (jCountry != null && jCountry.length() > 0) {
            // Prices and priorities come from the same list, so getPrice and getPriority reflect
            // the same country.
            collectPrices(jCountry, data.mPrices);
            // @Note
            // 收集广告优先级
            List<DGAdPriority> priorities = new ArrayList<DGAdPriority>();
            for (int i = 0; i < jCountry.length(); i++) {
                JSONObject jPriority = jCountry.optJSONObject(i);
                priorities.add(DGAdPriority.build(jPriority));
            }
            data.mCountries = priorities.toArray(new DGAdPriority[priorities.size()]);
        }
        else {
            // An empty array rather than null, so getCountries and getPriority can iterate without
            // a null check.
            data.mCountries = new DGAdPriority[0];
        }
        JSONArray jStrategies = jData.optJSONArray("strategies");
        if (jStrategies == null) {
            jStrategies = new JSONArray();
        }
        ArrayList<DGAdStrategy> tmp = new ArrayList<DGAdStrategy>();
        for (int i = 0; i < jStrategies.length(); i++) {
            JSONObject jStrategy = jStrategies.optJSONObject(i);
            // Strategies with no indexes for this country are skipped silently; only built ones
            // with empty group indexes are logged.
            JSONArray indexs = DGAdStrategy.getIndexs(jStrategy, ccode);
            if (indexs != null && indexs.length() > 0) {
                // Strategies are built before the bid config, so mBidConfig is still null when
                // they receive data.
                DGAdStrategy strategy = DGAdStrategy.build(jStrategy, ccode, data);
                if (strategy.getGroupIndexs() != null && strategy.getGroupIndexs().length > 0) {
                    tmp.add(strategy);
                }
                else {
                    DGAdLog.d("%s 丢弃缓存组:%s", data.getAdType(), strategy.getGrade());
                }
            }
        }
        // Unlike mCountries, mStrategies stays null when no strategy survives, so getStrategies
        // can return null.
        if (!tmp.isEmpty()) {
            data.mStrategies = tmp.toArray(new DGAdStrategy[tmp.size()]);
        }
        JSONObject jBids = jData.optJSONObject("bids");
        if (jBids != null) {
            // Without "bids", mBidConfig stays null and hasBidding returns false.
            data.mBidConfig = DGAdBidConfig.build(jBids, ccode, data);
        }
        return data;
    }

    public boolean isSubs() {
        return mIsSubs;
    }

    public boolean hasBidding() {
        // True only when a bid config exists and lists at least one platform.
        return mBidConfig != null && !mBidConfig.getPlatforms().isEmpty();
    }

    public DGAdType getAdType() {
        return mAdType;
    }

    public DGAdOption getOption() {
        return mOption;
    }

    public JSONObject getPlatforms() {
        return mPlatforms;
    }

    public DGAdPriority[] getCountries() {
        return mCountries;
    }

    public DGAdStrategy[] getStrategies() {
        return mStrategies;
    }

    public DGAdBidConfig getBidConfig() {
        return mBidConfig;
    }

    /**
     * 收集广告平台的广告位ID
     * @param jPlatforms 广告平台配置信息
     * @param toSdkId 广告平台映射SDK广告位ID的映射表
     */
    public static void collectSdkId(JSONObject jPlatforms, Map<String, String> toSdkId) {
        for (Iterator<String> its = jPlatforms.keys(); its.hasNext(); ) {
            String adPlatformId = its.next();
            JSONObject jInfos = jPlatforms.optJSONObject(adPlatformId);
            if (jInfos != null) {
                // The key name looked up depends on the platform, as resolved through DGAdConfig.
                // Entries lacking it are logged and left out of the map. Entries that are not JSON
                // objects are skipped silently.
                String sdkPlacementKey = DGAdConfig.getSdkPlacementKey(DGAdConfig.getAdPlatform(adPlatformId));
                if (jInfos.has(sdkPlacementKey)) {
                    toSdkId.put(adPlatformId, jInfos.optString(sdkPlacementKey));
                }
                else {
                    DGAdLog.e("platformId=%s, kSdkPlacementId=%s", adPlatformId, sdkPlacementKey);
                }
            }
        }
    }

    /**
     * 收集广告平台的eCPM
     * @param jPriorities 广告平台优先级信息
     * @param Prices 广告平台eCPM映射表
     */
    public static void collectPrices(JSONArray jPriorities, Map<String, Double> Prices) {
        for (int i = 0; i < jPriorities.length(); i++) {
            JSONObject jPriority = jPriorities.optJSONObject(i);
            // A missing "platform" maps to "", and a platform that appears twice keeps the later
            // eCPM.
            String adPlatformId = jPriority.optString("platform");
            double ecpm = jPriority.optDouble("ecpm", 0);
            Prices.put(adPlatformId, ecpm);
        }
    }
}
