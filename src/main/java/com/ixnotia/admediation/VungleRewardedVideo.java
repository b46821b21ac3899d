/*
 * Loads and shows a Vungle rewarded video through the shared VungleRouter singleton and passes the
 * router's per-placement callbacks on to the mediation layer's rewarded-video listener. The load
 * path matches the interstitial adapter: validate the extras, store the app and placement ids,
 * initialize the SDK once, then ask the router to load with this object as the callback target.
 * Show-time events fall back to the global ad listener when no per-load listener is set, whereas
 * load results go only to the per-load listener.
 */
package com.ixnotia.admediation;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.vungle.warren.AdConfig;
import com.vungle.warren.error.VungleException;

import java.util.Map;

public class VungleRewardedVideo extends DGAdRewardedVideoCustomEvent implements VungleRouterListener {

    private String  mAppId = null;
    private String  mPlacementId = null;

    @Override
    public String sdkPlacementId(Map<String,Object> extras) {
        // The placement from the last load comes first, then the extras, then null.
        if (mPlacementId != null && !mPlacementId.isEmpty()) {
            return mPlacementId;
        }

        if (extras.containsKey("platform_placement_id")) {
            return (String) extras.get("platform_placement_id");
        }
        return null;
    }

    @Override
    public void loadRewardedVideo(Context context, DGAdRewardedVideoCustomEventListener listener,
                                  Map<String, Object> serverExtras) {
        // Early failures report through the listener argument directly, because setAdListener is
        // called only after both checks pass; a rejected load therefore leaves any previous
        // listener in place.
        if (context == null) {
            if (listener != null) {
                listener.onRewardedVideoLoadFailure(DGAdErrorCode.INTERNAL_ERROR);
            }
            return;
        }

        if (!VungleRouter.isValid(serverExtras)) {
            if (listener != null) {
                listener.onRewardedVideoLoadFailure(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            }
            return;
        }

        setAdListener(listener);

        // A non-String value under either key throws ClassCastException here.
        mAppId = (String) serverExtras.get("platform_app_id");
        mPlacementId = (String) serverExtras.get("platform_placement_id");

        // Initialization runs only when the shared router reports it has not happened yet, so the
        // first app id is used for all later loads.
        if (!VungleRouter.getInstance().isInitialized()) {
            VungleRouter.getInstance().initVungle(context, mAppId);
        }

        // This object receives the load and play callbacks for mPlacementId until onInvalidate
        // removes it from the router.
        VungleRouter.getInstance().loadAdForPlacement(mPlacementId, this);
    }

    @Override
    public boolean isReady() {
        return mPlacementId != null && VungleRouter.getInstance().isAdPlayableForPlacement(mPlacementId);
    }

    @Override
    public void show() {
        if (isReady()) {
            VungleRouter.getInstance().playAdForPlacement(mPlacementId, new AdConfig());
        } else {
            DGAdLog.e("VungleRewardedVideo is not Ready!");
            // After onInvalidate has cleared the per-load listener, the not-ready error still
            // reaches the global listener if one exists.
            if (getAdListener() != null) {
                getAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_NOT_AVAILABLE);
            } else if (getGlobalAdListener() != null) {
                getGlobalAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_NOT_AVAILABLE);
            }
        }
    }

    @Override
    public void onInvalidate() {
        setAdListener(null);

        // Removal is keyed by placement; resetting mPlacementId makes isReady false and makes
        // sdkPlacementId fall back to the extras.
        if (mPlacementId != null) {
            VungleRouter.getInstance().removeRouterListener(mPlacementId, this);
            mPlacementId = null;
        }
    }

    @Override
    public void onAdLoad(@NonNull String placementId) {
        DGAdLog.d("VungleRewardedVideo %s onAdLoad.", placementId);

        // Load results have no global fallback, so they are dropped once the listener is cleared.
        if (getAdListener() != null) {
            getAdListener().onRewardedVideoLoadSuccess();
        }
    }

    @Override
    public void onAdLoadError(@NonNull String placementId, VungleException e) {
        DGAdLog.e("VungleRewardedVideo %s onAdLoadError:%s", placementId, e);

        if (getAdListener() != null) {
            getAdListener().onRewardedVideoLoadFailure(VungleRouter.getErrorCode(e));
        }
    }

    @Override
    public void onAdStart(@NonNull String placementId) {
        DGAdLog.d("VungleRewardedVideo %s onAdStart.", placementId);

        if (getAdListener() != null) {
            getAdListener().onRewardedVideoStarted();
        } else if (getGlobalAdListener() != null){
            getGlobalAdListener().onRewardedVideoStarted();
        }
    }

    @Override
    public void onAdViewed(@NonNull String placementId) {
        DGAdLog.d("VungleRewardedVideo %s onAdViewed.", placementId);
    }

    @Override
    public void onAdEnd(String placementId) {
        DGAdLog.d("VungleRewardedVideo %s onAdEnd.", placementId);

        if (getAdListener() != null) {
            getAdListener().onRewardedVideoClosed();
        } else if (getGlobalAdListener() != null) {
            getGlobalAdListener().onRewardedVideoClosed();
        }
    }

    @Override
    public void onAdClick(String placementId) {
        DGAdLog.d("VungleRewardedVideo %s onAdClick.", placementId);

        if (getAdListener() != null) {
            getAdListener().onRewardedVideoClicked();
        } else if (getGlobalAdListener() != null) {
            getGlobalAdListener().onRewardedVideoClicked();
        }
    }

    /**
     * The reward callback is what reports completion to the mediation layer; onAdEnd reports only
     * the close.
     */
    @Override
    public void onAdRewarded(String placementId) {
        DGAdLog.d("VungleRewardedVideo %s onAdRewarded.", placementId);
        if (getAdListener() != null) {
            getAdListener().onRewardedVideoCompleted();
        } else if (getGlobalAdListener() != null) {
            getGlobalAdListener().onRewardedVideoCompleted();
        }
    }

    @Override
    public void onAdLeftApplication(String placementId) {

    }

    @Override
    public void onAdPlayError(@NonNull String placementId, VungleException e) {
        DGAdLog.e("VungleRewardedVideo %s onAdPlayError:%s.", placementId, e);

        if (getAdListener() != null) {
            // Unlike the not-ready case in show, playback errors carry the code that
            // VungleRouter.getErrorCode derives from the exception.
            getAdListener().onRewardedVideoPlaybackError(VungleRouter.getErrorCode(e));
        } else if (getGlobalAdListener() != null){
            getGlobalAdListener().onRewardedVideoPlaybackError(VungleRouter.getErrorCode(e));
        }
    }
}
