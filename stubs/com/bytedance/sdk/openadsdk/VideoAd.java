// Stand-in part shared by the Pangle SDK's full-screen and rewarded video: a show plays once on the main looper.
package com.bytedance.sdk.openadsdk;

abstract class VideoAd<L> {
    /** One listener call of a show. */
    interface Callback<L> {
        void call(L listener);
    }

    L mListener;
    private boolean mShown = false;

    /** Posts the callbacks, one message each, on the first show only; the listener is read when each message runs. */
    @SafeVarargs
    final void play(Callback<L>... callbacks) {
        if (mShown) {
            return;
        }
        mShown = true;
        for (final Callback<L> callback : callbacks) {
            TTAdNative.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        callback.call(mListener);
                    }
                }
            });
        }
    }
}
