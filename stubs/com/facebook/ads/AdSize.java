// Stand-in for the Facebook Audience Network banner sizes.
package com.facebook.ads;

public class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);
    public static final AdSize BANNER_HEIGHT_90 = new AdSize(90);
    public static final AdSize RECTANGLE_HEIGHT_250 = new AdSize(250);

    /**
     * Only a height is kept; the SDK's sizes also carry a width.
     */
    private final int mHeight;

    private AdSize(int height) {
        mHeight = height;
    }

    public int getHeight() {
        return mHeight;
    }
}
