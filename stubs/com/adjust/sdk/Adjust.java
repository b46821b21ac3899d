// Stand-in for the Adjust SDK entry point: calls are logged; the adid is null and the attribution stays null unless a test sets it.
package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

public class Adjust {

    private static final String TAG = "Adjust";

    private static AdjustAttribution sAttribution;

    public static void setAttribution(AdjustAttribution attribution) {
        sAttribution = attribution;
    }

    public static AdjustAttribution getAttribution() {
        return sAttribution;
    }

    public static String getAdid() {
        return null;
    }

    public static void setPushToken(String token, Context context) {
        Log.i(TAG, "setPushToken " + token);
    }

    public static void trackEvent(AdjustEvent event) {
        // Only logs the event, where Adjust would send it.
        Log.i(TAG, "trackEvent " + event.getEventToken() + " " + event.getCallbackParameters());
    }
}
