/*
 * Maps an ad platform to the fully qualified name of its banner event class, then uses reflection
 * on that name, either to construct a DGAdBannerCustomEvent through its no-argument constructor or
 * to report whether such a class can be loaded. buildCustomEvent depends on getClassName and turns
 * every reflective failure into a logged null. isImplemented records each answer in a static map
 * keyed by class name, so a repeated question is answered from the map without a new lookup.
 */
package com.ixnotia.admediation.factory;

import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdBannerCustomEvent;
import com.ixnotia.admediation.type.DGAdPlatform;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * @brief Factory of banner ad
 */
public class DGAdBannerFactory {
    /**
     * Holds both true and false answers from isImplemented; it is static, so every caller shares
     * the same answers.
     */
    private static HashMap<String, Boolean> sClassQuery = new HashMap<>();

    /**
     * Seven platforms are mapped; any other value, null included, fails every comparison and
     * reaches the final branch.
     */
    public static String getClassName(DGAdPlatform platform) {
        if (DGAdPlatform.Facebook  == platform)
            return "com.ixnotia.admediation.FacebookBanner";
        else if (DGAdPlatform.Adsense == platform)
            return "com.ixnotia.admediation.GooglePlayServicesBanner";
        else if (DGAdPlatform.Mopub == platform)
            return "com.ixnotia.admediation.MopubBanner";
        else if (DGAdPlatform.Unity == platform)
            return "com.ixnotia.admediation.UnityBanner";
        else if (DGAdPlatform.Fyber == platform)
            return "com.ixnotia.admediation.FyberBanner";
        else if (DGAdPlatform.Mmedia == platform)
            return "com.ixnotia.admediation.MillennialBanner";
        else if (DGAdPlatform.Tencent == platform)
            return "com.ixnotia.admediation.TencentBanner";
        else {
            // An unmapped platform is reported through DGAdAssert.checkState with a false
            // condition; if that call returns, the caller receives null.
            DGAdAssert.checkState(false, String.format("DGAdBannerFactory:getClassName from %s is null",
                    platform));
            return null;
        }
    }

    public static DGAdBannerCustomEvent buildCustomEvent(DGAdPlatform platform) {
        String className = getClassName(platform);
        if (null != className) {
            try {
                // Class.forName loads and initializes the class, and asSubclass throws
                // ClassCastException if it is not a DGAdBannerCustomEvent, so a wrong type ends in
                // the catch below.
                Class<? extends DGAdBannerCustomEvent> classz = Class.forName(className)
                        .asSubclass(DGAdBannerCustomEvent.class);

                // Requires a no-argument constructor; setAccessible lets it be invoked even when
                // it is not public.
                Constructor<? extends DGAdBannerCustomEvent> cs = classz.getDeclaredConstructor();
                cs.setAccessible(true);
                // Each call yields a new instance, and nothing here is cached.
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
     * @brief check DGAdBannerCustomEvent whether is implemented with given class name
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
            Class<? extends DGAdBannerCustomEvent> classz = Class.forName(className)
                    .asSubclass(DGAdBannerCustomEvent.class);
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
