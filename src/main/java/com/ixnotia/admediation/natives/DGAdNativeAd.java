/*
 * Pairs a network's base native ad with the renderer that draws it: view creation and rendering go
 * to the renderer, while binding, unbinding and teardown go to the base ad. The constructor
 * listens on the base ad, so its impression and click reports pass through recordImpression and
 * handleClick, which forward each at most once to this object's listener. After destroy, every
 * delegating call and both event paths do nothing.
 */
package com.ixnotia.admediation.natives;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixnotia.admediation.DGAdInfo;
import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdStack;

public class DGAdNativeAd {
    @NonNull
    private final DGAdBaseNativeAd mBaseNativeAd;
    @NonNull
    private final DGAdNativeAdRenderer mAdRenderer;
    /**
     * Receives the impression and click events forwarded from the base native ad.
     */
    @Nullable
    private NativeEventListener mNativeEventListener;

    private DGAdInfo mAdInfo;

    /**
     * Callers get this same stack back and change it in place.
     */
    private DGAdStack<String> mTokens = new DGAdStack<>();
    public DGAdStack<String> getTokens() {
        return mTokens;
    }

    public DGAdInfo getAdInfo() {
        return this.mAdInfo;
    }

    public void setAdInfo(DGAdInfo adInfo) {
        this.mAdInfo = adInfo;
    }

    /**
     * Each flag only goes from false to true, so an impression, a click and a destroy happen at
     * most once per ad.
     */
    private boolean mRecordedImpression;
    private boolean mIsClicked;
    private boolean mIsDestroyed;

    public interface NativeEventListener {
        void onImpression(final DGAdNativeAd nativeAd);

        void onClick(final DGAdNativeAd nativeAd);
    }

    public void setNativeEventListener(@Nullable final NativeEventListener nativeEventListener) {
        mNativeEventListener = nativeEventListener;
    }

    public boolean isDestroyed() {
        return mIsDestroyed;
    }

    @NonNull
    public DGAdBaseNativeAd getBaseNativeAd() {
        return mBaseNativeAd;
    }

    /**
     * Sets up a {@link DGAdBaseNativeAd} with an internal listener on the events it exposes.
     */
    public DGAdNativeAd(@NonNull final DGAdBaseNativeAd baseNativeAd, @NonNull final DGAdNativeAdRenderer renderer) {
        mBaseNativeAd = baseNativeAd;

        // Routes the base ad's events through this wrapper so the once-only and destroyed checks
        // apply before anything reaches the outer listener.
        mBaseNativeAd.setNativeEventListener(new DGAdBaseNativeAd.NativeEventListener() {
            @Override
            public void onAdImpressed() {
                recordImpression();
            }

            @Override
            public void onAdClicked() {
                handleClick();
            }
        });

        mAdRenderer = renderer;
        DGAdAssert.checkNotNull(mAdRenderer);
    }

    /**
     * Uses the first registered renderer that supports the given native ad.
     */
    public DGAdNativeAd(@NonNull final DGAdBaseNativeAd nativeAd) {
        // getRendererForAd returns null when no registered renderer supports the ad, and the check
        // in the other constructor then receives that null.
        this(nativeAd, DGAdNativeRendererRegistry.getInstance().getRendererForAd(nativeAd));
    }

    /* Mirror methods from {@link DGAdNativeAdRenderer} */

    @NonNull
    public View createAdView(@NonNull final Context context, @Nullable final ViewGroup parent) {
        return mAdRenderer.createAdView(context, parent);
    }

    public void renderAdView(@NonNull final View view) {
        mAdRenderer.renderAdView(view, mBaseNativeAd);
    }

    public void setBackgroundColor(@NonNull final View view, int color) {
        mAdRenderer.setBackgroundColor(view, color);
    }

    @NonNull
    public DGAdNativeAdRenderer getAdRenderer() {
        return mAdRenderer;
    }

    /* Methods below come from the {@link DGAdBaseNativeAd}. */

    public void prepare(@NonNull final View view) {
        if (mIsDestroyed) {
            return;
        }

        mBaseNativeAd.prepare(view);
    }

    public void clear(@NonNull final View view) {
        if (mIsDestroyed) {
            return;
        }

        mBaseNativeAd.clear(view);
    }

    public void destroy() {
        if (mIsDestroyed) {
            return;
        }

        mBaseNativeAd.destroy();
        // The flag is set only after the base ad's destroy returns, so if that call throws, a
        // later destroy runs it again.
        mIsDestroyed = true;
    }

    void recordImpression() {
        if (mRecordedImpression || mIsDestroyed) {
            return;
        }

        if (mNativeEventListener != null) {
            mNativeEventListener.onImpression(this);
        }
        // The impression is marked as recorded even when no listener is set, so one reported
        // before a listener is attached is not replayed later.
        mRecordedImpression = true;
    }

    void handleClick() {
        if (mIsClicked || mIsDestroyed) {
            return;
        }
        if (mNativeEventListener != null) {
            mNativeEventListener.onClick(this);
        }
        // As with impressions, a click with no listener attached still uses up the single click.
        mIsClicked = true;
    }
}
