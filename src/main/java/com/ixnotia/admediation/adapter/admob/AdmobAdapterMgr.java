/*
 * Starts the third-party ad networks used under AdMob mediation. initializeAdapters starts
 * AppLovin and gives it a consent flag. onAdMediationDidLaunch starts Unity Ads once, using the
 * Unity entry of the config's "fullscreen_0" slot when one exists. The two methods share no state
 * and can be called in either order.
 */
package com.ixnotia.admediation.adapter.admob;

import android.content.Context;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.ixnotia.admediation.DGAdConfig;
import com.ixnotia.admediation.UnityRouter;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdPlatform;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;

import org.json.JSONObject;

public class AdmobAdapterMgr {
    public static void initializeAdapters(Context context) {
        // Consent is reported as granted only when the user falls outside GDPR scope; inside it,
        // false is passed.
        boolean optInStatus = !DGAdUtils.fallUnderGDPR();
        AppLovinSdk.initializeSdk(context);
        AppLovinPrivacySettings.setHasUserConsent(optInStatus, context);
    }

    public static void onAdMediationDidLaunch(Context context) {
        // When Unity Ads is already initialized, nothing is done, so repeated calls have no
        // effect.
        if (!UnityAds.isInitialized()) {
            JSONObject jsonObject = DGAdConfig.getInstance().getPlatform("fullscreen_0", true, DGAdPlatform.Unity);
            // With no Unity entry in the config, Unity Ads is left uninitialized.
            if (jsonObject != null) {
                UnityRouter.initUnityAds(DGAdUtils.jsonToMap(jsonObject), context, new IUnityAdsInitializationListener() {
                    @Override
                    public void onInitializationComplete() {
                        DGAdLog.d("Unity Ads onInitializationComplete");
                    }

                    @Override
                    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                        // A failure that comes with a null message is not logged at all.
                        if (message != null) {
                            DGAdLog.e("Unity Ads failed to initialize initialize with message: %s", message);
                        }
                    }
                });
            }
        }
    }
}
