/*
 * Adapts a Fyber (Inneractive) rewarded video to the mediation layer's rewarded custom event.
 * loadRewardedVideo validates extras, picks a spot id, initializes the SDK if needed and requests
 * an ad on a new spot that carries a fullscreen controller. The spot's request callbacks,
 * implemented in this class, turn the result into load success or failure on the mediation
 * listener. show attaches reward and event listeners to the spot's controller and plays the ad in
 * the stored context, which must be an Activity. onInvalidate detaches the listeners and destroys
 * the controller and the spot.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;

import java.util.Map;

public class FyberRewardedVideo extends DGAdRewardedVideoCustomEvent implements InneractiveAdSpot.RequestListener {

    /**
     * Created on each load. It is null before the first load and after onInvalidate, and isReady
     * treats null as not ready.
     */
    private InneractiveAdSpot mSpot;
    /**
     * Spot id used for the request: the test spot in test mode, otherwise the extras placement id.
     * onInvalidate does not clear it, so sdkPlacementId keeps returning it afterwards.
     */
    private String mSpotId;
    /**
     * Kept from load for show, which casts it to Activity; cleared by onInvalidate.
     */
    private Context mContext;

    @Override
    public String sdkPlacementId(Map<String, Object> serverExtras) {
        // Prefers the id chosen by the last load, so in test mode this returns the test spot id
        // rather than the extras value. Before any load it falls back to the extras key, and
        // returns null if that key is absent too.
        if (mSpotId != null && !mSpotId.isEmpty()) {
            return mSpotId;
        } else if (serverExtras.containsKey("platform_placement_id")) {
            return (String) serverExtras.get("platform_placement_id");
        }
        return null;
    }

    @Override
    public void loadRewardedVideo(Context context, DGAdRewardedVideoCustomEventListener adListener, Map<String, Object> serverExtras) {
        mContext = context;
        // The listener is set before validation because the failure path below calls
        // getAdListener() without a null check, so adListener must not be null.
        setAdListener(adListener);
        if (context == null || !DGFyber.extrasAreValid(serverExtras)) {
            if (context == null)
                DGAdLog.e("FyberRewardedVideo context is null!");
            if (!DGFyber.extrasAreValid(serverExtras))
                DGAdLog.e("FyberRewardedVideo extras invalid:%s", serverExtras.toString());
            getAdListener().onRewardedVideoLoadFailure(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        String appId = (String) serverExtras.get("platform_app_id");
        // In test mode only the placement id is replaced; the app id still comes from extras.
        if (DGAdSetting.isTestAdModel()) {
            mSpotId = DGFyber.TEST_SPOT_REWARDEDVIDEO;
        } else {
            mSpotId = (String) serverExtras.get("platform_placement_id");
        }

        // Initialization runs only when DGFyber reports it has not happened yet, so later loads
        // reuse it.
        if (!DGFyber.wasInitialized()) {
            DGFyber.init(context, appId);
        }

        // A fresh spot is created on each load with this object as its request listener, so the
        // result arrives in onInneractiveSuccessfulAdRequest or onInneractiveFailedAdRequest.
        mSpot = InneractiveAdSpotManager.get().createSpot();
        InneractiveFullscreenUnitController controller = new InneractiveFullscreenUnitController();
        mSpot.addUnitController(controller);

        mSpot.setRequestListener(this);

        InneractiveAdRequest request = new InneractiveAdRequest(mSpotId);
        mSpot.requestAd(request);
    }

    @Override
    public boolean isReady() {
        // Ready only while a spot exists and the SDK reports that it holds a loaded ad.
        return mSpot != null && mSpot.isReady();
    }

    @Override
    public void show() {
        if (!isReady()) {
            DGAdLog.e("FyberRewardedVideo show: ad is not ready!");
            // A show without a loaded ad is reported as a playback error with VIDEO_NOT_AVAILABLE,
            // not as a load failure.
            if (getAdListener() != null) getAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_NOT_AVAILABLE);
            return;
        }
        InneractiveFullscreenUnitController controller = (InneractiveFullscreenUnitController) mSpot.getSelectedUnitController();
        // If the spot has no selected controller, a new fullscreen controller is added so the
        // listeners and show below have something to act on.
        if (controller == null) {
            controller = new InneractiveFullscreenUnitController();
            mSpot.addUnitController(controller);
        }

        // Listeners are attached at show time, not at load. The reward callback maps to
        // onRewardedVideoCompleted.
        controller.setRewardedListener(new InneractiveFullScreenAdRewardedListener() {
            @Override
            public void onAdRewarded(InneractiveAdSpot adSpot) {
                DGAdLog.d("FyberRewardedVideo onAdRewarded:%s", mSpotId);
                if (getAdListener() != null) getAdListener().onRewardedVideoCompleted();
            }
        });
        
        controller.setEventsListener(new InneractiveFullscreenAdEventsListener() {
            @Override
            public void onAdImpression(InneractiveAdSpot adSpot) {
                DGAdLog.d("FyberRewardedVideo onAdImpression:%s", mSpotId);
                // The impression, not the open, signals playback start to the mediation listener.
                if (getAdListener() != null) getAdListener().onRewardedVideoStarted();
            }

            @Override
            public void onAdClicked(InneractiveAdSpot adSpot) {
                DGAdLog.d("FyberRewardedVideo onAdClicked:%s", mSpotId);
                if (getAdListener() != null) getAdListener().onRewardedVideoClicked();
            }

            @Override
            public void onAdWillOpenExternalApp(InneractiveAdSpot adSpot) {
                DGAdLog.d("FyberRewardedVideo onAdWillOpenExternalApp:%s", mSpotId);
            }

            @Override
            public void onAdEnteredErrorState(InneractiveAdSpot adSpot, InneractiveUnitController.AdDisplayError adDisplayError) {
                // Display errors are only logged; no listener callback follows.
                DGAdLog.d("FyberRewardedVideo onAdEnteredErrorState:%s", adDisplayError);
            }

            @Override
            public void onAdWillCloseInternalBrowser(InneractiveAdSpot adSpot) {
                DGAdLog.d("FyberRewardedVideo onAdWillCloseInternalBrowser:%s", mSpotId);
            }

            @Override
            public void onAdDismissed(InneractiveAdSpot adSpot) {
                DGAdLog.d("FyberRewardedVideo onAdDismissed:%s", mSpotId);
                if (getAdListener() != null) getAdListener().onRewardedVideoClosed();
            }
        });
        // The load context must be an Activity for this cast to succeed.
        controller.show((Activity) mContext);
    }

    @Override
    public void onInvalidate() {
        // Teardown order: listeners are cleared before the controller is removed and destroyed,
        // and the request listener is cleared before the spot is destroyed. This leaves the
        // destroyed objects holding no references back to this event.
        if (mSpot != null) {
            InneractiveFullscreenUnitController controller = (InneractiveFullscreenUnitController) mSpot.getSelectedUnitController();
            if (controller != null) {
                controller.setEventsListener(null);
                controller.setRewardedListener(null);
                mSpot.removeUnitController(controller);
                controller.destroy();
            }

            mSpot.setRequestListener(null);
            mSpot.destroy();
            mSpot = null;
        }
        mContext = null;
    }

    @Override
    public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot adSpot) {
        DGAdLog.d("FyberRewardedVideo onInneractiveSuccessfulAdRequest:%s", mSpotId);
        // mSpot is only set to null by onInvalidate. If it is null here, the load is reported as
        // INTERNAL_ERROR rather than as a success that show could not use.
        if (mSpot == null) {
            DGAdLog.e("FyberRewardedVideo null == mSpot");
            if (getAdListener() != null) getAdListener().onRewardedVideoLoadFailure(DGAdErrorCode.INTERNAL_ERROR);
            return;
        }
        if (getAdListener() != null) getAdListener().onRewardedVideoLoadSuccess();
    }

    @Override
    public void onInneractiveFailedAdRequest(InneractiveAdSpot adSpot, InneractiveErrorCode inneractiveErrorCode) {
        DGAdLog.d("FyberRewardedVideo onInneractiveFailedAdRequest:%s", inneractiveErrorCode);
        // The SDK error code is mapped to a mediation error by DGFyber.convert.
        if (getAdListener() != null) getAdListener().onRewardedVideoLoadFailure(DGFyber.convert(inneractiveErrorCode));
    }
}
