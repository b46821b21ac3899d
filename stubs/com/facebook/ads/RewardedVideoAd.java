// Stand-in for the Facebook Audience Network rewarded video: a load and a show answer on the main looper.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends FullScreenAd<RewardedVideoAdExtendedListener> {
    /**
     * The context is ignored here; only the placement id is kept.
     */
    public RewardedVideoAd(Context context, String placementId) {
        super(placementId);
    }

    public RewardedVideoAdLoadConfigBuilder buildLoadAdConfig() {
        return new RewardedVideoAdLoadConfigBuilder();
    }

    public void loadAd(RewardedVideoLoadAdConfig config) {
        load(config.mAdListener, config.mBid);
    }

    /** Posts impression, completed and closed; false unless loaded and not yet spent. */
    public boolean show() {
        // No video plays, so completion, and with it the reward, is reported without anything
        // being watched, unlike the Audience Network SDK, where it follows real playback.
        return postShow(new Callback<RewardedVideoAdExtendedListener>() {
            @Override
            public void call(RewardedVideoAdExtendedListener listener) {
                listener.onLoggingImpression(RewardedVideoAd.this);
            }
        }, new Callback<RewardedVideoAdExtendedListener>() {
            @Override
            public void call(RewardedVideoAdExtendedListener listener) {
                listener.onRewardedVideoCompleted();
            }
        }, new Callback<RewardedVideoAdExtendedListener>() {
            @Override
            public void call(RewardedVideoAdExtendedListener listener) {
                listener.onRewardedVideoClosed();
            }
        });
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
