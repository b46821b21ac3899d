// Stand-in for the Fyber Marketplace SDK's error codes (InneractiveErrorCode).
package com.fyber.inneractive.sdk.external;

public enum InneractiveErrorCode {
    NO_FILL,
    LOAD_TIMEOUT,
    CONNECTION_ERROR,
    SDK_INTERNAL_ERROR,
    SDK_NOT_INITIALIZED,
    SDK_NOT_INITIALIZED_OR_CONFIG_ERROR,
    UNKNOWN_APP_ID,
    INVALID_INPUT,
    SPOT_DISABLED,
    UNSUPPORTED_SPOT,
    ERROR_CONFIGURATION_MISMATCH,
    ERROR_CONFIGURATION_NO_SUCH_SPOT
}
