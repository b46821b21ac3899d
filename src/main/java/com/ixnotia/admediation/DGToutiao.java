/*
 * Sets up the ByteDance ad SDK once per process, holds the shared TTAdNative used to request ads,
 * provides test app and slot ids, and maps SDK error codes to DGAdErrorCode. Adapters call init
 * before using getAdNative, which returns null until init has run.
 */
package com.ixnotia.admediation;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.concurrent.atomic.AtomicBoolean;

public class DGToutiao {
    public static final String TEST_APPID = "5108710";
    public static final String TEST_APPNAME = "DG_DEMO";
    public static final String TEST_SLOT_BANNER="945513128";
    public static final String TEST_SLOT_INTERSTITIAL="945513129";
    public static final String TEST_SLOT_NATIVE="945513121";
    public static final String TEST_SLOT_REWARDEDVIDEO="945522648";

    /**
     * getAndSet lets only the first caller configure the SDK, even across threads. Later calls
     * with different ids are ignored.
     */
    public static AtomicBoolean isInited = new AtomicBoolean(false);
    private static TTAdNative sAdNative = null;

    public static TTAdNative getAdNative(){
        return sAdNative;
    }

    public static void init(Context context,String appId, String appName) {
        if (!isInited.getAndSet(true)) {
            DGAdLog.d("DGToutiao init:appId=%s,appName=%s",appId,appName);
            // setGDPR receives 0 when fallUnderGDPR is false and 1 when it is true.
            boolean granted = !DGAdUtils.fallUnderGDPR();
            TTAdSdk.init(context.getApplicationContext(),
                    new TTAdConfig.Builder()
                            .appId(appId)
                            .appName(appName)
                            .useTextureView(false)
                            .allowShowPageWhenScreenLock(false)
                            .debug(false)
                            .supportMultiProcess(false)
                            .setGDPR(granted ? 0 : 1)
                            .coppa(0)
                            .build());

            // Created with the passed context, while the SDK itself was initialized with the
            // application context.
            sAdNative = TTAdSdk.getAdManager().createAdNative(context);
        }
    }

    /**
     * Codes not listed keep the default. For example, 40001 maps to NETWORK_INVALID_STATE, -8 maps
     * to LOAD_TOO_FREQUENTLY_ERROR, and 12345 stays ADAPTER_CONFIGURATION_ERROR.
     */
    public static DGAdErrorCode getErrorCode(int code){
        DGAdErrorCode errorCode =DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR;
        switch (code){
            case 40000:
            case 40001:
                errorCode = DGAdErrorCode.NETWORK_INVALID_STATE;
                break;
            case 50001:
                errorCode = DGAdErrorCode.SERVER_ERROR;
                break;
            case -2:
                errorCode = DGAdErrorCode.NO_CONNECTION;
                break;
            case -8:
                errorCode = DGAdErrorCode.LOAD_TOO_FREQUENTLY_ERROR;
                break;
        }

        return errorCode;
    }
}
