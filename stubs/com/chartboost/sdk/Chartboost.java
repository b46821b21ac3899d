// Stand-in for the Chartboost SDK (com.chartboost.sdk.Chartboost): a start succeeds at once and tells the delegate on the main looper.
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Chartboost {
    public enum CBPIDataUseConsent {
        NO_BEHAVIORAL,
        YES_BEHAVIORAL
    }

    private static boolean sStarted = false;
    private static ChartboostDelegate sDelegate = null;

    public static boolean isSdkStarted() {
        return sStarted;
    }

    /**
     * Consent and the settings below are ignored here; Chartboost applies them.
     */
    public static void setPIDataUseConsent(Context context, CBPIDataUseConsent consent) {
    }

    public static void startWithAppId(Context context, String appId, String appSignature) {
        sStarted = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sDelegate != null) {
                    sDelegate.didInitialize();
                }
            }
        });
    }

    public static void setDelegate(ChartboostDelegate delegate) {
        sDelegate = delegate;
    }

    public static void setAutoCacheAds(boolean autoCacheAds) {
    }

    public static void setShouldDisplayLoadingViewForMoreApps(boolean shouldDisplay) {
    }

    public static void setShouldRequestInterstitialsInFirstSession(boolean shouldRequest) {
    }

    /** Nothing of the stand-in's is ever on screen, so a back press is never consumed. */
    public static boolean onBackPressed() {
        return false;
    }
}
