// Stand-in for Google Play services' availability check: services are available.
package com.google.android.gms.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class GoogleApiAvailabilityLight {
    private static final GoogleApiAvailabilityLight sInstance = new GoogleApiAvailabilityLight();

    public static GoogleApiAvailabilityLight getInstance() {
        return sInstance;
    }

    /**
     * Always SUCCESS here; the real check inspects the device.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** The store page of Google Play services, where an update is made. */
    public Intent getErrorResolutionIntent(Context context, int errorCode, String trackingSource) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
    }

    /**
     * Other codes, known or not, give UNKNOWN_ERROR_CODE(n) here.
     */
    public String getErrorString(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SUCCESS:
                return "SUCCESS";
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                return "SERVICE_VERSION_UPDATE_REQUIRED";
            default:
                return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
        }
    }
}
