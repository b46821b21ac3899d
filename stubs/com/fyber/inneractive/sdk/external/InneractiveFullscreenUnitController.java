// Stand-in for the Fyber Marketplace SDK's full-screen controller (InneractiveFullscreenUnitController): a show answers on the main looper.
package com.fyber.inneractive.sdk.external;

import android.app.Activity;

public class InneractiveFullscreenUnitController extends InneractiveUnitController {
    private InneractiveFullScreenAdRewardedListener mRewardedListener;
    private InneractiveFullscreenAdEventsListener mEventsListener;

    public void setRewardedListener(InneractiveFullScreenAdRewardedListener listener) {
        mRewardedListener = listener;
    }

    public void setEventsListener(InneractiveFullscreenAdEventsListener listener) {
        mEventsListener = listener;
    }

    /** Shows the spot's ad once: impression, the reward when a rewarded listener is set, then dismissed. */
    public void show(Activity activity) {
        final InneractiveAdSpot spot = getAdSpot();
        if (spot == null || !spot.isReady()) {
            return;
        }
        spot.consume();
        // No screen opens and the activity is not used; the reward comes without anything being
        // watched, and dismissal comes without the user closing anything, unlike the SDK's own
        // full-screen activity.
        post(new Runnable() {
            @Override
            public void run() {
                if (mEventsListener != null) {
                    mEventsListener.onAdImpression(spot);
                }
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                if (mRewardedListener != null) {
                    mRewardedListener.onAdRewarded(spot);
                }
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                if (mEventsListener != null) {
                    mEventsListener.onAdDismissed(spot);
                }
            }
        });
    }

    public void destroy() {
        mRewardedListener = null;
        mEventsListener = null;
    }
}
