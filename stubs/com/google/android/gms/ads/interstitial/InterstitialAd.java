// Stand-in for the Google Mobile Ads SDK interstitial: a load and a show answer on the main looper.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    private FullScreenContentCallback mCallback;

    private InterstitialAd() {
    }

    /** Answers with an ad, or no-fill when the ad unit id is empty. */
    public static void load(Context context, final String adUnitId, AdRequest request,
                            final InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty()) {
                    callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL,
                            "No fill.", "com.google.android.gms.ads"));
                } else {
                    callback.onAdLoaded(new InterstitialAd());
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        mCallback = callback;
    }

    /**
     * Posts shown, impression and dismissed, one message each. The callback is read when each
     * message runs.
     */
    public void show(Activity activity) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onAdShowedFullScreenContent();
                }
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onAdImpression();
                }
            }
        });
        // Dismissed follows at once here; the SDK reports it only when the user closes the ad.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onAdDismissedFullScreenContent();
                }
            }
        });
    }
}
