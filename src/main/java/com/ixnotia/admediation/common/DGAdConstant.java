/*
 * Shared constants: a timeout, a size limit, URL schemes, placement identifiers, banner dimensions
 * and meta-data key strings.
 */
package com.ixnotia.admediation.common;

public class DGAdConstant {

    /**
     * 10 × 1000 = 10,000 milliseconds.
     */
    public static final int TEN_SECONDS_MILLIS = 10 * 1000;
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes.
     */
    public static final int TEN_MB = 10 * 1024 * 1024;

    public static final String INTENT_SCHEME = "intent";
    public static final String HTTP = "http";
    public static final String HTTPS = "https";

    public static final String BID_PAYLOAD = "bid_payload";
    public static final String PLACEMENT_BANNER = "banner_0";
    public static final String PLACEMENT_BBANNER = "bbanner_0";
    public static final String PLACEMENT_HBANNER = "hbanner_0";
    public static final String PLACEMENT_INTERSTITIAL = "fullscreen_0";
    public static final String PLACEMENT_REWARDEDVIDEO = "rewardedvideo_0";
    public static final String PLACEMENT_NATIVE = "native_0";

    /**
     * 320×50, Standard Phone Banner
     */
    public static final int BANNER_WIDTH = 320;
    public static final int BANNER_HEIGHT = 50;
    /**
     * Width and height pair for a 300 by 250 size.
     */
    public static final int BBANNER_WIDTH = 300;
    public static final int BBANNER_HEIGHT = 250;
    public static final String META_DATA_ADMOB_ADAPTIVE_ON = "com.melteno.ecpm.banner.admob.adaptive.on";

    public static final String NATIVE_BROWSER_PREFIX = "firefishnativebrowser";
}
