// Stand-in for the MoPub SDK's entry point (com.mopub.common.MoPub): initialisation succeeds at once.
package com.mopub.common;

import android.app.Activity;
import android.content.Context;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub {
    private static boolean sInitialized = false;
    private static final PersonalInfoManager sPersonalInfoManager = new PersonalInfoManager();

    public static boolean isSdkInitialized() {
        return sInitialized;
    }

    public static void initializeSdk(Context context, SdkConfiguration configuration, SdkInitializationListener listener) {
        sInitialized = true;
        if (listener != null) {
            listener.onInitializationFinished();
        }
    }

    public static PersonalInfoManager getPersonalInformationManager() {
        return sPersonalInfoManager;
    }

    // The activity lifecycle is forwarded to the SDK; the stand-in has nothing on screen to follow it.
    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onRestart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    /** Nothing of the stand-in's is ever on screen, so a back press is never consumed. */
    public static boolean onBackPressed(Activity activity) {
        return false;
    }
}
