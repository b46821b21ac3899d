// Stand-in for the Fyber Marketplace SDK's unit controller base (InneractiveUnitController).
package com.fyber.inneractive.sdk.external;

import android.os.Handler;
import android.os.Looper;

public abstract class InneractiveUnitController {
    public static class AdDisplayError extends Exception {
    }

    private InneractiveAdSpot mAdSpot;

    void setAdSpot(InneractiveAdSpot adSpot) {
        mAdSpot = adSpot;
    }

    InneractiveAdSpot getAdSpot() {
        return mAdSpot;
    }

    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
