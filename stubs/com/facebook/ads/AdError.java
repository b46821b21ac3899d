// Stand-in for the Facebook Audience Network error value.
package com.facebook.ads;

public class AdError {
    public static final int NO_FILL_ERROR_CODE = 1001;

    private final int mErrorCode;
    private final String mErrorMessage;

    public AdError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * There is no getErrorMessage here; the message shows only through this text.
     */
    @Override
    public String toString() {
        return mErrorCode + ": " + mErrorMessage;
    }
}
