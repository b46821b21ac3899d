/*
 * Static, stateless translations from each ad network's error code (Audience Network and Google
 * Mobile Ads ints, MoPub enum values) to the mediation's own DGAdErrorCode. Every code that has no
 * case maps to UNSPECIFIED, so callers always get a value back.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.type.DGAdErrorCode;
import com.mopub.mobileads.MoPubErrorCode;

/**
 * Maps the error codes of the ad networks' SDKs to DGAdErrorCode.
 */
public class ConvertError {
    /**
     * Audience Network AdError codes.
     */
    public static DGAdErrorCode fromFacebook(int errorCode) {
        // Any other Audience Network code, including one a newer SDK adds, falls through to
        // UNSPECIFIED rather than failing.
        switch (errorCode) {
            case 1000: // NETWORK_ERROR
                return DGAdErrorCode.NO_CONNECTION;
            case 1001: // NO_FILL
                return DGAdErrorCode.NO_FILL;
            case 1002: // LOAD_TOO_FREQUENTLY
                return DGAdErrorCode.LOAD_TOO_FREQUENTLY_ERROR;
            case 2000: // SERVER_ERROR
                return DGAdErrorCode.SERVER_ERROR;
            case 2001: // INTERNAL_ERROR
                return DGAdErrorCode.INTERNAL_ERROR;
            case 2009: // timeout
                return DGAdErrorCode.NETWORK_TIMEOUT;
            default:
                return DGAdErrorCode.UNSPECIFIED;
        }
    }

    /**
     * Google Mobile Ads AdRequest.ERROR_CODE_* values.
     */
    public static DGAdErrorCode fromAdmob(int errorCode) {
        switch (errorCode) {
            case 0: // INTERNAL_ERROR
                return DGAdErrorCode.INTERNAL_ERROR;
            case 1: // INVALID_REQUEST
                return DGAdErrorCode.NETWORK_INVALID_REQUEST;
            case 2: // NETWORK_ERROR
                return DGAdErrorCode.NO_CONNECTION;
            case 3: // NO_FILL
            // The mediation's no-fill is reported the same as a plain no-fill, so callers only
            // ever need to check NO_FILL.
            case 9: // MEDIATION_NO_FILL
                return DGAdErrorCode.NO_FILL;
            default:
                return DGAdErrorCode.UNSPECIFIED;
        }
    }

    public static DGAdErrorCode fromMopub(MoPubErrorCode errorCode) {
        // Switching on a null enum throws NullPointerException, so a real MoPub code must be
        // passed.
        switch (errorCode) {
            case NO_FILL:
                return DGAdErrorCode.NO_FILL;
            case NETWORK_TIMEOUT:
                return DGAdErrorCode.NETWORK_TIMEOUT;
            case NO_CONNECTION:
                return DGAdErrorCode.NO_CONNECTION;
            case SERVER_ERROR:
                return DGAdErrorCode.SERVER_ERROR;
            case INTERNAL_ERROR:
                return DGAdErrorCode.INTERNAL_ERROR;
            case VIDEO_NOT_AVAILABLE:
                return DGAdErrorCode.VIDEO_NOT_AVAILABLE;
            default:
                return DGAdErrorCode.UNSPECIFIED;
        }
    }
}
