/*
 * Loads and shows a Vungle interstitial through the shared VungleRouter singleton and passes the
 * router's per-placement callbacks on to the mediation layer's interstitial listener.
 * loadInterstitial validates the extras, stores the app and placement ids, starts the SDK once and
 * asks the router to load, and the router then calls back into this object. showInterstitial and
 * isReady rely on the placement stored by that load. onInvalidate drops the listener and detaches
 * this object from the router for its placement.
 */
package com.ixnotia.admediation;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdInterstitialCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.vungle.warren.AdConfig;
import com.vungle.warren.error.VungleException;

import java.util.Map;

public class VungleInterstitial extends DGAdInterstitialCustomEvent implements VungleRouterListener {

    private String  mAppId = null;
    private String  mPlacementId = null;

    @Override
    public String sdkPlacementId(Map<String, Object> extras) {
        // The placement from the last load wins; before any load the extras supply it, and null is
        // returned when they have none.
        if (mPlacementId != null && !mPlacementId.isEmpty()) {
            return mPlacementId;
        }

        if (extras.containsKey("platform_placement_id")) {
            return (String) extras.get("platform_placement_id");
        }
        return null;
    }

    @Override
    public void loadInterstitial(Context context, DGAdInterstitialCustomEventListener listener, Map<String, Object> serverExtras) {
        // The listener is stored before the checks, so the failure paths below reach it through
        // getAdListener.
        setAdListener(listener);
        if (context == null) {
            if (getAdListener() != null) {
                getAdListener().onInterstitialFailed(DGAdErrorCode.INTERNAL_ERROR);
            }
            return;
        }

        // Extras that VungleRouter.isValid rejects fail with ADAPTER_CONFIGURATION_ERROR before
        // any id is read.
        if (!VungleRouter.isValid(serverExtras)) {
            if (getAdListener() != null) {
                getAdListener().onInterstitialFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            }
            return;
        }

        mAppId = (String) serverExtras.get("platform_app_id");
        mPlacementId = (String) serverExtras.get("platform_placement_id");

        // The router is a process-wide singleton, so only the first load initializes the SDK and
        // later loads reuse it.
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
    public void showInterstitial() {
        if (isReady()) {
            VungleRouter.getInstance().playAdForPlacement(mPlacementId, new AdConfig());
        } else {
            // A show while not ready is reported as a dismissal rather than a failure, so the
            // caller's show flow ends normally.
            DGAdLog.d("VungleInterstitial is not ready!");
            if (getAdListener() != null) {
                getAdListener().onInterstitialDismissed();
            }
        }
    }

    @Override
    public void onInvalidate() {
        setAdListener(null);

        // Removal is keyed by placement, so it is skipped when no load has set one; clearing the
        // placement makes isReady false afterwards.
        if (mPlacementId != null) {
            VungleRouter.getInstance().removeRouterListener(mPlacementId, this);
            mPlacementId = null;
        }
    }

    @Override
    public void onAdLoad(@NonNull String placementId) {
        DGAdLog.d("VungleInterstitial %s onAdLoad.", placementId);

        if (getAdListener() != null) {
            getAdListener().onInterstitialLoaded();
        }
    }

    @Override
    public void onAdLoadError(@NonNull String placementId, VungleException e) {
        DGAdLog.d("VungleInterstitial %ss onAdLoadError:%s", placementId, e);

        if (getAdListener() != null) {
            getAdListener().onInterstitialFailed(VungleRouter.getErrorCode(e));
        }
    }

    @Override
    public void onAdStart(@NonNull String placementId) {
        DGAdLog.d("VungleInterstitial %s onAdStart.", placementId);

        if (getAdListener() != null) {
            getAdListener().onInterstitialShown();
        }
    }

    @Override
    public void onAdViewed(@NonNull String placementId) {
        DGAdLog.d("VungleInterstitial %s onAdViewed.", placementId);
    }

    @Override
    public void onAdEnd(String placementId) {
        DGAdLog.d("VungleInterstitial %s onAdEnd.", placementId);

        if (getAdListener() != null) {
            getAdListener().onInterstitialDismissed();
        }
    }

    @Override
    public void onAdClick(String placementId) {
        DGAdLog.d("VungleInterstitial %s onAdClick.", placementId);

        if (getAdListener() != null) {
            getAdListener().onInterstitialClicked();
        }
    }

    @Override
    public void onAdPlayError(@NonNull String placementId, VungleException e) {
        // A playback error is reported as a dismissal, so the caller's show flow still ends.
        DGAdLog.e("VungleInterstitial %s onAdPlayError:%s", placementId, e);

        if (getAdListener() != null) {
            getAdListener().onInterstitialDismissed();
        }
    }

    /**
     * Left empty, because leaving the app and rewards have no matching interstitial event.
     */
    @Override
    public void onAdLeftApplication(String placementId) {

    }

    @Override
    public void onAdRewarded(String placementId) {

    }
}
