package com.ixnotia.admediation.natives;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixnotia.admediation.common.DGAdAssert;

import java.util.ArrayList;

public class DGAdNativeRendererRegistry {
    /**
     * Created lazily inside getInstance, which is synchronized on the class.
     */
    private static DGAdNativeRendererRegistry mInstance;
    /**
     * Order matters: it sets lookup precedence and view type numbers.
     */
    @NonNull
    private final ArrayList<DGAdNativeAdRenderer> mAdRenderers = new ArrayList<DGAdNativeAdRenderer>();

    public static synchronized DGAdNativeRendererRegistry getInstance() {
        if (mInstance == null) {
            mInstance = new DGAdNativeRendererRegistry();
        }

        return mInstance;
    }

    /**
     * Registers a {@link DGAdNativeAdRenderer} for use with this Registry.
     */
    public void registerAdRenderer(@NonNull final DGAdNativeAdRenderer adRenderer) {
        // Duplicates are allowed. A renderer added twice keeps the view type and lookup priority
        // of its first position.
        mAdRenderers.add(adRenderer);
    }

    public int getAdRendererCount() {
        return mAdRenderers.size();
    }

    /**
     * Gives the registered renderers to the caller. The renderers will be in the order they were
     * registered.
     */
    @NonNull
    public Iterable<DGAdNativeAdRenderer> getRendererIterable() {
        return mAdRenderers;
    }

    /**
     * Gets a corresponding view type for the renderer of the specified ad: its registration
     * position plus one, or 0 if the renderer is not registered.
     */
    public int getViewTypeForAd(@NonNull final DGAdNativeAd ad) {
        DGAdAssert.checkState(ad != null);

        // Renderers are compared by identity, not equals. With renderers A, B, C registered, an ad
        // rendered by B gets view type 2. View types start at 1 because 0 means not registered.
        for (int i = 0; i < mAdRenderers.size(); i++) {
            if (ad.getAdRenderer() == mAdRenderers.get(i)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Gets the renderer that can support the specified baseNativeAd.
     *
     * @return The first renderer that says it can support the ad, or {@code null} if no renderers
     * respond yes that they can.
     */
    @Nullable
    public DGAdNativeAdRenderer getRendererForAd(@NonNull final DGAdBaseNativeAd baseNativeAd) {
        DGAdAssert.checkState(baseNativeAd != null);

        for (DGAdNativeAdRenderer renderer : mAdRenderers) {
            if (renderer.supports(baseNativeAd)) {
                return renderer;
            }
        }

        return null;
    }

    /**
     * Gets the renderer for the specified view type.
     */
    @Nullable
    public DGAdNativeAdRenderer getRendererForViewType(int viewType) {
        try {
            // This is the inverse of getViewTypeForAd: view type 2 maps to index 1. A view type of
            // 0, a negative one, or one above the count falls out of range and returns null.
            return mAdRenderers.get(viewType - 1);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

}
