/*
 * Adapts an AdMob InterstitialAd to the mediation interstitial event. loadInterstitial validates
 * the unit id and calls InterstitialAd.load, whose callback stores the ad and reports load success
 * or a mapped failure. showInterstitial attaches a FullScreenContentCallback that forwards shown,
 * clicked and dismissed events, then shows the ad in the context passed at load. The stored ad is
 * used once: it is dropped when dismissed or when showing fails, and onInvalidate drops it after
 * detaching the callback.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdInterstitialCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Map;

public class GooglePlayServicesInterstitial extends DGAdInterstitialCustomEvent {
    /**
     * Extras key for the ad unit id, the only key extrasAreValid requires.
     */
    public static final String UNIT_ID_KEY = "platform_id";

    private String mUnitId = null;
    /**
     * Set only by the load callback; isReady treats any non-null value as ready.
     */
    private InterstitialAd mInterstitial = null;
    /**
     * Load context, cast to Activity when showing, so it must be an Activity.
     */
    private Context mContext;
    private static boolean sShown;

    private boolean extrasAreValid(Map<String, Object> serverExtras) {
        return serverExtras.containsKey(UNIT_ID_KEY);
    }

    @Override
    public String sdkPlacementId(Map<String, Object> serverExtras) {
        if (mUnitId != null && !mUnitId.isEmpty()){
            return mUnitId;
        }else if (serverExtras.containsKey(UNIT_ID_KEY)){
            return (String) serverExtras.get(UNIT_ID_KEY);
        }
        return null;
    }

    @Override
    public void loadInterstitial(Context context, final DGAdInterstitialCustomEventListener listener, Map<String, Object> serverExtras) {
        mContext = context;
        // Set before validation because the failure path below calls getAdListener() without a
        // null check.
        setAdListener(listener);
        if (context == null || !extrasAreValid(serverExtras)) {
            if (context == null)
                DGAdLog.e("GooglePlayServicesInterstitial context is null!");
            if (!extrasAreValid(serverExtras))
                DGAdLog.e("GooglePlayServicesInterstitial extras invalid:%s", serverExtras.toString());
            getAdListener().onInterstitialFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        mUnitId = (String) serverExtras.get(UNIT_ID_KEY);

        Supports.checkGooglePlayInit(context);

        DGAdLog.d("GooglePlayServicesInterstitial unitId=%s", mUnitId);
        AdRequest request = new AdRequest.Builder().build();
        // The load is asynchronous: success and failure arrive in this callback, not as a return
        // value. Failure codes are mapped through ConvertError.fromAdmob.
        InterstitialAd.load(context, mUnitId, request, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                mInterstitial = interstitialAd;
                DGAdLog.d("GooglePlayServicesInterstitial onAdLoaded");
                if (getAdListener() != null) getAdListener().onInterstitialLoaded();
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                DGAdLog.d("GooglePlayServicesInterstitial onAdFailedToLoad:%s", adError);
                if (getAdListener() != null) getAdListener().onInterstitialFailed(ConvertError.fromAdmob(adError.getCode()));
            }
        });
    }

    @Override
    public boolean isReady() {
        return mInterstitial != null;
    }

    @Override
    public void showInterstitial() {
        if (isReady()) {
            mInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Clearing the ad makes isReady false, so a dismissed interstitial cannot be
                    // shown again until a new load succeeds.
                    mInterstitial = null;
                    DGAdLog.d("GooglePlayServicesInterstitial onAdDismissedFullScreenContent");
                    if (getAdListener() != null) getAdListener().onInterstitialDismissed();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    DGAdLog.e("GooglePlayServicesInterstitial onAdFailedToShowFullScreenContent");
                    // A failed show is reported as a dismissal rather than a separate error, and
                    // it also discards the ad.
                    if (getAdListener() != null) getAdListener().onInterstitialDismissed();
                    mInterstitial = null;
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    DGAdLog.d("GooglePlayServicesInterstitial onAdShowedFullScreenContent");
                    sShown = true;
                    if (getAdListener() != null) getAdListener().onInterstitialShown();
                }

                @Override
                public void onAdImpression() {
                    DGAdLog.d("GooglePlayServicesInterstitial onAdImpression");
                }

                @Override
                public void onAdClicked() {
                    DGAdLog.d("GooglePlayServicesInterstitial onAdClicked");
                    if (getAdListener() != null) getAdListener().onInterstitialClicked();
                }
            });
            mInterstitial.show((Activity) mContext);
        }else {
            // Showing with no loaded ad is reported to the listener as a dismissal.
            DGAdLog.e("GooglePlayServicesInterstitial is not Ready!");
            if (getAdListener() != null){
                getAdListener().onInterstitialDismissed();
            }
        }
    }

    @Override
    public void onInvalidate() {
        // The listener is cleared first, so a load callback arriving afterwards finds a null
        // listener and reports nothing.
        setAdListener(null);
        if (mInterstitial != null) {
            // The content callback is detached so the ad no longer calls into this object.
            mInterstitial.setFullScreenContentCallback(null);
            mInterstitial = null;
        }
    }
}
