// Stand-in for the Pangle SDK's ad loader (com.bytedance.sdk.openadsdk.TTAdNative): a load answers on the main looper.
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class TTAdNative {
    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();
    }

    /** The error code of a slot with no ad to serve. */
    private static final int NO_AD = 20001;

    TTAdNative() {
    }

    public void loadFullScreenVideoAd(final AdSlot adSlot, final FullScreenVideoAdListener listener) {
        load(adSlot, new Runnable() {
            @Override
            public void run() {
                listener.onError(NO_AD, "No ad");
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onFullScreenVideoAdLoad(new TTFullScreenVideoAd());
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onFullScreenVideoCached();
            }
        });
    }

    public void loadRewardVideoAd(final AdSlot adSlot, final RewardVideoAdListener listener) {
        load(adSlot, new Runnable() {
            @Override
            public void run() {
                listener.onError(NO_AD, "No ad");
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onRewardVideoAdLoad(new TTRewardVideoAd(adSlot));
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onRewardVideoCached();
            }
        });
    }

    /** Answers the ad and then its cached video, or no ad when the slot id is empty; one message each. */
    private static void load(AdSlot adSlot, Runnable noAd, Runnable loaded, Runnable cached) {
        // Only an empty slot id fails here; Pangle fetches over the network and can fail for any
        // slot.
        if (TextUtils.isEmpty(adSlot.getCodeId())) {
            post(noAd);
            return;
        }
        post(loaded);
        post(cached);
    }

    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
