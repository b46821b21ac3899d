// Stand-in for the MoPub SDK's interstitial (com.mopub.mobileads.MoPubInterstitial): load and show answer on the main looper.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class MoPubInterstitial {
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final String mAdUnitId;
    private InterstitialAdListener mListener;
    private boolean mReady = false;
    private boolean mDestroyed = false;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    /** Answers loaded, or no fill when the ad unit id is empty. */
    public void load() {
        final boolean fill = !TextUtils.isEmpty(mAdUnitId);
        post(new Runnable() {
            @Override
            public void run() {
                if (fill) {
                    mReady = true;
                    mListener.onInterstitialLoaded(MoPubInterstitial.this);
                } else {
                    mListener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    public boolean isReady() {
        return mReady && !mDestroyed;
    }

    /** Shows the loaded ad once: shown, then dismissed. */
    public void show() {
        if (!isReady()) {
            return;
        }
        mReady = false;
        post(new Runnable() {
            @Override
            public void run() {
                mListener.onInterstitialShown(MoPubInterstitial.this);
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                mListener.onInterstitialDismissed(MoPubInterstitial.this);
            }
        });
    }

    public void destroy() {
        mDestroyed = true;
        mReady = false;
        mListener = null;
    }

    // Runs the callback on the main looper, unless the ad was destroyed or lost its listener meanwhile.
    private void post(final Runnable callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed && mListener != null) {
                    callback.run();
                }
            }
        });
    }
}
