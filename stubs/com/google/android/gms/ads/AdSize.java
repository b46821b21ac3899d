// Stand-in for the Google Mobile Ads SDK banner size, with the anchored adaptive sizes.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize FULL_BANNER = new AdSize(468, 60);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    private final int mWidth;
    private final int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * An anchored adaptive banner keeps the full given width (dp); its height grows with the
     * width in the 320x50 proportion, from 50 to 90 dp.
     */
    public static AdSize getPortraitAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, Math.max(50, Math.min(90, width * 50 / 320)));
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // Portrait size even in landscape, unlike the SDK.
        return getPortraitAnchoredAdaptiveBannerAdSize(context, width);
    }

    @Override
    public String toString() {
        return mWidth + "x" + mHeight;
    }
}
