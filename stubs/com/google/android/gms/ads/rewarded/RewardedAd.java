// Stand-in for the Google Mobile Ads SDK rewarded ad: a load and a show answer on the main looper.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private FullScreenContentCallback mCallback;

    private RewardedAd() {
    }

    /** Answers with an ad, or no-fill when the ad unit id is empty. */
    public static void load(Context context, final String adUnitId, AdRequest request,
                            final RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty()) {
                    callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL,
                            "No fill.", "com.google.android.gms.ads"));
                } else {
                    callback.onAdLoaded(new RewardedAd());
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        mCallback = callback;
    }

    /**
     * Posts shown, impression, the earned reward and dismissed, one message each. The callback
     * is read when each message runs.
     */
    public void show(Activity activity, final OnUserEarnedRewardListener rewardListener) {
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
        // The reward and the dismissal follow at once here; the SDK waits for the user to watch
        // and close the ad.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (rewardListener != null) {
                    rewardListener.onUserEarnedReward(RewardItem.DEFAULT_REWARD);
                }
            }
        });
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
