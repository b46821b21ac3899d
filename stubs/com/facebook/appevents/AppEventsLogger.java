// Stand-in for the Facebook SDK's AppEventsLogger: each event is written to the log (tag "AppEventsLogger") with its
// parameters in key order, "logEvent <name> {key=value, ...}", and sent nowhere.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeMap;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        TreeMap<String, Object> sorted = new TreeMap<>();
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                sorted.put(key, parameters.get(key));
            }
        }
        Log.i(TAG, "logEvent " + eventName + " " + sorted);
    }
}
