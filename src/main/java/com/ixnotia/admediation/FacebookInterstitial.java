/*
 * Loads and shows an interstitial through the Facebook ads SDK for the mediation layer's
 * interstitial custom event. loadInterstitial checks for a placement id, makes sure the SDK is
 * initialized, destroys any earlier ad and starts a new load, with a bid payload when present. A
 * successful load starts a 45-minute expiration task on the UI thread. Showing the ad, a display,
 * an error or onInvalidate cancels that task, so only a loaded ad left unshown reports expiry. SDK
 * callbacks on this object forward to the custom event listener whenever one is set.
 */
package com.ixnotia.admediation;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdInterstitialCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

public class FacebookInterstitial extends DGAdInterstitialCustomEvent implements InterstitialAdListener {
    public static final String PLACEMENT_ID_KEY = "platform_placement_id";
    /**
     * 45 * 60 * 1000 = 2,700,000 ms, the delay from load success until onInterstitialExpired
     * fires.
     */
    private static final int EXPIRATION_MILLIS = 45 * 60 * 1000;

    private String mPlacementId = null;
    private InterstitialAd mInterstitial = null;
    /**
     * The pending expiration task, kept so it can be removed from the UI thread queue; null when
     * none is scheduled.
     */
    private Runnable mAdExpiration = null;
    /**
     * Static, so one flag is shared by every instance; set in onInterstitialDisplayed and never
     * cleared in this class.
     */
    private static boolean sShown =  false;

    private boolean extrasAreValid(Map<String, Object> extras) {
        return (extras.containsKey(PLACEMENT_ID_KEY));
    }

    @Override
    public String sdkPlacementId(Map<String, Object> extras) {
        if (mPlacementId != null && !mPlacementId.isEmpty()) {
            return mPlacementId;
        } else if (extras.containsKey(PLACEMENT_ID_KEY)){
            return (String)extras.get(PLACEMENT_ID_KEY);
        } else {
            return null;
        }
    }

    @Override
    public void loadInterstitial(Context context, DGAdInterstitialCustomEventListener customEventListener, Map<String, Object> extras) {
        setAdListener(customEventListener);
        if (context == null || !extrasAreValid(extras)) {
            if (context == null){
                DGAdLog.e( "FacebookInterstitial context is null!");
            }

            if (!extrasAreValid(extras)) {
                DGAdLog.e( "FacebookInterstitial extras invalid:%s", extras.toString());
            }

            getAdListener().onInterstitialFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        String payload = (String)extras.get("bid_payload");
        mPlacementId = (String)extras.get(PLACEMENT_ID_KEY);
        Supports.checkFacebookInit(context);
        // The previous ad is destroyed before replacement so the adapter holds one InterstitialAd
        // at a time.
        if (mInterstitial !=null){
            mInterstitial.destroy();
            mInterstitial = null;
        }
        mInterstitial = new InterstitialAd(context, mPlacementId);
        DGAdLog.d( "FacebookInterstitial placementId=%s", mInterstitial.getPlacementId());
        // Without a bid payload the plain load config is used; with one, withBid attaches it.
        if (payload == null) {
            InterstitialAd.InterstitialLoadAdConfig config = mInterstitial.buildLoadAdConfig().withAdListener(this).build();
            mInterstitial.loadAd(config);
        } else {
            InterstitialAd.InterstitialLoadAdConfig config = mInterstitial.buildLoadAdConfig().withAdListener(this).withBid(payload).build();
            mInterstitial.loadAd(config);        }
    }

    @Override
    public boolean isReady() {
        // A loaded ad that the SDK has since invalidated counts as not ready.
        return mInterstitial != null && mInterstitial.isAdLoaded() && !mInterstitial.isAdInvalidated();
    }

    @Override
    public void showInterstitial() {
        if (isReady()) {
            mInterstitial.show();
            // Cancelling after show keeps an ad on screen from later reporting expiry;
            // onInterstitialDisplayed cancels again, which is then a no-op.
            cancelExpirationTimer();
        } else {
            if (mInterstitial == null){
                DGAdLog.e( "FacebookInterstitial mInterstitial is null!");
            }else {
                DGAdLog.e( "FacebookInterstitial is not loaded or invalidated!");
            }

            if (getAdListener() != null) {
                // A show with no ready ad is reported as onInterstitialDismissed, not through a
                // failure callback.
                getAdListener().onInterstitialDismissed();
            }
        }
    }

    @Override
    public void onInvalidate() {
        setAdListener(null);
        cancelExpirationTimer();
        if(mInterstitial != null) {
            mInterstitial.destroy();
            mInterstitial = null;
        }
    }

    private void startExpirationTimer() {
        // Cancelling first keeps at most one expiration task pending if a load succeeds again.
        cancelExpirationTimer();
        mAdExpiration = new Runnable() {
            // Runs on the UI thread after EXPIRATION_MILLIS and does nothing if the listener was
            // cleared by then.
            public void run() {
                if (getAdListener() != null) {
                    getAdListener().onInterstitialExpired();
                }
            }
        };
        DGAdUtils.runOnUIThread(mAdExpiration, EXPIRATION_MILLIS);
    }

    private void cancelExpirationTimer() {
        // Nulling the field after cancelling makes repeated calls no-ops.
        if(mAdExpiration != null) {
            DGAdUtils.cancelRunnable(mAdExpiration);
            mAdExpiration = null;
        }
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        cancelExpirationTimer();
        sShown = true;
        if (getAdListener() != null) {
            getAdListener().onInterstitialShown();
        }
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        if (getAdListener() != null) {
            getAdListener().onInterstitialDismissed();
        }
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // An error also stops any pending expiration, so a failed ad never reports expiry later.
        cancelExpirationTimer();
        if (getAdListener() != null) {
            getAdListener().onInterstitialFailed(ConvertError.fromFacebook(adError.getErrorCode()));
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // The expiration clock starts only at load success.
        startExpirationTimer();
        if (getAdListener() != null) {
            getAdListener().onInterstitialLoaded();
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        if (getAdListener() != null) {
            getAdListener().onInterstitialClicked();
        }
    }

    /**
     * Impressions are not forwarded to the listener.
     */
    @Override
    public void onLoggingImpression(Ad ad) {
    }

}
