/*
 * Connects a MoPub interstitial to the mediation layer's interstitial custom event.
 * loadInterstitial validates its inputs and, if the MoPub SDK is not initialized, starts
 * initialization through DGMopub so that onInitializationFinished performs the load; otherwise it
 * loads at once. loadAd destroys any prior MoPubInterstitial and builds a new one on the stored
 * context, which must be an Activity. showInterstitial shows the ad when it is ready; otherwise it
 * reports a dismissal. The MoPub listener callbacks are forwarded to the per-load listener, with
 * error codes mapped to the mediation error type.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdInterstitialCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.mopub.common.MoPub;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.Map;

public class MopubInterstitial extends DGAdInterstitialCustomEvent implements MoPubInterstitial.InterstitialAdListener, SdkInitializationListener {
    public final static String PLACEMENT_ID_KEY = "platform_ad_unit_id";

    private String mPlacementId = null;
    /**
     * Must be an Activity, because loadAd casts it to build the interstitial.
     */
    private Context mContext = null;
    /**
     * Replaced on each loadAd; readiness is read from it.
     */
    private MoPubInterstitial mInterstitial = null;

    private boolean extrasAreValid(Map<String, Object> extras) {
        return extras.containsKey(PLACEMENT_ID_KEY);
    }

    @Override
    public String sdkPlacementId(Map<String, Object> localExtras) {
        // Test mode does not overwrite mPlacementId, so this returns the configured id even when
        // the test unit was actually requested.
        if (mPlacementId != null && !mPlacementId.isEmpty()) {
            return mPlacementId;
        }
        if (localExtras.containsKey(PLACEMENT_ID_KEY)) {
            return (String) localExtras.get(PLACEMENT_ID_KEY);
        }
        return null;
    }

    @Override
    public void loadInterstitial(Context context, DGAdInterstitialCustomEventListener customEventListener, Map<String, Object> extras) {
        // Stored before validation, so even a failed load replaces the previous context.
        mContext = context;
        setAdListener(customEventListener);
        if (context != null && extrasAreValid(extras)) {
            mPlacementId = (String) extras.get(PLACEMENT_ID_KEY);

            // When initialization is still pending, loading waits for onInitializationFinished.
            if (!MoPub.isSdkInitialized()) {
                DGMopub.initSdk(context, mPlacementId, this);
            } else {
                loadAd();
            }
        } else {
            if (context == null) {
                DGAdLog.e("MopubInterstitial context is null!");
            }
            if (!extrasAreValid(extras)) {
                DGAdLog.e("MopubInterstitial extras invalid:%s", extras.toString());
            }
            // Reported before loadInterstitial returns; both kinds of invalid input map to the
            // same configuration error.
            getAdListener().onInterstitialFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    private void loadAd() {
        if (mInterstitial != null) {
            // The old instance's listener is detached before destroy, so events from it do not
            // reach this adapter.
            mInterstitial.setInterstitialAdListener(null);
            mInterstitial.destroy();
            mInterstitial = null;
        }

        // In test mode a fixed test unit is requested, while the log below still prints the
        // configured mPlacementId.
        if (DGAdSetting.isTestAdModel()) {
            mInterstitial = new MoPubInterstitial((Activity) mContext, "24534e1901884e398f1253216226017e");
        }
        else {
            mInterstitial = new MoPubInterstitial((Activity) mContext, mPlacementId);
        }
        DGAdLog.d("MopubInterstitial placementId=%s", mPlacementId);
        // The listener is attached before load so that the load result callbacks reach this
        // object.
        mInterstitial.setInterstitialAdListener(this);
        mInterstitial.load();
    }

    @Override
    public boolean isReady() {
        // Requires both an instance and the SDK's own readiness flag.
        return mInterstitial != null && mInterstitial.isReady();
    }

    @Override
    public void showInterstitial() {
        if (isReady()) {
            mInterstitial.show();
        } else {
            if (mInterstitial == null) {
                DGAdLog.e("MopubInterstitial mInterstitial is null!");
            } else {
                DGAdLog.e("MopubInterstitial is not isReady!");
            }
            if (getAdListener() != null) {
                // A failed show is reported as a dismissal, the same event as a normal close, and
                // no shown event is sent.
                getAdListener().onInterstitialDismissed();
            }
        }
    }

    @Override
    public void onInvalidate() {
        // The listener is cleared first so nothing is forwarded during teardown; if destroy
        // throws, the exception is logged and mInterstitial stays set.
        setAdListener(null);
        if (mInterstitial != null) {
            try {
                mInterstitial.setInterstitialAdListener(null);
                mInterstitial.destroy();
                mInterstitial = null;
            } catch (Exception e) {
                DGAdLog.e("Exception: MopubInterstitial onInvalidate:" + e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void onInitializationFinished() {
        // Runs loadAd with the context and id stored by loadInterstitial.
        loadAd();
    }

    /**
     * Called when the interstitial has finished loading and is ready to be shown.
     */
    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        DGAdLog.d("Mopub onInterstitialLoaded:%s", mPlacementId);
        if (getAdListener() != null) {
            getAdListener().onInterstitialLoaded();
        }
    }

    /**
     * Called when the interstitial has failed to load.
     * <p>
     * You can use the contents of the MoPubErrorCode to determine the reason for failure.
     */
    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        DGAdLog.d("Mopub onInterstitialFailed:%s,errorCode=%s", mPlacementId, errorCode);
        if (getAdListener() != null) {
            // The MoPub error code is mapped to the mediation error type before forwarding.
            getAdListener().onInterstitialFailed(ConvertError.fromMopub(errorCode));
        }
    }

    /**
     * Called when the interstitial becomes visible to the user.
     */
    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        DGAdLog.d("Mopub onInterstitialShown:%s", mPlacementId);
        if (getAdListener() != null) {
            getAdListener().onInterstitialShown();
        }
    }

    /**
     * Called when the interstitial has been clicked.
     */
    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        DGAdLog.d("Mopub onInterstitialClicked:%s", mPlacementId);
        if (getAdListener() != null) {
            getAdListener().onInterstitialClicked();
        }
    }

    /**
     * Called when the interstitial is dismissed and is about to become hidden.
     */
    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        DGAdLog.d("Mopub onInterstitialDismissed:%s", mPlacementId);
        if (getAdListener() != null) {
            // A real dismissal uses the same listener call as the not-ready case in
            // showInterstitial.
            getAdListener().onInterstitialDismissed();
        }
    }
}
