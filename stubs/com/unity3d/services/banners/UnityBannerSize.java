// Stand-in for the Unity Ads SDK's banner size (com.unity3d.services.banners.UnityBannerSize).
package com.unity3d.services.banners;

public class UnityBannerSize {
    private final int mWidth;
    private final int mHeight;

    public UnityBannerSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
}
