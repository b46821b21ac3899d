// Stand-in for the MoPub SDK's error codes (com.mopub.mobileads.MoPubErrorCode).
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL,
    NETWORK_TIMEOUT,
    NO_CONNECTION,
    SERVER_ERROR,
    INTERNAL_ERROR,
    VIDEO_NOT_AVAILABLE
}
