/*
 * The contract a renderer meets for one kind of base native ad. The registry calls supports to
 * choose a renderer. createAdView then builds an empty view, and renderAdView fills it with
 * content from an ad of type T.
 */
package com.ixnotia.admediation.natives;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface DGAdNativeAdRenderer<T extends DGAdBaseNativeAd> {
    /**
     * Determines whether this renderer supports the specified BaseNativeAd.
     */
    public boolean supports(@NonNull final DGAdBaseNativeAd nativeAd);

    @NonNull
    public View createAdView(@NonNull final Context context, @Nullable final ViewGroup parent);

    public void renderAdView(@NonNull final View view, @NonNull final T baseNativeAd);

    public void setBackgroundColor(@NonNull View view, int color);

}
