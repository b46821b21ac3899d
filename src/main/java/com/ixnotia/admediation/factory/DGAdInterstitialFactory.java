/*
 * Maps an ad platform to its interstitial event class name and uses reflection on that name,
 * either to construct a DGAdInterstitialCustomEvent through its no-argument constructor or to
 * report whether such a class can be loaded. buildCustomEvent depends on getClassName and turns
 * every reflective failure into a logged null. isImplemented records each answer in a static map
 * keyed by class name, so a name asked about again is answered from the map without a new lookup.
 */
package com.ixnotia.admediation.factory;

import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdInterstitialCustomEvent;
import com.ixnotia.admediation.type.DGAdPlatform;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class DGAdInterstitialFactory {
    /**
     * Holds both true and false answers from isImplemented; it is static, so every caller shares
     * the same answers.
     */
    private static HashMap<String, Boolean> sClassQuery = new HashMap<>();

    /**
     * @param platform
     * @return interstitial class name
     */
    public static String getClassName(DGAdPlatform platform) {
        // Each returned string must match a class name exactly, because Class.forName looks it up
        // verbatim.
        if (DGAdPlatform.Facebook == platform)
            return "com.ixnotia.admediation.FacebookInterstitial";
        else if (DGAdPlatform.Adsense == platform)
            return "com.ixnotia.admediation.GooglePlayServicesInterstitial";
        else if (DGAdPlatform.AppLovin == platform)
            return "com.ixnotia.admediation.AppLovinleInterstitial";
        else if (DGAdPlatform.Unity == platform)
            return "com.ixnotia.admediation.UnityInterstitial";
        else if (DGAdPlatform.Mopub == platform)
            return "com.ixnotia.admediation.MopubInterstitial";
        else if (DGAdPlatform.Chartboost == platform)
            return "com.ixnotia.admediation.ChartboostInterstitial";
        else if (DGAdPlatform.Mmedia == platform)
            return "com.ixnotia.admediation.MillennialInterstitial";
        else if (DGAdPlatform.Adcolony == platform)
            return "com.ixnotia.admediation.AdColonyInterstitial";
        else if (DGAdPlatform.Tencent == platform)
            return "com.ixnotia.admediation.TencentInterstitial";
        else if (DGAdPlatform.Vungle == platform)
            return "com.ixnotia.admediation.VungleInterstitial";
        else if (DGAdPlatform.Toutiao == platform)
            return "com.ixnotia.admediation.DGToutiaoInterstial";
        else if (DGAdPlatform.Fyber == platform)
            return "com.ixnotia.admediation.FyberInterstitial";
        else {
            // An unmapped platform is reported through DGAdAssert.checkState with a false
            // condition; if that call returns, the caller receives null.
            DGAdAssert.checkState(false, String.format("DGAdInterstitialFactory:getClassName from %s is null",
                    platform));
            return null;
        }
    }


    /**
     * @param platform
     * @return interstitial custom event according to platform
     */
    public static DGAdInterstitialCustomEvent buildCustomEvent(DGAdPlatform platform) {
        // A null name here comes only from an unmapped platform, and it skips reflection entirely.
        String className = getClassName(platform);

        if (null != className) {
            try {
                // Class.forName loads and initializes the class, and asSubclass throws
                // ClassCastException if it is not a DGAdInterstitialCustomEvent, so a wrong type
                // ends in the catch below.
                Class<? extends DGAdInterstitialCustomEvent> classz = Class.forName(className)
                        .asSubclass(DGAdInterstitialCustomEvent.class);

                // Requires a no-argument constructor; setAccessible lets it be invoked even when
                // it is not public.
                Constructor<? extends DGAdInterstitialCustomEvent> cs = classz.getDeclaredConstructor();
                cs.setAccessible(true);
                // Each call yields a new instance, and this method neither reads nor fills the
                // isImplemented cache.
                return cs.newInstance();
            } catch (Exception e) {
                // A missing class, a wrong type, an absent constructor or a failing constructor
                // all end here and give null.
                DGAdLog.e("buildCustomEvent:%s", e);
                return null;
            }
        }

        return null;
    }

    /**
     * @param className
     * @return whether given class name is implemented
     * @brief check DGAdInterstitialCustomEvent whether is implemented with given class name
     */
    public static boolean isImplemented(String className) {
        // A cached answer skips class loading entirely.
        if (sClassQuery.containsKey(className))
            return sClassQuery.get(className);

        boolean isImplemented = false;
        try {
            // Only ClassNotFoundException counts as not implemented; a class of the wrong type
            // makes asSubclass throw ClassCastException, which leaves this method before anything
            // is cached.
            Class<? extends DGAdInterstitialCustomEvent> classz = Class.forName(className)
                    .asSubclass(DGAdInterstitialCustomEvent.class);
            if (null != classz)
                isImplemented = true;
        } catch (ClassNotFoundException e) {

        }
        // False is cached too, so a class missing at its first query keeps being reported missing
        // for later calls.
        sClassQuery.put(className, isImplemented);
        return isImplemented;
    }
}
