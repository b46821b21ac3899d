// Stand-in for the Facebook Audience Network interstitial: a load and a show answer on the main looper.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends FullScreenAd<InterstitialAdListener> {
    /**
     * The context is ignored here; only the placement id is kept.
     */
    public InterstitialAd(Context context, String placementId) {
        super(placementId);
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    public void loadAd(InterstitialLoadAdConfig config) {
        load(config.mAdListener, config.mBid);
    }

    /** Posts displayed, impression and dismissed; false unless loaded and not yet spent. */
    public boolean show() {
        // No ad appears: the dismissal is posted right after the display, without the user closing
        // anything, unlike the Audience Network SDK, where it waits for the user to close the ad.
        return postShow(new Callback<InterstitialAdListener>() {
            @Override
            public void call(InterstitialAdListener listener) {
                listener.onInterstitialDisplayed(InterstitialAd.this);
            }
        }, new Callback<InterstitialAdListener>() {
            @Override
            public void call(InterstitialAdListener listener) {
                listener.onLoggingImpression(InterstitialAd.this);
            }
        }, new Callback<InterstitialAdListener>() {
            @Override
            public void call(InterstitialAdListener listener) {
                listener.onInterstitialDismissed(InterstitialAd.this);
            }
        });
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
