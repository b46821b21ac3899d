// Stand-in for the Facebook Audience Network interstitial: a load and a show answer on the main looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd implements Ad {
    private final String mPlacementId;
    private InterstitialAdListener mAdListener;
    private boolean mLoaded;
    private boolean mInvalidated;

    public InterstitialAd(Context context, String placementId) {
        mPlacementId = placementId;
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    /**
     * Answers loaded, or no-fill when the placement id is empty; the bid payload, if any, is
     * logged with the load.
     */
    public void loadAd(InterstitialLoadAdConfig config) {
        Log.d("AudienceNetworkAds", "InterstitialAd loadAd placement=" + mPlacementId + " bid=" + config.mBid);
        mAdListener = config.mAdListener;
        mLoaded = false;
        mInvalidated = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener == null) {
                    return;
                }
                if (mPlacementId == null || mPlacementId.isEmpty()) {
                    mAdListener.onError(InterstitialAd.this, new AdError(AdError.NO_FILL_ERROR_CODE, "No Fill"));
                    return;
                }
                mLoaded = true;
                mAdListener.onAdLoaded(InterstitialAd.this);
            }
        });
    }

    public boolean isAdLoaded() {
        return mLoaded;
    }

    /** A shown or destroyed ad is spent. */
    public boolean isAdInvalidated() {
        return mInvalidated;
    }

    /**
     * Posts displayed, impression and dismissed, one message each; the listener is read when each
     * message runs.
     */
    public boolean show() {
        if (!mLoaded || mInvalidated) {
            return false;
        }
        mInvalidated = true;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onInterstitialDisplayed(InterstitialAd.this);
                }
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onLoggingImpression(InterstitialAd.this);
                }
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onInterstitialDismissed(InterstitialAd.this);
                }
            }
        });
        return true;
    }

    public void destroy() {
        mAdListener = null;
        mInvalidated = true;
    }

    public static class InterstitialLoadAdConfig {
        private final InterstitialAdListener mAdListener;
        private final String mBid;

        private InterstitialLoadAdConfig(InterstitialAdListener adListener, String bid) {
            mAdListener = adListener;
            mBid = bid;
        }
    }

    public static class InterstitialAdLoadConfigBuilder {
        private InterstitialAdListener mAdListener;
        private String mBid;

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener adListener) {
            mAdListener = adListener;
            return this;
        }

        public InterstitialAdLoadConfigBuilder withBid(String bid) {
            mBid = bid;
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return new InterstitialLoadAdConfig(mAdListener, mBid);
        }
    }
}
