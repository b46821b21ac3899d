package com.ixnotia.android;

import com.ixnotia.android.unity.UnityPlayerActivity;

/**
 * Classes of the app that its library code opens by reference.
 */
public final class Res {
    /** The activity a notification opens: the game's host activity, also in a process an alarm started. */
    public static final Class<?> launchActivityCls = UnityPlayerActivity.class;
}
