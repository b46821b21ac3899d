// Stand-in for the Facebook SDK's LoginManager: a sign-in service where every login answers cancelled, on the main
// looper; logging out drops the current access token.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static final String TAG = "LoginManager";
    private static LoginManager sInstance;

    private FacebookCallback<LoginResult> mCallback;

    public static LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /**
     * The CallbackManager is ignored here, whereas the Facebook SDK routes the login result
     * through it from onActivityResult.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.i(TAG, "logInWithReadPermissions " + permissions);
        final FacebookCallback<LoginResult> callback = mCallback;
        // No login screen opens and the permissions are only logged; a registered callback always
        // gets onCancel.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
    }

    public void logOut() {
        Log.i(TAG, "logOut");
        AccessToken.setCurrentAccessToken(null);
    }
}
