package com.ixnotia.android;

import android.util.Log;

/**
 * Classes of the app that its library code opens by reference.
 */
public final class Res {
    /**
     * The activity a notification opens: the game's host activity. Resolved when this class is first
     * used, so it holds also in a process that an alarm started before any activity ran.
     */
    public static Class<?> launchActivityCls;

    static {
        try {
            launchActivityCls = Class.forName("com.ixnotia.android.unity.UnityPlayerActivity");
        } catch (ClassNotFoundException e) {
            Log.e("Res", "launch activity not found", e);
        }
    }
}
