package com.ixnotia.admediation.natives;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Renders native ads from the view binder alone: it inflates the binder's layout and leaves the
 * assets to the ad, which binds them to that view in prepare(). Every native ad type of this
 * build has a renderer of its own (GooglePlayServicesNative registers one when none supports its
 * ad), so this renderer, registered first, claims none of them.
 */
public class DGAdStaticNativeAdRenderer implements DGAdNativeAdRenderer<DGAdBaseNativeAd> {
    @NonNull
    private final DGAdViewBinder mViewBinder;

    public DGAdStaticNativeAdRenderer(@NonNull DGAdViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }

    @Override
    public boolean supports(@NonNull DGAdBaseNativeAd nativeAd) {
        // Always false, so this renderer is never chosen for an ad.
        return false;
    }

    @NonNull
    @Override
    public View createAdView(@NonNull Context context, @Nullable ViewGroup parent) {
        // The parent only supplies layout params. The caller attaches the view.
        return LayoutInflater.from(context).inflate(mViewBinder.layoutId, parent, false);
    }

    /**
     * Deliberately empty: the ad binds its own assets to this view in prepare().
     */
    @Override
    public void renderAdView(@NonNull View view, @NonNull DGAdBaseNativeAd baseNativeAd) {
    }

    @Override
    public void setBackgroundColor(@NonNull View view, int color) {
        view.setBackgroundColor(color);
    }
}
