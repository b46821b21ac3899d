/*
 * Maps an ad platform to its native event class in the natives package and uses reflection on that
 * name, either to build a DGAdNativeCustomEvent through its no-argument constructor or to report
 * whether the class loads. buildCustomEvent returns null after logging any reflective failure.
 * isImplemented keeps a static map from class name to answer, so each name is looked up again only
 * when no answer was stored.
 */
package com.ixnotia.admediation.factory;

import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdNativeCustomEvent;
import com.ixnotia.admediation.type.DGAdPlatform;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class DGAdNativeFactory {
    /**
     * Static and shared by all callers; stores false answers as well as true ones.
     */
    private static HashMap<String, Boolean> sClassQuery = new HashMap<>();

    /**
     * @param platform which ad platform
     * @return the class name according to platform
     */
    public static String getClassName(DGAdPlatform platform) {
        // Only Adsense, Facebook and Mmedia are mapped; any other value, null included, reaches
        // the final branch.
        if (DGAdPlatform.Adsense == platform) {
            return "com.ixnotia.admediation.natives.GooglePlayServicesNative";
        } else if (DGAdPlatform.Facebook == platform) {
            return "com.ixnotia.admediation.natives.FacebookNative";
        } else if (DGAdPlatform.Mmedia == platform) {
            return "com.ixnotia.admediation.natives.MillennialNative";
        } else {
            // An unmapped platform is reported through DGAdAssert.checkState with a false
            // condition; if that call returns, the caller receives null.
            DGAdAssert.checkState(false, String.format("DGAdNativeFactory:getClassName from %s is null",
                    platform));
            return null;
        }
    }

    /**
     * @param platform which ad platform
     * @return just build the object of custom event
     */
    public static DGAdNativeCustomEvent buildCustomEvent(DGAdPlatform platform) {
        String className = getClassName(platform);

        if (null != className) {
            try {
                // Class.forName initializes the class, and asSubclass throws ClassCastException
                // for a class that is not a DGAdNativeCustomEvent, which the catch below turns
                // into null.
                Class<? extends DGAdNativeCustomEvent> classz = Class.forName(className)
                        .asSubclass(DGAdNativeCustomEvent.class);

                // Requires a no-argument constructor; setAccessible allows a non-public one.
                Constructor<? extends DGAdNativeCustomEvent> cs = classz.getDeclaredConstructor();
                cs.setAccessible(true);

                return cs.newInstance();
            } catch (Exception e) {
                // Every reflective failure, including an exception from the constructor itself, is
                // logged and gives null.
                DGAdLog.e("buildCustomEvent:%s", e);
                return null;
            }
        }

        return null;
    }

    /**
     * @param className
     * @return whether given class name is implemented
     * @brief check DGAdNativeCustomEvent whether is implemented with given class name
     */
    public static boolean isImplemented(String className) {
        // A stored answer skips class loading.
        if (sClassQuery.containsKey(className))
            return sClassQuery.get(className);

        boolean isImplemented = false;
        try {
            // Only ClassNotFoundException maps to false; a wrong type throws ClassCastException
            // out of this method and nothing is stored.
            Class<? extends DGAdNativeCustomEvent> classz = Class.forName(className)
                    .asSubclass(DGAdNativeCustomEvent.class);
            if (null != classz)
                isImplemented = true;
        } catch (ClassNotFoundException e) {

        }
        // A false answer stays stored, so later calls report the name missing without retrying.
        sClassQuery.put(className, isImplemented);
        return isImplemented;
    }
}
