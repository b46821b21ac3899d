/*
 * Adapts an AdMob AdView banner to the mediation banner event. loadBanner checks that extras carry
 * a unit id, a width and a height, maps the requested size to an AdSize (adaptive when enabled),
 * replaces any previous view and starts the load. The AdView's AdListener forwards load, failure,
 * impression and open events to the mediation listener. The adaptive size is cached in a static
 * field shared by all instances. onInvalidate clears the unit id and listener and destroys the
 * view.
 */
package com.ixnotia.admediation;

import android.content.Context;

import com.ixnotia.admediation.common.DGAdDips;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdBannerCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.Map;

public class GooglePlayServicesBanner extends DGAdBannerCustomEvent {

    /**
     * Extras key for the ad unit id; sdkPlacementId also reads it.
     */
    public static final String UNIT_ID_KEY = "platform_id";

    private String mUnitId = null;
    private AdView mAdView = null;
    /**
     * Computed once and then shared by every instance, so later loads reuse the size derived from
     * the first context's screen.
     */
    private static AdSize sAdSize;

    @Override
    public String sdkPlacementId(Map<String, Object> serverExtras) {
        // Returns the unit id from the last load. Before any load, or after onInvalidate clears
        // it, this falls back to the extras value or returns null.
        if (mUnitId != null && !mUnitId.isEmpty()){
            return mUnitId;
        }else if (serverExtras.containsKey(UNIT_ID_KEY)){
            return (String) serverExtras.get(UNIT_ID_KEY);
        }
        return null;
    }

    @Override
    public void loadBanner(Context context, final DGAdBannerCustomEventListener adListener, Map<String, Object> serverExtras) {
        setAdListener(adListener);
        if (context == null || !extrasAreValid(serverExtras)) {
            if (context == null)
                DGAdLog.e("GooglePlayServicesBanner context is null!");
            if (!extrasAreValid(serverExtras))
                DGAdLog.e("GooglePlayServicesBanner extras invalid:%s", serverExtras.toString());
            getAdListener().onBannerFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        mUnitId = (String) serverExtras.get(UNIT_ID_KEY);
        // extrasAreValid only checks that the keys exist, so these values must be non-null
        // Integers for the unboxing casts to work.
        int width = (Integer) serverExtras.get("adWidth");
        int height = (Integer) serverExtras.get("adHeight");

        AdSize adSize = calculateAdSize(context, width, height);
        if (adSize == null) {
            getAdListener().onBannerFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        Supports.checkGooglePlayInit(context);
        // Any view from an earlier load is destroyed before the new one is created, so only one
        // AdView is held at a time.
        cleanAdView();

        mAdView = new AdView(context);
        mAdView.setAdUnitId(mUnitId);
        DGAdLog.d("GooglePlayServicesBanner unitId=%s", mAdView.getAdUnitId());
        mAdView.setAdSize(adSize);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdImpression() {
                DGAdLog.d("GooglePlayServicesBanner onAdImpression");
                if (getAdListener() != null) getAdListener().onBannerImpression();
            }

            @Override
            public void onAdClicked() {
                // Clicks reach the mediation listener from onAdOpened, so this callback only logs.
                DGAdLog.d("GooglePlayServicesBanner onAdClicked");
            }

            @Override
            public void onAdClosed() {
                DGAdLog.v("GooglePlayServicesBanner onAdClosed");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                DGAdLog.v("GooglePlayServicesBanner onAdFailedToLoad:%s", loadAdError);
                if (getAdListener() != null) getAdListener().onBannerFailed(ConvertError.fromAdmob(loadAdError.getCode()));
            }

            @Override
            public void onAdOpened() {
                DGAdLog.v("GooglePlayServicesBanner onAdOpened");
                if (getAdListener() != null) getAdListener().onBannerClicked();
            }

            @Override
            public void onAdLoaded() {
                DGAdLog.v("GooglePlayServicesBanner onAdLoaded");
                // The loaded AdView itself is handed to the listener for display.
                if (getAdListener() != null) getAdListener().onBannerLoaded(mAdView);
            }
        });

        try {
            DGAdLog.v("GooglePlayServicesBanner loadAd");
            AdRequest.Builder builder = new AdRequest.Builder();
            mAdView.loadAd(builder.build());
        }catch (NoClassDefFoundError e){
            getAdListener().onBannerFailed(DGAdErrorCode.NETWORK_NO_FILL);
        }
    }

    private boolean extrasAreValid(Map<String, Object> serverExtras) {
        return serverExtras.containsKey(UNIT_ID_KEY)
                && serverExtras.containsKey("adWidth")
                && serverExtras.containsKey("adHeight");
    }

    /**
     * Worked cases with the standard AdMob sizes. An exact 300x250 request returns
     * MEDIUM_RECTANGLE even when adaptive banners are on; any other size then gets the cached
     * adaptive size. With adaptive off, 320x50 gives BANNER, and 468x60 exceeds the BANNER and
     * MEDIUM_RECTANGLE widths and gives FULL_BANNER. 728x90 gives LEADERBOARD, and 800x90 fits
     * none and returns null.
     */
    private AdSize calculateAdSize(Context context, int w, int h) {
        if (w == AdSize.MEDIUM_RECTANGLE.getWidth()
                && h == AdSize.MEDIUM_RECTANGLE.getHeight()) {
            return AdSize.MEDIUM_RECTANGLE;
        }
        if (DGAdUtils.isAdmobAdaptiveBannerOn()) {
            if (null == sAdSize) {
                int screenWidth = DGAdDips.screenWidthAsIntDips(context);
                int screenHeight = DGAdDips.screenHeightAsIntDips(context);

                // Using the smaller screen dimension gives the portrait width however the device
                // is held; for example, a 732x411 dp screen gives 411.
                int adjustWidth = Math.min(screenWidth, screenHeight);
                sAdSize = AdSize.getPortraitAnchoredAdaptiveBannerAdSize(context, adjustWidth);
            }
            return sAdSize;
        }

        if (w <= AdSize.BANNER.getWidth()
                && h <= AdSize.BANNER.getHeight()) {
            return AdSize.BANNER;
        }
        if (w <= AdSize.MEDIUM_RECTANGLE.getWidth()
                && h <= AdSize.MEDIUM_RECTANGLE.getHeight()) {
            return AdSize.MEDIUM_RECTANGLE;
        }
        if (w <= AdSize.FULL_BANNER.getWidth()
                && h <= AdSize.FULL_BANNER.getHeight()) {
            return AdSize.FULL_BANNER;
        }
        if (w <= AdSize.LEADERBOARD.getWidth()
                && h <= AdSize.LEADERBOARD.getHeight()) {
            return AdSize.LEADERBOARD;
        }
        return null;
    }

    private void cleanAdView() {
        if (mAdView != null) {
            // The listener is detached before removal and destroy, so the old view stops reporting
            // into this event's listener.
            mAdView.setAdListener(null);
            DGAdUtils.removeView(mAdView);
            mAdView.destroy();
            mAdView = null;
        }
    }

    @Override
    public void onInvalidate() {
        mUnitId = null;
        setAdListener(null);
        cleanAdView();
    }
}
