package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdInterstitialCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import java.util.Map;

/**
 * Adapts Unity Ads video placements to this library's interstitial custom event. loadInterstitial
 * stores the context and placement and, when Unity Ads is not initialized, starts initialization
 * and fails this request; otherwise it calls UnityAds.load with this object as load listener.
 * showInterstitial plays the ad through UnityAds.show with this object as show listener, and a
 * show failure, a completed show and an attempt while not ready all reach the caller as a
 * dismissal. mLoaded makes a failure callback that arrives after a successful load be ignored.
 */
public class UnityInterstitial extends DGAdInterstitialCustomEvent  implements IUnityAdsLoadListener,IUnityAdsShowListener{

    /**
     * Placement passed to UnityRouter as the fallback when the extras name none.
     */
    public static final String DEFAULT_PLACEMENT = "video";
    /**
     * Set by a load success; cleared at the start of each load and on invalidate.
     */
    private boolean mLoaded = false;
    private String mPlacementId = null;
    /**
     * Kept for showInterstitial, which casts it to an Activity.
     */
    private Context mContext = null;

    @Override
    public String sdkPlacementId(Map<String,Object> extras)
    {
        if (mPlacementId != null && !mPlacementId.isEmpty()) {
            return mPlacementId;
        }
        return UnityRouter.placementIdForExtras(extras,DEFAULT_PLACEMENT);
    }

    @Override
    public void loadInterstitial(Context context, DGAdInterstitialCustomEventListener listener, Map<String, Object> extras) {
        // Reset first so a success from an earlier load cannot suppress failures for this request.
        mLoaded = false;
        mContext = context;
        setAdListener(listener);
        if (context == null) {
            DGAdLog.e("context is null");
            getAdListener().onInterstitialFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        mPlacementId = UnityRouter.placementIdForExtras(extras,DEFAULT_PLACEMENT);
        if (!UnityAds.isInitialized()) {
            UnityRouter.initUnityAds(extras, context, new IUnityAdsInitializationListener() {
                @Override
                public void onInitializationComplete() {
                    DGAdLog.d("UnityInterstitial onInitializationComplete");
                }

                @Override
                public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                    if (message != null) {
                        DGAdLog.e("Unity Ads failed to initialize initialize with message: %s", message);
                    }
                }
            });
            // Fails immediately without waiting for initialization, so a later load call is
            // needed.
            getAdListener().onInterstitialFailed(DGAdErrorCode.INTERNAL_ERROR);
            return;
        }
        // Results arrive in onUnityAdsAdLoaded or onUnityAdsFailedToLoad.
        UnityAds.load(mPlacementId,this);
    }

    @Override
    public boolean isReady() {
        return mPlacementId != null && UnityAds.isReady(mPlacementId);
    }

    @Override
    public void showInterstitial() {
        if (isReady()) {
            DGAdLog.d("UnityInterstitial showInterstitial:%s",mPlacementId);
            // Requires the context passed to loadInterstitial to be an Activity and not yet
            // cleared by onInvalidate.
            UnityAds.show((Activity) mContext, mPlacementId, this);
        } else {
            DGAdLog.e("Attempted to show Unity interstitial video before it was available.");
            if (getAdListener() != null) {
                // Not being ready is reported as a dismissal, so the caller's flow ends as if the
                // ad had closed.
                getAdListener().onInterstitialDismissed();
            }
        }
    }

    @Override
    public void onInvalidate() {
        mLoaded = false;
        mContext = null;
        setAdListener(null);
    }

    @Override
    public void onUnityAdsAdLoaded(String placementId) {
        mLoaded = true;
        if (getAdListener() != null) {
            getAdListener().onInterstitialLoaded();
        }
    }

    @Override
    public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
        // Once a load has succeeded, a later failure callback is ignored.
        if (mLoaded) {
            DGAdLog.e("UnityInterstitial skip onUnityAdsFailedToLoad as it's loaded!");
            return;
        }
        if (getAdListener() != null) {
            // Every load failure maps to NO_FILL, whatever the Unity error or message.
            getAdListener().onInterstitialFailed(DGAdErrorCode.NO_FILL);
        }
    }

    @Override
    public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
        if (getAdListener() != null) {
            getAdListener().onInterstitialDismissed();
        }
    }

    @Override
    public void onUnityAdsShowStart(String placementId) {
        if (getAdListener() != null) {
            getAdListener().onInterstitialShown();
        }
    }

    @Override
    public void onUnityAdsShowClick(String placementId) {
        if (getAdListener() != null) {
            getAdListener().onInterstitialClicked();
        }
    }

    @Override
    public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
        // The completion state is ignored; finished and skipped shows both end as a dismissal.
        if (getAdListener() != null) {
            getAdListener().onInterstitialDismissed();
        }
    }
}
