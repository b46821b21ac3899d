// Stand-in for the Google Mobile Ads SDK banner view: a plain View; a load answers on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
    private String mAdUnitId;
    private AdSize mAdSize;
    private AdListener mAdListener;
    private boolean mLoaded;
    private boolean mImpressed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /**
     * Answers loaded, or no-fill when the ad unit id is empty. The listener is read when the
     * answer runs, so a listener removed in between hears nothing.
     */
    public void loadAd(AdRequest request) {
        mLoaded = false;
        mImpressed = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A missing unit id or size answers no-fill here, where the SDK throws
                // IllegalStateException.
                if (mAdUnitId == null || mAdUnitId.isEmpty() || mAdSize == null) {
                    if (mAdListener != null) {
                        mAdListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL,
                                "No fill.", "com.google.android.gms.ads"));
                    }
                    return;
                }
                mLoaded = true;
                if (mAdListener != null) {
                    mAdListener.onAdLoaded();
                }
                reportImpression();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportImpression();
    }

    /** One impression per load, once the loaded banner is on screen. */
    private void reportImpression() {
        if (mLoaded && !mImpressed && isAttachedToWindow()) {
            mImpressed = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mAdListener != null) {
                        mAdListener.onAdImpression();
                    }
                }
            });
        }
    }

    public void destroy() {
        mAdListener = null;
        mLoaded = false;
    }
}
