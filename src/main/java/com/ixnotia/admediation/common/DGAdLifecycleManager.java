/*
 * Singleton that passes Activity lifecycle events on to registered listeners. The host Activity
 * forwards each of its callbacks to getInstance(), which calls every listener in registration
 * order. Listeners are added without duplicates and removed by equality. Back presses stop at the
 * first listener that consumes the event, and the result tells the Activity whether to skip its
 * own back handling.
 */
package com.ixnotia.admediation.common;

import android.app.Activity;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class DGAdLifecycleManager {
    public interface DGAdLifecycleListener {
        public void onCreate(@NonNull Activity activity);
        public void onStart(@NonNull Activity activity);
        public void onPause(@NonNull Activity activity);
        public void onResume(@NonNull Activity activity);
        public void onRestart(@NonNull Activity activity);
        public void onStop(@NonNull Activity activity);
        public void onDestroy(@NonNull Activity activity);
        public boolean onBackPressed(@NonNull Activity activity);
    }

    /**
     * Insertion order of this list is the order in which listeners are called.
     */
    private final ArrayList<DGAdLifecycleListener> mLifecycleListeners = new ArrayList<DGAdLifecycleListener>();

    private static DGAdLifecycleManager mInstance = null;
    /**
     * Synchronized lazy creation, so concurrent first calls still share one instance.
     */
    public synchronized static DGAdLifecycleManager getInstance() {
        if (null == mInstance) {
            mInstance = new DGAdLifecycleManager();
        }
        return mInstance;
    }

    public void addListener(DGAdLifecycleListener listener) {
        // contains uses equals, so adding the same listener twice has no effect and it gets one
        // callback per event.
        if (!mLifecycleListeners.contains(listener)) {
            mLifecycleListeners.add(listener);
        }
    }

    public void removeListener(DGAdLifecycleListener listener) {
        // Removing a listener that was never added does nothing.
        mLifecycleListeners.remove(listener);
    }

    public void onCreate(@NonNull Activity activity) {
        // A listener must not add or remove listeners inside a callback, because the for-each
        // iterator would then throw ConcurrentModificationException.
        for (DGAdLifecycleListener listener : mLifecycleListeners) {
            listener.onCreate(activity);
        }
    }

    public void onStart(@NonNull Activity activity) {
        for (DGAdLifecycleListener listener : mLifecycleListeners) {
            listener.onStart(activity);
        }
    }

    public void onPause(@NonNull Activity activity) {
        for (DGAdLifecycleListener listener : mLifecycleListeners) {
            listener.onPause(activity);
        }
    }

    public void onResume(@NonNull Activity activity) {
        for (DGAdLifecycleListener listener : mLifecycleListeners) {
            listener.onResume(activity);
        }
    }

    public void onRestart(@NonNull Activity activity) {
        for (DGAdLifecycleListener listener : mLifecycleListeners) {
            listener.onRestart(activity);
        }
    }

    public void onStop(@NonNull Activity activity) {
        for (DGAdLifecycleListener listener : mLifecycleListeners) {
            listener.onStop(activity);
        }
    }

    public void onDestroy(@NonNull Activity activity) {
        for (DGAdLifecycleListener listener : mLifecycleListeners) {
            listener.onDestroy(activity);
        }
    }

    // return if the event was consumed.
    public boolean onBackPressed(@NonNull Activity activity) {
        boolean returnVal = false;
        // With listeners A, B and C where B returns true, C is never called and the result is
        // true; an empty list returns false.
        for (DGAdLifecycleListener listener : mLifecycleListeners) {
            if (listener.onBackPressed(activity)) {
                returnVal = true;
                break;
            }
        }
        return returnVal;
    }
}
