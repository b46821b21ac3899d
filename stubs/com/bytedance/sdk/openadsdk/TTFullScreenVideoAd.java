// Stand-in for the Pangle SDK's full-screen video (com.bytedance.sdk.openadsdk.TTFullScreenVideoAd): a show answers on the main looper.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public class TTFullScreenVideoAd {
    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    private FullScreenVideoAdInteractionListener mListener;
    private boolean mShown = false;

    TTFullScreenVideoAd() {
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        mListener = listener;
    }

    /** Plays the video once: shown, completed, then closed. */
    public void showFullScreenVideoAd(Activity activity) {
        if (mShown) {
            return;
        }
        mShown = true;
        TTAdNative.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onAdShow();
                }
            }
        });
        TTAdNative.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onVideoComplete();
                }
            }
        });
        TTAdNative.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onAdClose();
                }
            }
        });
    }
}
