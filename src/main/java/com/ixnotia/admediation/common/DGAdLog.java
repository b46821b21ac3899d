package com.ixnotia.admediation.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * printf-style logger of the mediation library. A format that does not match its arguments is
 * logged as it is, and extra arguments are ignored.
 */
public class DGAdLog {
    private static final String TAG = "DGAd";

    public static void d(String fmt, Object... args) {
        Log.d(TAG, format(fmt, args));
    }

    public static void e(String fmt, Object... args) {
        Log.e(TAG, format(fmt, args));
    }

    public static void v(String fmt, Object... args) {
        Log.v(TAG, format(fmt, args));
    }

    public static void i(String fmt, Object... args) {
        Log.i(TAG, format(fmt, args));
    }

    /**
     * Production is a build that is not debuggable. Before the library has a context it counts as
     * production, so checks do not throw.
     */
    public static boolean isProductionEnvironment() {
        Context context = DGAdUtils.getContext();
        if (context == null) {
            return true;
        }
        // FLAG_DEBUGGABLE follows android:debuggable, which debug builds set.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    private static String format(String fmt, Object... args) {
        if (fmt == null) {
            return "null";
        }
        // Without arguments the format is not parsed, so a literal % is logged as it is.
        if (args == null || args.length == 0) {
            return fmt;
        }
        try {
            // String.format ignores extra arguments. Missing arguments and type mismatches throw
            // and are caught below.
            return String.format(fmt, args);
        } catch (RuntimeException e) {
            return fmt;
        }
    }
}
