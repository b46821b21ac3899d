/*
 * Loads and shows a Unity Ads rewarded video, turning Unity's load and show callbacks into the
 * mediation layer's rewarded-video listener events. loadRewardedVideo resolves the placement
 * through UnityRouter, then either starts SDK initialization or asks Unity to load, with this
 * object receiving the callbacks. mLoaded, mPlacementId and mContext are shared between load, show
 * and the callbacks, so show depends on a prior load having stored them.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import java.util.Map;

public class UnityRewardedVideo extends DGAdRewardedVideoCustomEvent
                                implements IUnityAdsLoadListener,
                                IUnityAdsShowListener {

    public static final String DEFAULT_PLACEMENT = "rewardedVideo";

    /**
     * Set only by onUnityAdsAdLoaded and cleared on each load and on invalidation; it lets a late
     * load-failure callback be ignored after a success.
     */
    private boolean mLoaded = false;
    private String  mPlacementId = null;

    private Context mContext = null;

    @Override
    public String sdkPlacementId(Map<String, Object> extras) {
        // The placement stored by a load wins over the extras; before any load, extras without a
        // zone id yield "rewardedVideo".
        if (mPlacementId != null && !mPlacementId.isEmpty()) {
            return mPlacementId;
        } else {
            return UnityRouter.placementIdForExtras(extras, DEFAULT_PLACEMENT);
        }
    }

    @Override
    public void loadRewardedVideo(Context context, DGAdRewardedVideoCustomEventListener listener, Map<String, Object> serverExtras) {
        // Reset first so that the previous load's success flag does not swallow a failure callback
        // for this new load.
        mLoaded = false;
        mContext = context;
        setAdListener(listener);

        if (context == null) {
            DGAdLog.e("context is null");
            getAdListener().onRewardedVideoLoadFailure(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        mPlacementId = UnityRouter.placementIdForExtras(serverExtras, DEFAULT_PLACEMENT);

        // When the SDK is not yet initialized, initialization is started and this load fails at
        // once with INTERNAL_ERROR without loading, so the caller must load again after
        // initialization ends.
        if (!UnityAds.isInitialized()) {
            UnityRouter.initUnityAds(serverExtras, context, new IUnityAdsInitializationListener() {
                @Override
                public void onInitializationComplete() {
                    DGAdLog.d("UnityRewardedVideo onInitializationComplete");
                }

                @Override
                public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                    if (null != message) {
                        DGAdLog.e("Unity Ads failed to initialize initialize with message: %s", message);
                    }
                }
            });
            getAdListener().onRewardedVideoLoadFailure(DGAdErrorCode.INTERNAL_ERROR);
        } else {
            UnityAds.load(mPlacementId, this);
        }
    }

    @Override
    public boolean isReady() {
        // False until a load has set the placement; after that, readiness is whatever Unity
        // reports for it.
        return mPlacementId != null && UnityAds.isReady(mPlacementId);
    }

    @Override
    public void show() {
        if (isReady()) {
            // mContext is the context from the last load and is cast to Activity here, so it must
            // be one.
            UnityAds.show((Activity) mContext, mPlacementId, this);
        } else {
            DGAdLog.e("mRewardedVideo is not Ready!");
            if (getAdListener() != null) {
                getAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_NOT_AVAILABLE);
            }
        }
    }

    @Override
    public void onInvalidate() {
        // Each callback below checks the listener for null first, so clearing it turns every
        // callback into a no-op.
        mLoaded = false;

        mContext = null;
        setAdListener(null);
    }

    @Override
    public void onUnityAdsAdLoaded(String placementId) {
        mLoaded = true;
        if (getAdListener() != null) {
            getAdListener().onRewardedVideoLoadSuccess();
        }
    }

    @Override
    public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
        if (mLoaded) {
            DGAdLog.e("UnityRewardedVideo skip onUnityAdsFailedToLoad as it's loaded!");
            return;
        }

        if (getAdListener() != null) {
            // Every load failure from Unity is reported as NO_FILL, whatever its error or message.
            getAdListener().onRewardedVideoLoadFailure(DGAdErrorCode.NO_FILL);
        }
    }

    @Override
    public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
        if (getAdListener() != null) {
            getAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_PLAYBACK_ERROR);
        }
    }

    @Override
    public void onUnityAdsShowStart(String placementId) {
        if (getAdListener() != null) {
            getAdListener().onRewardedVideoStarted();
        }
    }

    @Override
    public void onUnityAdsShowClick(String placementId) {
        if (getAdListener() != null) {
            getAdListener().onRewardedVideoClicked();
        }
    }

    @Override
    public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
        // Only a COMPLETED state reports completion; a skipped or other state goes straight to
        // closed, which is sent in every case.
        if (UnityAds.UnityAdsShowCompletionState.COMPLETED == unityAdsShowCompletionState) {
            if (getAdListener() != null) {
                getAdListener().onRewardedVideoCompleted();
            }
        }

        if (getAdListener() != null) {
            getAdListener().onRewardedVideoClosed();
        }
    }
}
