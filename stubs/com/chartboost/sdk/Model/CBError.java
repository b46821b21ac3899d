// Stand-in for the Chartboost SDK's errors (com.chartboost.sdk.Model.CBError).
package com.chartboost.sdk.Model;

public class CBError {
    public enum CBImpressionError {
        INTERNET_UNAVAILABLE,
        NETWORK_FAILURE,
        INTERNAL,
        NO_AD_FOUND,
        INVALID_LOCATION,
        VIDEO_UNAVAILABLE
    }

    /**
     * No values here, unlike Chartboost's.
     */
    public enum CBClickError {
    }
}
