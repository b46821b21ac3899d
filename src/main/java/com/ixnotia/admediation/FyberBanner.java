/*
 * Adapts a Fyber (Inneractive) banner spot to the mediation layer's banner custom-event contract.
 * loadBanner validates the extras through DGFyber and picks the test spot id in test mode,
 * otherwise the placement id. It initializes DGFyber if needed, creates a spot with a view unit
 * controller, and requests an ad with this object as the request listener. On a successful request
 * it checks that the adapter is still live and the spot ready, then attaches an events listener
 * that forwards impressions and clicks. It also inflates the fyber_banner layout, binds the
 * controller to it and hands that view to onBannerLoaded. onInvalidate unbinds and destroys the
 * controller, removes the view and destroys the spot; because it nulls mContext, a request that
 * completes afterwards is reported as INTERNAL_ERROR.
 */
package com.ixnotia.admediation;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdBannerCustomEvent;
import com.ixnotia.admediation.supports.R;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;

import java.util.Map;

public class FyberBanner extends DGAdBannerCustomEvent implements InneractiveAdSpot.RequestListener {
    /**
     * Spot id used for the request: the test spot in test mode, otherwise the placement id from
     * the extras.
     */
    private String mSpotId;
    /**
     * Held from loadBanner until onInvalidate; the success callback treats null as an invalidated
     * adapter.
     */
    private Context mContext = null;
    /**
     * Inflated banner container; set on a successful request and removed from its parent in
     * onInvalidate.
     */
    private LinearLayout mAdView = null;
    private InneractiveAdSpot mSpot;

    @Override
    public String sdkPlacementId(Map<String, Object> extras) {
        // Prefers the id chosen by the last load and falls back to the extras; returns null when
        // neither has one.
        if (mSpotId != null && !mSpotId.isEmpty()) return mSpotId;
        if (extras.containsKey("platform_placement_id")) return (String) extras.get("platform_placement_id");
        return null;
    }

    @Override
    public void loadBanner(final Context context, final DGAdBannerCustomEventListener customEventListener, final Map<String, Object> extras) {
        mContext = context;
        // The listener is stored before validation so that the configuration failure below can
        // reach it.
        setAdListener(customEventListener);

        if (null == context || !DGFyber.extrasAreValid(extras)) {
            if (null == context) {
                DGAdLog.e("FyberBanner context is null!");
            }
            if (!DGFyber.extrasAreValid(extras)) {
                DGAdLog.e("FyberBanner extras invalid:%s", extras.toString());
            }
            getAdListener().onBannerFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        String appId = (String) extras.get("platform_app_id");
        // Test mode overrides the extras with DGFyber.TEST_SPOT_BANNER.
        if(DGAdSetting.isTestAdModel()){
            mSpotId = DGFyber.TEST_SPOT_BANNER;
        }else {
            mSpotId = (String) extras.get("platform_placement_id");
        }

        // DGFyber is initialized with the app id from the extras only when it reports that it has
        // not been initialized yet.
        if (!DGFyber.wasInitialized()) {
            DGFyber.init(context, appId);
        }

        // Create Spot
        mSpot = InneractiveAdSpotManager.get().createSpot();

        // Create Banner controller
        InneractiveAdViewUnitController controller = new InneractiveAdViewUnitController();

        // add the controller to the Spot
        mSpot.addUnitController(controller);

        // Set Spot listener for listening to ad events
        mSpot.setRequestListener(this);

        // Create a Banner Request
        InneractiveAdRequest request = new InneractiveAdRequest(mSpotId);

        // The result comes back through the onInneractiveSuccessfulAdRequest or
        // onInneractiveFailedAdRequest callbacks below.
        mSpot.requestAd(request);
    }

    @Override
    public void onInvalidate() {
        if (null != mSpot) {
            // The cast holds because loadBanner, or the success callback, attached a view unit
            // controller to this spot.
            InneractiveAdViewUnitController controller = (InneractiveAdViewUnitController) mSpot.getSelectedUnitController();
            if (null != controller) {
                // Controller teardown is wrapped separately so that an exception here still lets
                // the spot teardown below run.
                try {
                    // The events listener is removed before unbinding and destroying, so that no
                    // late event reaches this adapter.
                    controller.setEventsListener(null);
                    if (null != mAdView) {
                        controller.unbindView(mAdView);
                    }
                    mSpot.removeUnitController(controller);
                    controller.destroy();
                } catch (Exception e) {
                    DGAdLog.e("Exception: FyberBanner onInvalidate1:" + e.getLocalizedMessage());
                }
            }

            try {
                // The request listener is cleared before the spot is destroyed, so that no late
                // request result calls back into this adapter.
                mSpot.setRequestListener(null);
                if(null != mAdView){
                    DGAdUtils.removeView(mAdView);
                    mAdView = null;
                }
                mSpot.destroy();
                mSpot = null;
            } catch (Exception e) {
                DGAdLog.e("Exception: FyberBanner onInvalidate2:" + e.getLocalizedMessage());
            }
        }
        mContext = null;
    }


    @Override
    public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot) {
        DGAdLog.d("FyberBanner onInneractiveSuccessfulAdRequest:%s", mSpotId);
        // Guards against a request that completes after onInvalidate has nulled the spot and the
        // context.
        if (null == mSpot || null == mContext) {
            DGAdLog.e("FyberBanner null == mSpot || null == mContext");
            if (null != getAdListener()) {
                getAdListener().onBannerFailed(DGAdErrorCode.INTERNAL_ERROR);
            }
            return;
        }
        // A successful request whose spot is not ready is still reported as a failure, and no view
        // is created.
        if (!mSpot.isReady()) {
            DGAdLog.e("FyberBanner mSpot is not ready!");
            if (null != getAdListener()) {
                getAdListener().onBannerFailed(DGAdErrorCode.INTERNAL_ERROR);
            }
            return;
        }
        // Get the controller from the returned spot
        InneractiveAdViewUnitController controller = (InneractiveAdViewUnitController) mSpot.getSelectedUnitController();
        // Create a controller if the spot has none
        if (null == controller) {
            // A fallback controller is added so that binding below always has a controller
            // attached to the spot.
            controller = new InneractiveAdViewUnitController();
            mSpot.addUnitController(controller);
        }

        // Set Unit Controller listener for controller events
        controller.setEventsListener(new InneractiveAdViewEventsListener() {
            // Only the impression and click events reach the mediation listener; the other events
            // are only logged or ignored.
            @Override
            public void onAdImpression(InneractiveAdSpot inneractiveAdSpot) {
                DGAdLog.d("FyberBanner: onAdImpression:%s", mSpotId);
                if (null != getAdListener()) {
                    getAdListener().onBannerImpression();
                }
            }

            @Override
            public void onAdClicked(InneractiveAdSpot inneractiveAdSpot) {
                DGAdLog.d("FyberBanner: onAdClicked:%s", mSpotId);
                if (null != getAdListener()) {
                    getAdListener().onBannerClicked();
                }
            }


            @Override
            public void onAdWillCloseInternalBrowser(InneractiveAdSpot inneractiveAdSpot) {
                DGAdLog.d("FyberBanner: onAdWillCloseInternalBrowser:%s", mSpotId);
            }

            @Override
            public void onAdWillOpenExternalApp(InneractiveAdSpot inneractiveAdSpot) {
                DGAdLog.d("FyberBanner: onAdWillOpenExternalApp:%s", mSpotId);
            }

            @Override
            public void onAdEnteredErrorState(InneractiveAdSpot inneractiveAdSpot, InneractiveUnitController.AdDisplayError adDisplayError) {
                DGAdLog.e("FyberBanner: onAdEnteredErrorState:%s", mSpotId);
            }

            @Override
            public void onAdExpanded(InneractiveAdSpot inneractiveAdSpot) {
            }

            @Override
            public void onAdResized(InneractiveAdSpot inneractiveAdSpot) {
            }

            @Override
            public void onAdCollapsed(InneractiveAdSpot inneractiveAdSpot) {
            }
        });

        // Inflated without a parent; the view is attached later by whoever receives it in
        // onBannerLoaded.
        mAdView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.fyber_banner, null);
        if (null == mAdView) {
            DGAdLog.e("FyberBanner mAdView == null!");
            if (null != getAdListener()) {
                getAdListener().onBannerFailed(DGAdErrorCode.INTERNAL_ERROR);
            }
            return;
        }
        // Binding happens before the listener is notified, so the listener gets a view that is
        // already bound to the controller.
        controller.bindView(mAdView);
        if (null != getAdListener()) {
            getAdListener().onBannerLoaded(mAdView);
        }
    }

    @Override
    public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode) {
        DGAdLog.d("FyberBanner onInneractiveFailedAdRequest:%s", inneractiveErrorCode);
        if (null != getAdListener()) {
            // Fyber error codes are mapped to mediation error codes through DGFyber.convert.
            getAdListener().onBannerFailed(DGFyber.convert(inneractiveErrorCode));
        }
    }
}
