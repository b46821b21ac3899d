// Stand-in for the Fyber Marketplace SDK's banner controller (InneractiveAdViewUnitController): binds a plain View.
package com.fyber.inneractive.sdk.external;

import android.view.View;
import android.view.ViewGroup;

public class InneractiveAdViewUnitController extends InneractiveUnitController {
    private InneractiveAdViewEventsListener mEventsListener;
    private View mAdView;

    public void setEventsListener(InneractiveAdViewEventsListener listener) {
        mEventsListener = listener;
    }

    /** Puts the ad into the given layout; the impression follows on the main looper. */
    public void bindView(ViewGroup parent) {
        mAdView = new View(parent.getContext());
        parent.addView(mAdView);
        post(new Runnable() {
            @Override
            public void run() {
                if (mEventsListener != null) {
                    mEventsListener.onAdImpression(getAdSpot());
                }
            }
        });
    }

    public void unbindView(ViewGroup parent) {
        if (mAdView != null) {
            parent.removeView(mAdView);
            mAdView = null;
        }
    }

    public void destroy() {
        mEventsListener = null;
        mAdView = null;
    }
}
