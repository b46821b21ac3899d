/*
 * Adapts a Fyber (Inneractive) full-screen spot to the mediation layer's interstitial custom-event
 * contract. loadInterstitial validates the extras, picks the test or configured spot id,
 * initializes DGFyber if needed, and requests an ad on a spot holding a full-screen unit
 * controller. The success callback only checks that the spot still exists and then reports the ad
 * as loaded; readiness is read from the spot through isReady. showInterstitial attaches the reward
 * and events listeners at show time and shows over mContext cast to Activity, so the context
 * passed to loadInterstitial has to be an Activity. onInvalidate detaches the listeners, destroys
 * the controller and the spot, and drops the context.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdInterstitialCustomEvent;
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

public class FyberInterstitial extends DGAdInterstitialCustomEvent implements InneractiveAdSpot.RequestListener {
    /**
     * Spot id used for the request: the test spot in test mode, otherwise the placement id from
     * the extras.
     */
    private String mSpotId;
    /**
     * Kept from loadInterstitial because showInterstitial casts it to the Activity the ad is shown
     * over.
     */
    private Context mContext = null;
    private InneractiveAdSpot mSpot;

    @Override
    public String sdkPlacementId(final Map<String, Object> extras) {
        // Prefers the id chosen by the last load and falls back to the extras; returns null when
        // neither has one.
        if (mSpotId != null && !mSpotId.isEmpty()) return mSpotId;

        if (extras.containsKey("platform_placement_id")) return (String) extras.get("platform_placement_id");

        return null;
    }

    @Override
    public void loadInterstitial(final Context context, final DGAdInterstitialCustomEventListener customEventListener, final Map<String, Object> extras) {
        mContext = context;
        // The listener is stored before validation so that a configuration failure can be
        // reported.
        setAdListener(customEventListener);
        if (null == context || !DGFyber.extrasAreValid(extras)) {
            if (null == context) {
                DGAdLog.e("FyberInterstitial context is null!");
            }
            if (!DGFyber.extrasAreValid(extras)) {
                DGAdLog.e("FyberInterstitial extras invalid:%s", extras.toString());
            }
            getAdListener().onInterstitialFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        String appId = (String) extras.get("platform_app_id");
        // Test mode overrides the extras with DGFyber.TEST_SPOT_INTERSTITIAL.
        if(DGAdSetting.isTestAdModel()){
            mSpotId = DGFyber.TEST_SPOT_INTERSTITIAL;
        }else {
            mSpotId = (String) extras.get("platform_placement_id");
        }

        // DGFyber is initialized with the app id from the extras only when it reports that it has
        // not been initialized yet.
        if (!DGFyber.wasInitialized()) {
            DGFyber.init(context, appId);
        }

        // Create a Spot
        mSpot = InneractiveAdSpotManager.get().createSpot();


        // Create full screen unit controller
        InneractiveFullscreenUnitController controller = new InneractiveFullscreenUnitController();

        // Add the controller to the Spot
        mSpot.addUnitController(controller);

        // Set the listener that will listen for ad Spot events
        mSpot.setRequestListener(this);

        // Create a full screen ad request
        InneractiveAdRequest request = new InneractiveAdRequest(mSpotId);
        // Load a full screen ad
        mSpot.requestAd(request);
    }

    @Override
    public boolean isReady() {
        // False before any load and after onInvalidate has nulled the spot.
        return mSpot != null && mSpot.isReady();
    }

    @Override
    public void showInterstitial() {
        // When the ad is not ready, the show is reported as a dismissal rather than a failure, so
        // the caller still sees the show end.
        if (!isReady()) {
            DGAdLog.e("FyberInterstitial showInterstitial: ad is not ready!");
            if (null != getAdListener()) {
                getAdListener().onInterstitialDismissed();
            }
            return;
        }
        // The cast holds because loadInterstitial attached a full-screen controller; one is
        // created if the spot has none.
        InneractiveFullscreenUnitController controller = (InneractiveFullscreenUnitController) mSpot.getSelectedUnitController();
        if (null == controller) {
            controller = new InneractiveFullscreenUnitController();
            mSpot.addUnitController(controller);
        }

        // Listeners are attached on each show, replacing any set by an earlier show.
        controller.setRewardedListener(new InneractiveFullScreenAdRewardedListener() {
            @Override
            public void onAdRewarded(InneractiveAdSpot inneractiveAdSpot) {
                // The reward event is only logged and is not forwarded to the mediation listener.
                DGAdLog.d("FyberInterstitial onAdRewarded:%s", mSpotId);
            }
        });
        controller.setEventsListener(new InneractiveFullscreenAdEventsListener() {
            @Override
            public void onAdImpression(InneractiveAdSpot inneractiveAdSpot) {
                DGAdLog.d("FyberInterstitial onAdImpression:%s", mSpotId);
                if (null != getAdListener()) {
                    getAdListener().onInterstitialShown();
                }
            }

            @Override
            public void onAdClicked(InneractiveAdSpot inneractiveAdSpot) {
                DGAdLog.d("FyberInterstitial onAdClicked:%s", mSpotId);
                if (null != getAdListener()) {
                    getAdListener().onInterstitialClicked();
                }
            }

            @Override
            public void onAdWillOpenExternalApp(InneractiveAdSpot inneractiveAdSpot) {
                DGAdLog.d("FyberInterstitial onAdWillOpenExternalApp:%s", mSpotId);
            }

            @Override
            public void onAdEnteredErrorState(InneractiveAdSpot inneractiveAdSpot, InneractiveUnitController.AdDisplayError adDisplayError) {
                // Display errors are only logged; no failure or dismissal is reported.
                DGAdLog.e("FyberInterstitial onAdEnteredErrorState:%s", adDisplayError);
            }

            @Override
            public void onAdWillCloseInternalBrowser(InneractiveAdSpot inneractiveAdSpot) {
                DGAdLog.d("FyberInterstitial onAdWillCloseInternalBrowser:%s", mSpotId);
            }

            @Override
            public void onAdDismissed(InneractiveAdSpot inneractiveAdSpot) {
                DGAdLog.d("FyberInterstitial onAdDismissed:%s", mSpotId);
                if (null != getAdListener()) {
                    // Dismissal is the only end-of-show event forwarded to the listener.
                    getAdListener().onInterstitialDismissed();
                }
            }
        });


        // Throws ClassCastException unless the context given to loadInterstitial was an Activity.
        controller.show((Activity) mContext);
    }

    @Override
    public void onInvalidate() {
        if (null != mSpot) {
            InneractiveFullscreenUnitController controller = (InneractiveFullscreenUnitController) mSpot.getSelectedUnitController();
            if (null != controller) {
                // Both listeners are removed before the controller is destroyed, so that no late
                // event reaches this adapter.
                controller.setEventsListener(null);
                controller.setRewardedListener(null);
                mSpot.removeUnitController(controller);
                controller.destroy();
            }
            // The request listener is cleared before destroy so that a pending request cannot call
            // back into this adapter.
            mSpot.setRequestListener(null);
            mSpot.destroy();
            mSpot = null;
        }
        // Dropping the context releases the Activity reference held since loadInterstitial.
        mContext = null;
    }

    @Override
    public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot) {
        DGAdLog.d("FyberInterstitial onInneractiveSuccessfulAdRequest:%s", mSpotId);
        // A request completing after onInvalidate finds the spot null and is reported as
        // INTERNAL_ERROR.
        if (null == mSpot) {
            DGAdLog.e("FyberInterstitial null == mSpot");
            if (null != getAdListener()) {
                getAdListener().onInterstitialFailed(DGAdErrorCode.INTERNAL_ERROR);
            }
            return;
        }
        if (null != getAdListener()) {
            getAdListener().onInterstitialLoaded();
        }
    }

    @Override
    public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode) {
        DGAdLog.d("FyberInterstitial onInneractiveFailedAdRequest:%s", inneractiveErrorCode);
        if (null != getAdListener()) {
            // Fyber error codes are mapped to mediation error codes through DGFyber.convert.
            getAdListener().onInterstitialFailed(DGFyber.convert(inneractiveErrorCode));
        }
    }
}
