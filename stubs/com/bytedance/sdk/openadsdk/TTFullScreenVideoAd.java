// Stand-in for the Pangle SDK's full-screen video (com.bytedance.sdk.openadsdk.TTFullScreenVideoAd): a show answers on the main looper.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public class TTFullScreenVideoAd extends VideoAd<TTFullScreenVideoAd.FullScreenVideoAdInteractionListener> {
    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    TTFullScreenVideoAd() {
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        mListener = listener;
    }

    /** Plays the video once: shown, completed, then closed. */
    public void showFullScreenVideoAd(Activity activity) {
        // No video appears; callbacks mimic a full viewing, never a skip or click.
        play(new Callback<FullScreenVideoAdInteractionListener>() {
            @Override
            public void call(FullScreenVideoAdInteractionListener listener) {
                listener.onAdShow();
            }
        }, new Callback<FullScreenVideoAdInteractionListener>() {
            @Override
            public void call(FullScreenVideoAdInteractionListener listener) {
                listener.onVideoComplete();
            }
        }, new Callback<FullScreenVideoAdInteractionListener>() {
            @Override
            public void call(FullScreenVideoAdInteractionListener listener) {
                listener.onAdClose();
            }
        });
    }
}
