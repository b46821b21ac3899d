// Stand-in for the Facebook Audience Network banner view: a plain View; a load answers on the main looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

public class AdView extends View implements Ad {
    private final String mPlacementId;
    private AdListener mAdListener;
    private boolean mLoaded;
    private boolean mImpressed;

    /**
     * The size is ignored and the view draws nothing, unlike the SDK's banner, which renders an ad
     * of that size.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        mPlacementId = placementId;
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    public AdViewLoadConfigBuilder buildLoadAdConfig() {
        return new AdViewLoadConfigBuilder();
    }

    /**
     * Answers loaded, or no-fill when the placement id is empty; the bid payload, if any, is
     * logged with the load.
     */
    public void loadAd(final AdViewLoadConfig config) {
        Log.d("AudienceNetworkAds", "AdView loadAd placement=" + mPlacementId + " bid=" + config.mBid);
        mAdListener = config.mAdListener;
        mLoaded = false;
        mImpressed = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener == null) {
                    return;
                }
                // Only a null or empty placement id fails; any other id fills at once, with no
                // network request.
                if (mPlacementId == null || mPlacementId.isEmpty()) {
                    mAdListener.onError(AdView.this, new AdError(AdError.NO_FILL_ERROR_CODE, "No Fill"));
                    return;
                }
                mLoaded = true;
                mAdListener.onAdLoaded(AdView.this);
                logImpression();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        logImpression();
    }

    /** One impression per load, once the loaded banner is on screen. */
    private void logImpression() {
        if (mLoaded && !mImpressed && isAttachedToWindow()) {
            mImpressed = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mAdListener != null) {
                        mAdListener.onLoggingImpression(AdView.this);
                    }
                }
            });
        }
    }

    /**
     * A destroyed view can still load again, since loadAd sets a new listener and resets the
     * state.
     */
    public void destroy() {
        mAdListener = null;
        mLoaded = false;
    }

    public static class AdViewLoadConfig {
        private final AdListener mAdListener;
        private final String mBid;

        private AdViewLoadConfig(AdListener adListener, String bid) {
            mAdListener = adListener;
            mBid = bid;
        }
    }

    public static class AdViewLoadConfigBuilder {
        private AdListener mAdListener;
        private String mBid;

        public AdViewLoadConfigBuilder withAdListener(AdListener adListener) {
            mAdListener = adListener;
            return this;
        }

        public AdViewLoadConfigBuilder withBid(String bid) {
            mBid = bid;
            return this;
        }

        public AdViewLoadConfig build() {
            return new AdViewLoadConfig(mAdListener, mBid);
        }
    }
}
