// Stand-in for Firebase Cloud Messaging: there is no push service, so the token task fails unless a test sets a token.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {

    private static final FirebaseMessaging sInstance = new FirebaseMessaging();

    private static String sToken;

    public static void setToken(String token) {
        sToken = token;
    }

    public static FirebaseMessaging getInstance() {
        return sInstance;
    }

    public Task<String> getToken() {
        return new Task<>(sToken != null, sToken);
    }
}
