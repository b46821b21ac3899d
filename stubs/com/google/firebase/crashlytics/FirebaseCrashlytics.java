// Stand-in for Firebase Crashlytics: recorded exceptions and custom keys are logged.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";

    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    /**
     * Only logged; Crashlytics stores it as a non-fatal report.
     */
    public void recordException(Throwable throwable) {
        Log.i(TAG, "recordException " + throwable);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, "setCustomKey " + key + "=" + value);
    }

    public void setCustomKeys(CustomKeysAndValues keysAndValues) {
        Log.i(TAG, "setCustomKeys " + keysAndValues.mKeysAndValues);
    }
}
