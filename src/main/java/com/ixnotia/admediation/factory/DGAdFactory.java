/*
 * Routes a platform and ad type to the matching per-type factory, first to resolve the class name
 * and then to ask that same factory whether the class is available. Banner, Hbanner and Bbanner
 * share the banner factory, and any other unlisted type is unsupported.
 */
package com.ixnotia.admediation.factory;

import com.ixnotia.admediation.type.DGAdPlatform;
import com.ixnotia.admediation.type.DGAdType;

public class DGAdFactory {

    /**
     * For example, Facebook with Hbanner resolves to com.ixnotia.admediation.FacebookBanner and is
     * checked by DGAdBannerFactory; an unlisted type yields a null name and false without any
     * lookup.
     */
    public static boolean isAdSupported(DGAdPlatform dgAdPlatform, DGAdType dgAdType) {
        String className = getPlatformClassName(dgAdPlatform, dgAdType);
        if (null != className)
            return isImplemented(className, dgAdType);

        return false;
    }

    /**
     * A platform the chosen factory does not map still calls that factory's getClassName, so it
     * passes through its DGAdAssert.checkState call.
     */
    public static String getPlatformClassName(DGAdPlatform dgAdPlatform, DGAdType dgAdType) {

        if ((dgAdType == DGAdType.Banner) || (dgAdType == DGAdType.Hbanner) || (dgAdType == DGAdType.Bbanner)){
            return DGAdBannerFactory.getClassName(dgAdPlatform);
        } else if (dgAdType == DGAdType.Interstitial) {
            return DGAdInterstitialFactory.getClassName(dgAdPlatform);
        } else if (dgAdType == DGAdType.RewardedVideo){
            return DGAdRewardedVideoFactory.getClassName(dgAdPlatform);
        }else if (DGAdType.Native == dgAdType) {
            return DGAdNativeFactory.getClassName(dgAdPlatform);
        } else {
            return null;
        }
    }

    /**
     * The type must select the same factory as in getPlatformClassName, since each factory checks
     * against its own custom event type and keeps its own cache.
     */
    public static boolean isImplemented(String className, DGAdType dgAdType) {

        if ((dgAdType == DGAdType.Banner) || (dgAdType == DGAdType.Hbanner) || (dgAdType == DGAdType.Bbanner)){
            return DGAdBannerFactory.isImplemented(className);
        } else if (dgAdType == DGAdType.Interstitial) {
            return DGAdInterstitialFactory.isImplemented(className);
        } else if (dgAdType == DGAdType.RewardedVideo) {
            return DGAdRewardedVideoFactory.isImplemented(className);
        }else if (DGAdType.Native == dgAdType) {
            return DGAdNativeFactory.isImplemented(className);
        } else {
            return false;
        }
    }
}
