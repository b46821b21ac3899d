// Stand-in for the Facebook SDK's FacebookRequestError: why a graph request failed.
package com.facebook;

public final class FacebookRequestError {
    private final int mErrorCode;
    private final String mErrorType;
    private final String mErrorMessage;

    public FacebookRequestError(int errorCode, String errorType, String errorMessage) {
        mErrorCode = errorCode;
        mErrorType = errorType;
        mErrorMessage = errorMessage;
    }
}
