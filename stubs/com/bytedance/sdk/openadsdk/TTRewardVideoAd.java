// Stand-in for the Pangle SDK's rewarded video (com.bytedance.sdk.openadsdk.TTRewardVideoAd): a show answers on the main looper.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public class TTRewardVideoAd extends VideoAd<TTRewardVideoAd.RewardAdInteractionListener> {
    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMessage);

        void onSkippedVideo();
    }

    private final AdSlot mAdSlot;

    TTRewardVideoAd(AdSlot adSlot) {
        mAdSlot = adSlot;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        mListener = listener;
    }

    /** Plays the video once: shown, completed, the slot's reward, then closed. */
    public void showRewardVideoAd(Activity activity) {
        play(new Callback<RewardAdInteractionListener>() {
            @Override
            public void call(RewardAdInteractionListener listener) {
                listener.onAdShow();
            }
        }, new Callback<RewardAdInteractionListener>() {
            @Override
            public void call(RewardAdInteractionListener listener) {
                listener.onVideoComplete();
            }
        }, new Callback<RewardAdInteractionListener>() {
            @Override
            public void call(RewardAdInteractionListener listener) {
                // Always verified with the slot's own reward; Pangle checks the reward and may
                // report it failed.
                listener.onRewardVerify(true, mAdSlot.getRewardAmount(), mAdSlot.getRewardName(), 0, "");
            }
        }, new Callback<RewardAdInteractionListener>() {
            @Override
            public void call(RewardAdInteractionListener listener) {
                listener.onAdClose();
            }
        });
    }
}
