/*
 * Maps an ad platform to its rewarded video event class name and uses reflection on that name,
 * either to construct a DGAdRewardedVideoCustomEvent through its no-argument constructor or to
 * report whether such a class can be loaded. buildCustomEvent depends on getClassName and turns
 * every reflective failure into a logged null. isImplemented records each answer in a static map
 * keyed by class name, so a name asked about again is answered from the map without a new lookup.
 */
package com.ixnotia.admediation.factory;

import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.type.DGAdPlatform;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class DGAdRewardedVideoFactory {
    /**
     * Holds both true and false answers from isImplemented; it is static, so every caller shares
     * the same answers.
     */
    private static HashMap<String, Boolean> sClassQuery = new HashMap<>();

    /**
     * @param platform
     * @return rewarded video class name
     */
    public static String getClassName(DGAdPlatform platform) {
        // Each returned string must match a class name exactly, because Class.forName looks it up
        // verbatim.
        if (DGAdPlatform.Facebook == platform)
            return   "com.ixnotia.admediation.FacebookRewardedVideo";
        else if (DGAdPlatform.Adsense == platform)
            return "com.ixnotia.admediation.GooglePlayServicesRewardedVideo";
        else if (DGAdPlatform.Unity == platform)
            return "com.ixnotia.admediation.UnityRewardedVideo";
        else if (DGAdPlatform.Mopub == platform)
            return "com.ixnotia.admediation.MopubRewardedVideo";
        else if (DGAdPlatform.Vungle == platform)
            return "com.ixnotia.admediation.VungleRewardedVideo";
        else if (DGAdPlatform.AppLovin == platform)
            return "com.ixnotia.admediation.AppLovinRewardedVideo";
        else if (DGAdPlatform.Adcolony == platform)
            return "com.ixnotia.admediation.AdColonyRewardedVideo";
        else if (DGAdPlatform.MobVista == platform)
            return "com.ixnotia.admediation.MobvistaRewardedVideo";
        else if (DGAdPlatform.Chartboost == platform)
            return "com.ixnotia.admediation.ChartboostRewardedVideo";
        else if (DGAdPlatform.Toutiao == platform)
            return "com.ixnotia.admediation.DGToutiaoRewardedVideo";
        else if (DGAdPlatform.Fyber == platform)
            return "com.ixnotia.admediation.FyberRewardedVideo";
        else {
            // An unmapped platform is reported through DGAdAssert.checkState with a false
            // condition; if that call returns, the caller receives null.
            DGAdAssert.checkState(false, String.format("DGAdRewardedVideoFactory:getClassName from %s is null",
                    platform));
            return null;
        }
    }

    /**
     *
     * @param platform
     * @return build the given platform's custom event
     */
    public static DGAdRewardedVideoCustomEvent buildCustomEvent(DGAdPlatform platform) {
        // A null name here comes only from an unmapped platform, and it skips reflection entirely.
        String className = getClassName(platform);

        if (null != className) {
            try {
                // Class.forName loads and initializes the class, and asSubclass throws
                // ClassCastException if it is not a DGAdRewardedVideoCustomEvent, so a wrong type
                // ends in the catch below.
                Class<? extends DGAdRewardedVideoCustomEvent> classz = Class.forName(className)
                        .asSubclass(DGAdRewardedVideoCustomEvent.class);

                // Requires a no-argument constructor; setAccessible lets it be invoked even when
                // it is not public.
                Constructor<? extends DGAdRewardedVideoCustomEvent> cs = classz.getDeclaredConstructor();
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
     * @brief check DGAdRewardedVideoCustomEvent whether is implemented with given class name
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
            Class<? extends DGAdRewardedVideoCustomEvent> classz = Class.forName(className)
                    .asSubclass(DGAdRewardedVideoCustomEvent.class);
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
