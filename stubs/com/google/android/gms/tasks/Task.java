// Stand-in for a Google Play services Task: already complete; listeners hear back on the main looper.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final boolean mSuccessful;
    private final TResult mResult;

    public Task(boolean successful, TResult result) {
        mSuccessful = successful;
        mResult = result;
    }

    public boolean isSuccessful() {
        return mSuccessful;
    }

    public TResult getResult() {
        return mResult;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
