// Stand-in for the Unity Ads SDK's banner error (com.unity3d.services.banners.BannerErrorInfo).
package com.unity3d.services.banners;

public class BannerErrorInfo {
    public String errorMessage;
    public BannerErrorCode errorCode;

    public BannerErrorInfo(String errorMessage, BannerErrorCode errorCode) {
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }
}
