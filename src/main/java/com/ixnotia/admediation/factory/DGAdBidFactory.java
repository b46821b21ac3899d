/*
 * Resolves the bid event class for a platform, then either checks that it loads as a
 * DGAdBidCustomEvent or builds an instance through its no-argument constructor. Only Facebook has
 * a mapping, so every other platform gives false from isAdSupported and null from
 * buildCustomEvent. Unlike the ad-type factories, nothing is cached and unmapped platforms trigger
 * no assertion.
 */
package com.ixnotia.admediation.factory;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdBidCustomEvent;
import com.ixnotia.admediation.type.DGAdPlatform;

import java.lang.reflect.Constructor;

/**
 * @brief
 *  like the class loader, factory of bid event
 */
public class DGAdBidFactory {

    public static boolean isAdSupported(DGAdPlatform dgAdPlatform) {
        String className = DGAdBidFactory.getPlatformClassName(dgAdPlatform);
        if (null != className) {
            return DGAdBidFactory.isImplemented(className);
        }

        return false;
    }

    /**
     * Facebook gives com.ixnotia.admediation.bid.FacebookEvent; any other value, null included,
     * gives null.
     */
    public static String getPlatformClassName(DGAdPlatform platform) {
        if (DGAdPlatform.Facebook == platform)
            return "com.ixnotia.admediation.bid.FacebookEvent";
        else
            return null;
    }

    /**
     * With no cache, the class is looked up on every call; a class of the wrong type throws
     * ClassCastException out of this method instead of returning false.
     */
    public static boolean isImplemented(String className) {

        boolean isImplemented = false;
        try {
            Class<? extends DGAdBidCustomEvent> clazz = Class.forName(className)
                         .asSubclass(DGAdBidCustomEvent.class);
            if (null != clazz)
               isImplemented = true;
        } catch (ClassNotFoundException e) {

        }
        return isImplemented;
    }

    public static DGAdBidCustomEvent buildCustomEvent(DGAdPlatform platform) {
        String className = DGAdBidFactory.getPlatformClassName(platform);
        if (null != className) {
            try {
                Class<? extends DGAdBidCustomEvent> classz = Class.forName(className)
                        .asSubclass(DGAdBidCustomEvent.class);

                Constructor<? extends DGAdBidCustomEvent> cs = classz.getDeclaredConstructor();
                cs.setAccessible(true);
                return cs.newInstance();
            } catch (Exception e) {
                // Loading, type, constructor and instantiation failures all end here and produce
                // null.
                DGAdLog.e("buildCustomEvent:%s", e);
                return null;
            }
        }

        return null;
    }
}
