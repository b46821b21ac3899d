package com.ixnotia.admediation.natives;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Base class for a network's native ad object. It is bound to views through prepare and clear,
 * and reports impressions and clicks to its listener.
 */
public abstract class DGAdBaseNativeAd {
    /**
     * Null until a listener is set. The notify methods then drop the event.
     */
    @Nullable
    private NativeEventListener mNativeEventListener;

    /**
     * Set by the DGAdNativeAd so that native ad objects can report impression and click events.
     */
    public interface NativeEventListener {
        void onAdImpressed();

        void onAdClicked();
    }

    /**
     * Replaces any earlier listener. DGAdNativeAd sets one in its constructor, so a later call
     * here detaches that wrapper.
     */
    public void setNativeEventListener(@Nullable final NativeEventListener nativeEventListener) {
        mNativeEventListener = nativeEventListener;
    }

    /**
     * Passes every call through. Only DGAdNativeAd limits impressions to one.
     */
    protected final void notifyAdImpressed() {
        if (mNativeEventListener != null) {
            mNativeEventListener.onAdImpressed();
        }
    }

    protected final void notifyAdClicked() {
        if (mNativeEventListener != null) {
            mNativeEventListener.onAdClicked();
        }
    }

    /**
     * Binds this native ad to the given view.
     *
     * @param view Where the native ad is bound.
     */
    public abstract void prepare(@NonNull final View view);

    /**
     * Unbinds this native ad from the given view.
     *
     * @param view Where the native ad is bound.
     */
    public abstract void clear(@NonNull final View view);

    /**
     * Frees up resources held by this native ad object.
     */
    public abstract void destroy();

}
