/*
 * Assertion helpers that throw when DGAdLog.isProductionEnvironment() is false and just return
 * false when it is true, so callers can guard with `if (!checkX(...)) return;` and keep working in
 * production. Each overload without a message passes null, which selects the default message.
 */
package com.ixnotia.admediation.common;

import android.os.Looper;

public class DGAdAssert {

    public static boolean checkNotNull(Object object) {
        return checkNotNull(object, null);
    }

    public static boolean checkNotNull(Object object, String errorMessage) {
        if (object == null) {
            if (!DGAdLog.isProductionEnvironment()) {
                throw new NullPointerException(null == errorMessage ? "Object can not be null." : errorMessage);
            }

            return false;
        }

        return true;
    }

    public static boolean checkState(boolean expression) {
        return checkState(expression, null);
    }

    public static boolean checkState(boolean expression, String errorMessage) {
        // Returns the expression itself, so in production a false expression yields false instead
        // of throwing.
        if (!expression && !DGAdLog.isProductionEnvironment()) {
            throw new IllegalStateException(null == errorMessage ? "Illegal state." : errorMessage);
        }

        return expression;
    }

    public static boolean checkUiThread() {
        return checkUiThread(null);
    }

    public static boolean checkUiThread(String errorMessage) {
        // Looper.myLooper() is null on a thread without a looper, so such threads also fail the
        // check.
        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            if (!DGAdLog.isProductionEnvironment()) {
                throw new IllegalStateException(null == errorMessage ? "This method must be called from the UI thread." : errorMessage);
            }

            return false;
        }

        return true;
    }
}
