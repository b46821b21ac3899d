package com.ixnotia.admediation;

import android.content.Context;

import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdCacheStrategy;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * The placement config: one entry per placement key ("banner_0", "fullscreen_0", ...) holding its
 * "platforms", "countries", "strategies", "options" and optional "bids" and "subs". The default
 * comes from assets/ad_config.json. An online copy is fetched from a URL built from the package
 * name and cached in a file; a cached copy from an earlier fetch wins over the default.
 */
public class DGAdConfig {
    private static final String DEF_CONFIG = "ad_config.json";// default config from assets
    private static final String PRE_CONFIG = "DGAdConfig";// name of the cached online config
    /**
     * %s takes the package name.
     */
    private static final String URL_CONFIG = "https://config.example/adconfig/%s.json";// the online config url

    public interface DGAdConfigListener {
        void onConfigLoaded(DGAdConfig config);
    }

    private static DGAdConfig sInstance = null;
    private static String sUrl = null;

    private JSONObject mConfig = new JSONObject();
    private JSONObject mOfflineJson = null;
    private DGAdJson mOnline = null;
    private String mOnlineUrl = null;
    private DGAdCacheStrategy mStrategy = DGAdCacheStrategy.Max;

    public static synchronized DGAdConfig getInstance() {
        if (sInstance == null) {
            sInstance = new DGAdConfig();
        }
        return sInstance;
    }

    /**
     * Built lazily from the package name. setURL and setPackageName replace it, and the next
     * update uses the new value.
     */
    public static String getURL() {
        if (sUrl == null) {
            // Built on first call, so DGAdUtils must know the package name by then.
            sUrl = String.format(URL_CONFIG, DGAdUtils.getPackageName());
        }
        return sUrl;
    }

    /**
     * Null or empty values are ignored.
     */
    public static void setURL(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        sUrl = url;
    }

    public static void setPackageName(String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return;
        }
        // Overrides any URL set through setURL.
        sUrl = String.format(URL_CONFIG, packageName);
    }

    /**
     * Takes the cached online copy when there is one, else the bundled default, starts fetching
     * the online copy for the next update, and tells the listener on the UI thread.
     */
    public void updateConfig(final DGAdConfigListener listener) {
        Context context = DGAdUtils.getContext();
        // The default is read only once, and later updates reuse it.
        loadOfflineConfig(context);
        // A new DGAdJson is made only when the URL changed, so repeated updates reuse the cache of
        // the same URL.
        if (mOnline == null || !getURL().equals(mOnlineUrl)) {
            mOnlineUrl = getURL();
            mOnline = new DGAdJson(context, mOnlineUrl, PRE_CONFIG);
        }
        mOnline.async();
        JSONObject online = mOnline.getJsonObject();
        // An empty online object does not replace the config. With neither copy, the previous
        // mConfig stays, which is an empty object at first.
        if (online != null && online.length() > 0) {
            mConfig = online;
        } else if (mOfflineJson != null) {
            mConfig = mOfflineJson;
        }
        // Posted even when nothing loaded, so the listener is told on every update.
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConfigLoaded(DGAdConfig.this);
                }
            }
        });
    }

    private void loadOfflineConfig(Context context) {
        if (mOfflineJson != null) {
            return;
        }
        try {
            InputStream is = context.getAssets().open(DEF_CONFIG);
            byte[] src = new byte[is.available()];
            int len = is.read(src);
            is.close();
            // Math.max keeps a -1 from read at end of stream from becoming a negative length.
            mOfflineJson = new JSONObject(new String(src, 0, Math.max(len, 0), "UTF-8"));
        } catch (IOException e) {
            DGAdLog.e("assets/%s: %s", DEF_CONFIG, e);
            // mOfflineJson stays null, so the next update tries the asset again.
            DGAdAssert.checkState(false, DEF_CONFIG + " is missing or malformed!");
        } catch (JSONException e) {
            DGAdLog.e("assets/%s: %s", DEF_CONFIG, e);
            DGAdAssert.checkState(false, DEF_CONFIG + " is missing or malformed!");
        }
    }

    public DGAdCacheStrategy getStrategy() {
        return mStrategy;
    }

    public void setStrategy(DGAdCacheStrategy strategy) {
        mStrategy = strategy;
    }

    /**
     * The placement keys in config order.
     */
    public String[] getPlacements() {
        ArrayList<String> keys = new ArrayList<>();
        for (Iterator<String> its = mConfig.keys(); its.hasNext(); ) {
            String key = its.next();
            // Entries whose value is not an object are skipped.
            if (mConfig.optJSONObject(key) != null) {
                keys.add(key);
            }
        }
        return keys.toArray(new String[keys.size()]);
    }

    public JSONObject getPlacementData(String placement) {
        return mConfig.optJSONObject(placement);
    }

    public JSONObject getPlatforms(String placement) {
        JSONObject data = getPlacementData(placement);
        return data != null ? data.optJSONObject("platforms") : null;
    }

    /**
     * The first platform entry of the placement that belongs to the given network, looking into
     * its "subs" too when includeSubs is set; null when there is none.
     */
    public JSONObject getPlatform(String placement, boolean includeSubs, DGAdPlatform platform) {
        JSONObject data = getPlacementData(placement);
        // Walks the "subs" chain to any depth: the placement's own platforms first, then its subs,
        // then theirs.
        while (data != null) {
            JSONObject platforms = data.optJSONObject("platforms");
            if (platforms != null) {
                for (Iterator<String> its = platforms.keys(); its.hasNext(); ) {
                    String platformId = its.next();
                    // The first match in key order wins. An id of the right network whose value is
                    // not an object is skipped.
                    if (getAdPlatform(platformId) == platform && platforms.optJSONObject(platformId) != null) {
                        return platforms.optJSONObject(platformId);
                    }
                }
            }
            data = includeSubs ? data.optJSONObject("subs") : null;
        }
        return null;
    }

    /**
     * A number from the placement's "options", or 0 when it is absent.
     */
    public long getPlacementOptionNumber(String placement, String option) {
        JSONObject data = getPlacementData(placement);
        JSONObject options = data != null ? data.optJSONObject("options") : null;
        // A missing placement, options or option all give 0, so a configured 0 looks the same.
        return options != null ? options.optLong(option, 0) : 0;
    }

    /**
     * The placement key's prefix names the type: "banner_0" is a Banner, "fullscreen_0" an
     * Interstitial.
     */
    public static DGAdType getAdType(String placement) {
        // "banner_0" gives prefix "banner", hence Banner. The prefix is lowercased, so "Banner_1"
        // is a Banner too, and a key with no underscore is used whole.
        String prefix = prefixOf(placement);
        for (DGAdType type : DGAdType.values()) {
            String name = adTypeToString(type);
            // Unknown has no name and never matches.
            if (name != null && name.equals(prefix)) {
                return type;
            }
        }
        return DGAdType.Unknown;
    }

    /**
     * Null for Unknown, which the cache keeps nothing of.
     */
    public static String adTypeToString(DGAdType type) {
        switch (type) {
            case Banner:
                return "banner";
            case Hbanner:
                return "hbanner";
            case Bbanner:
                return "bbanner";
            case Interstitial:
                return "fullscreen";
            case RewardedVideo:
                return "rewardedvideo";
            case Native:
                return "native";
            default:
                return null;
        }
    }

    /**
     * Interstitials and rewarded videos may fall back to third-party ("subs") networks.
     */
    public static boolean isSubsSupports(DGAdType type) {
        return type.isFullScreenAd();
    }

    /**
     * A platform id starts with its network's name, "adsense_high" or "facebook_1"; Unknown when
     * the name is not a network.
     */
    public static DGAdPlatform getAdPlatform(String platformId) {
        String prefix = prefixOf(platformId);
        for (DGAdPlatform platform : DGAdPlatform.values()) {
            // The enum name is lowercased to match, so "adsense_high" gives "adsense", hence
            // Adsense.
            if (platform.name().toLowerCase(Locale.US).equals(prefix)) {
                return platform;
            }
        }
        return DGAdPlatform.Unknown;
    }

    /**
     * The key of a platform entry that holds the network's placement id; empty for Unknown.
     */
    public static String getSdkPlacementKey(DGAdPlatform platform) {
        switch (platform) {
            case Unknown:
                return "";
            case Adsense:
                return "platform_id";
            case Mopub:
                return "platform_ad_unit_id";
            case Unity:
                return "platform_zone_id";
            case Toutiao:
                return "platform_slot_id";
            default:
                // Every other network keeps its id under platform_placement_id.
                return "platform_placement_id";
        }
    }

    private static String prefixOf(String id) {
        if (id == null) {
            // A null id has no prefix and maps to Unknown.
            return "";
        }
        int end = id.indexOf('_');
        // Locale.US keeps lowercasing stable under locales such as Turkish, where "I" would not
        // become "i".
        return (end >= 0 ? id.substring(0, end) : id).toLowerCase(Locale.US);
    }
}
