/*
 * Loads a banner through the Facebook ads SDK for the mediation layer's banner custom event.
 * loadBanner checks the extras, makes sure the SDK is initialized with Supports.checkFacebookInit,
 * and maps the requested height to a Facebook AdSize. It then releases any earlier view and loads
 * a new AdView, with a bid payload when extras carry one. The SDK reports back through this
 * object's AdListener methods, which forward to the custom event listener; onAdLoaded hands up the
 * view itself. onInvalidate drops the listener and detaches and destroys the view.
 */
package com.ixnotia.admediation;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdBannerCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

public class FacebookBanner extends DGAdBannerCustomEvent implements AdListener {
    /**
     * Extras key for the placement id; adWidth and adHeight must also be present for a load to
     * proceed.
     */
    public static final String PLACEMENT_ID_KEY = "platform_placement_id";
    private String mPlacementId = null;
    /**
     * Owned by this adapter: created in loadBanner and released only through cleanAdView.
     */
    private AdView mAdView = null;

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
    public void loadBanner(Context context, DGAdBannerCustomEventListener customEventListener, Map<String, Object> extras) {
        setAdListener(customEventListener);
        if (context == null || !extrasAreValid(extras)) {
            if (context == null){
                DGAdLog.e( "FacebookBanner context is null!");
            }

            if (!extrasAreValid(extras)) {
                DGAdLog.e( "FacebookBanner extras invalid:%s", extras.toString());
            }

            getAdListener().onBannerFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        // Optional: when absent, get returns null and the ad loads without a bid.
        String payload = (String)extras.get("bid_payload");
        mPlacementId = (String)extras.get(PLACEMENT_ID_KEY);
        // These casts unbox the map values, so adWidth and adHeight must hold Integer objects.
        int adWidth = (int) extras.get("adWidth");
        int adHeight = (int) extras.get("adHeight");
        Supports.checkFacebookInit(context);
        // Example: adHeight 60 is above 50 but within 90, giving BANNER_HEIGHT_90; adHeight 300
        // fits no size, so the load fails below.
        AdSize fbAdSize = calculateAdSize(adWidth, adHeight);
        if (fbAdSize == null) {
            getAdListener().onBannerFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        // The old view is released only after the size is accepted, so a rejected size leaves any
        // earlier banner in place.
        cleanAdView();
        mAdView = new AdView(context, mPlacementId, fbAdSize);
        DGAdLog.d( "FacebookBanner placementId=%s", mAdView.getPlacementId());
        // Both branches register this object as the listener; the second also attaches the bid
        // payload.
        if (payload == null) {
            AdView.AdViewLoadConfig config = mAdView.buildLoadAdConfig().withAdListener(this).build();
            mAdView.loadAd(config);        }
        else {
            AdView.AdViewLoadConfig config = mAdView.buildLoadAdConfig().withAdListener(this).withBid(payload).build();
            mAdView.loadAd(config);
        }
    }

    private boolean extrasAreValid(Map<String, Object> extras) {
        return (extras.containsKey(PLACEMENT_ID_KEY) && extras.containsKey("adWidth") && extras.containsKey("adHeight"));
    }


    /*
     * Returns the smallest Facebook banner size whose height fits the
     * requested height, or null if the requested height is larger than
     * all of them. The width is not used.
     */
    private AdSize calculateAdSize(int width, int height) {

        if (height <= AdSize.BANNER_HEIGHT_50.getHeight())
            return AdSize.BANNER_HEIGHT_50;
        if (height <= AdSize.BANNER_HEIGHT_90.getHeight())
            return AdSize.BANNER_HEIGHT_90;
        if (height <= AdSize.RECTANGLE_HEIGHT_250.getHeight())
            return AdSize.RECTANGLE_HEIGHT_250;
        return null;
    }

    /**
     * The view is detached from its parent before it is destroyed; nulling the field makes a
     * second call do nothing.
     */
    private void cleanAdView() {
        if (mAdView != null) {
            DGAdUtils.removeView(mAdView);
            mAdView.destroy();
            mAdView = null;
        }
    }

    @Override
    public void onInvalidate() {
        setAdListener(null);
        cleanAdView();
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        DGAdLog.v( "FacebookBanner onError:%d", adError.getErrorCode());
        if (getAdListener() != null) {
            // Facebook error codes are translated into the mediation error codes by
            // ConvertError.fromFacebook.
            getAdListener().onBannerFailed(ConvertError.fromFacebook(adError.getErrorCode()));
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        DGAdLog.v( "FacebookBanner onAdLoaded");
        if (getAdListener() != null) {
            // The loaded AdView itself is passed up so the mediation layer can place it on screen.
            getAdListener().onBannerLoaded(mAdView);
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        DGAdLog.v( "FacebookBanner onAdClicked");
        if (getAdListener() != null) {
            getAdListener().onBannerClicked();
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        DGAdLog.v( "FacebookBanner onLoggingImpression");
        if (getAdListener() != null) {
            getAdListener().onBannerImpression();
        }
    }
}
