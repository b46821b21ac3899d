/*
 * Key strings: per-network app identifiers and meta-data names, plus the names of ad width and
 * height entries.
 */
package com.ixnotia.admediation.common;

public class DGAdKey {

    public static final String TAPJOY_SDK_KEY = "Tapjoy_SDKKey_ID";

    public static final String INMOBI_ACCOUNT_ID = "com.ixnotia.admediation.INMOBI_ACCOUNT_ID";

    public static final String MOPUB_AD_UNIT_ID = "com.ixnotia.admediation.MOPUB_AD_UNIT_ID";

    public static final String AD_HEIGHT = "adHeight";
    public static final String AD_WIDTH = "adWidth";

    public static final String CHARTBOOST_APP_ID = "ChartBoost_APPID";
    public static final String CHARTBOOST_APP_SIGNATURE = "ChartBoost_AppSignature";

}
