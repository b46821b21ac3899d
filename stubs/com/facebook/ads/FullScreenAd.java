// Stand-in part shared by the Facebook Audience Network interstitial and rewarded video: load, state and show.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

abstract class FullScreenAd<L extends AdListener> implements Ad {
    /** One listener call of a show. */
    interface Callback<L> {
        void call(L listener);
    }

    private final String mPlacementId;
    private L mAdListener;
    private boolean mLoaded;
    private boolean mInvalidated;

    FullScreenAd(String placementId) {
        mPlacementId = placementId;
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    /**
     * Answers loaded, or no-fill when the placement id is empty; the bid payload, if any, is
     * logged with the load.
     */
    void load(L adListener, String bid) {
        Log.d("AudienceNetworkAds", getClass().getSimpleName() + " loadAd placement=" + mPlacementId + " bid=" + bid);
        mAdListener = adListener;
        mLoaded = false;
        mInvalidated = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener == null) {
                    return;
                }
                // Only an empty placement fails here; Audience Network can answer no fill for any
                // placement.
                if (mPlacementId == null || mPlacementId.isEmpty()) {
                    mAdListener.onError(FullScreenAd.this, new AdError(AdError.NO_FILL_ERROR_CODE, "No Fill"));
                    return;
                }
                mLoaded = true;
                mAdListener.onAdLoaded(FullScreenAd.this);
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

    /** Posts the callbacks, one message each; the listener is read when each message runs. */
    @SafeVarargs
    final boolean postShow(Callback<L>... callbacks) {
        if (!mLoaded || mInvalidated) {
            return false;
        }
        mInvalidated = true;
        Handler handler = new Handler(Looper.getMainLooper());
        for (final Callback<L> callback : callbacks) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mAdListener != null) {
                        callback.call(mAdListener);
                    }
                }
            });
        }
        return true;
    }

    public void destroy() {
        mAdListener = null;
        mInvalidated = true;
    }
}
