package com.lanvavo.diguogameshow;

import com.ixnotia.admediation.DGAdJson;

import org.json.JSONObject;

/**
 * The app config of the house ads: the online copy as a DGAdJson document (kept in a file and read
 * again on later starts), else the bundled gameshow/appconfig.json. Until the game activity is
 * known, every getter answers its default.
 */
public class AppConfig {
    private static final String DEF_CONFIG = "gameshow/appconfig.json";// default config from assets
    private static final String PRE_CONFIG = "gameshow_appconfig.json";// cached online config
    /**
     * %s takes the package name.
     */
    private static final String URL_CONFIG = "https://config.example/gameshow/%s/appconfig.json";// the online config url

    private static String sUrl = null;
    private static DGAdJson sOnline = null;
    private static JSONObject sDefault = null;

    /**
     * Built lazily from the package name; setURL replaces it.
     */
    private static String getURL() {
        if (sUrl == null) {
            // Needs FGHelper.setContext first.
            sUrl = String.format(URL_CONFIG, FGHelper.getContext().getPackageName());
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
        // Takes effect only for a later load(). The document already created keeps its url.
        sUrl = url;
    }

    /**
     * Reads the kept online copy, then asks the server for a new one.
     */
    static void load() {
        // Each call replaces the previous document.
        sOnline = new DGAdJson(FGHelper.getContext(), getURL(), PRE_CONFIG);
        sOnline.async();
    }

    private static JSONObject getConfig() {
        // The online copy wins as soon as it has a JSON object.
        JSONObject online = sOnline != null ? sOnline.getJsonObject() : null;
        if (online != null) {
            return online;
        }
        if (sDefault == null) {
            // This empty object is not cached, so the asset is still read once the context is
            // known.
            if (FGHelper.getContext() == null) {
                return new JSONObject();
            }
            // readJsonAsset never returns null, so the asset is read only once.
            sDefault = FGHelper.readJsonAsset(DEF_CONFIG);
        }
        return sDefault;
    }

    private static JSONObject getGameFunctionSettings() {
        JSONObject settings = getConfig().optJSONObject("game_function_settings");
        // A missing section makes every game setting answer its default.
        return settings != null ? settings : new JSONObject();
    }

    /**
     * Seconds the house banner waits before it shows.
     */
    public static float getHBannerShowTime() {
        // Example: 2.5 in the config waits 2.5 s. Absent, it is 0.
        return (float) getConfig().optDouble("hbanner_show_time", 0);
    }

    /**
     * Whether the house interstitials are on.
     */
    public static boolean getIsLocalCBInterstitial() {
        return getConfig().optBoolean("local_cb_interstitial", false);
    }

    /**
     * Whether the interstitial shows in the framed view (with its "don't show again" box) rather
     * than as a plain full-screen image.
     */
    static boolean isChartboostInterstitial() {
        // The match is case-sensitive. A missing key reads as "", which means the plain image.
        return "chartboost".equals(getConfig().optString("interstitial_style"));
    }

    static boolean isInterstitialCheckEnable() {
        return getConfig().optBoolean("interstitial_check", false);
    }

    public static boolean getGameFunctionSettingBool(String key, boolean defaultValue) {
        return getGameFunctionSettings().optBoolean(key, defaultValue);
    }

    public static float getGameFunctionSettingFloat(String key, float defaultValue) {
        // A value that is not numeric gives the default.
        return (float) getGameFunctionSettings().optDouble(key, defaultValue);
    }

    public static double getGameFunctionSettingDouble(String key, double defaultValue) {
        return getGameFunctionSettings().optDouble(key, defaultValue);
    }

    public static long getGameFunctionSettingLong(String key, long defaultValue) {
        // Fractions are truncated. Example: 2.9 gives 2.
        return getGameFunctionSettings().optLong(key, defaultValue);
    }

    public static String getGameFunctionSettingString(String key, String defaultValue) {
        return getGameFunctionSettings().optString(key, defaultValue);
    }
}
