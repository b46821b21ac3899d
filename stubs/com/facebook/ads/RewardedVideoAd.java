// Stand-in for the Facebook Audience Network rewarded video: a load and a show answer on the main looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class RewardedVideoAd implements Ad {
    private final String mPlacementId;
    private RewardedVideoAdExtendedListener mAdListener;
    private boolean mLoaded;
    private boolean mInvalidated;

    public RewardedVideoAd(Context context, String placementId) {
        mPlacementId = placementId;
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    public RewardedVideoAdLoadConfigBuilder buildLoadAdConfig() {
        return new RewardedVideoAdLoadConfigBuilder();
    }

    /**
     * Answers loaded, or no-fill when the placement id is empty; the bid payload, if any, is
     * logged with the load.
     */
    public void loadAd(RewardedVideoLoadAdConfig config) {
        Log.d("AudienceNetworkAds", "RewardedVideoAd loadAd placement=" + mPlacementId + " bid=" + config.mBid);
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
                    mAdListener.onError(RewardedVideoAd.this, new AdError(AdError.NO_FILL_ERROR_CODE, "No Fill"));
                    return;
                }
                mLoaded = true;
                mAdListener.onAdLoaded(RewardedVideoAd.this);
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
     * Posts impression, completed and closed, one message each; the listener is read when each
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
                    mAdListener.onLoggingImpression(RewardedVideoAd.this);
                }
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onRewardedVideoCompleted();
                }
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onRewardedVideoClosed();
                }
            }
        });
        return true;
    }

    public void destroy() {
        mAdListener = null;
        mInvalidated = true;
    }

    public static class RewardedVideoLoadAdConfig {
        private final RewardedVideoAdExtendedListener mAdListener;
        private final String mBid;

        private RewardedVideoLoadAdConfig(RewardedVideoAdExtendedListener adListener, String bid) {
            mAdListener = adListener;
            mBid = bid;
        }
    }

    public static class RewardedVideoAdLoadConfigBuilder {
        private RewardedVideoAdExtendedListener mAdListener;
        private String mBid;

        public RewardedVideoAdLoadConfigBuilder withAdListener(RewardedVideoAdExtendedListener adListener) {
            mAdListener = adListener;
            return this;
        }

        public RewardedVideoAdLoadConfigBuilder withBid(String bid) {
            mBid = bid;
            return this;
        }

        public RewardedVideoLoadAdConfig build() {
            return new RewardedVideoLoadAdConfig(mAdListener, mBid);
        }
    }
}
