// Stand-in for the Facebook SDK's FacebookDialogBase, the base of its share and game request dialogs. Nothing is
// shown: each show is logged and answers cancelled on the main looper.
package com.facebook.internal;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

public abstract class FacebookDialogBase<CONTENT, RESULT> {
    private FacebookCallback<RESULT> mCallback;

    protected FacebookDialogBase(Activity activity) {
    }

    /**
     * This stub ignores the manager, which the SDK uses to route results.
     */
    public final void registerCallback(CallbackManager callbackManager, FacebookCallback<RESULT> callback) {
        mCallback = callback;
    }

    public final void show(CONTENT content) {
        Log.i(getClass().getSimpleName(), "show " + content);
        final FacebookCallback<RESULT> callback = mCallback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
    }
}
