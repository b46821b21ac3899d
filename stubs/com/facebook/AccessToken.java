// Stand-in for the Facebook SDK's AccessToken: the signed-in user's token. Nobody signs in here, so there is none
// unless a test sets one.
package com.facebook;

public final class AccessToken {
    private static AccessToken sCurrentAccessToken;

    private final String mToken;
    private final String mUserId;

    public AccessToken(String token, String userId) {
        mToken = token;
        mUserId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrentAccessToken;
    }

    /** A test signs a user in here; LoginManager.logOut signs out. */
    public static void setCurrentAccessToken(AccessToken token) {
        sCurrentAccessToken = token;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }
}
