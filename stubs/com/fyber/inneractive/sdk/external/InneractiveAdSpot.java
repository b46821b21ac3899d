// Stand-in for the Fyber Marketplace SDK's ad spot (InneractiveAdSpot): a request answers on the main looper.
package com.fyber.inneractive.sdk.external;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class InneractiveAdSpot {
    public interface RequestListener {
        void onInneractiveSuccessfulAdRequest(InneractiveAdSpot adSpot);

        void onInneractiveFailedAdRequest(InneractiveAdSpot adSpot, InneractiveErrorCode errorCode);
    }

    private final List<InneractiveUnitController> mControllers = new ArrayList<>();
    private RequestListener mRequestListener;
    private boolean mReady = false;
    private boolean mDestroyed = false;

    InneractiveAdSpot() {
    }

    public void addUnitController(InneractiveUnitController controller) {
        controller.setAdSpot(this);
        mControllers.add(controller);
    }

    public void removeUnitController(InneractiveUnitController controller) {
        mControllers.remove(controller);
    }

    /**
     * The first controller added is returned whatever was loaded, whereas the SDK picks the
     * controller that matches the loaded content.
     */
    public InneractiveUnitController getSelectedUnitController() {
        return mControllers.isEmpty() ? null : mControllers.get(0);
    }

    public void setRequestListener(RequestListener listener) {
        mRequestListener = listener;
    }

    /** Answers a filled spot, or no fill when the spot id is empty. */
    public void requestAd(InneractiveAdRequest request) {
        // No request leaves the device: any non-empty spot id fills.
        final boolean fill = !TextUtils.isEmpty(request.getSpotId());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed || mRequestListener == null) {
                    return;
                }
                if (fill) {
                    mReady = true;
                    mRequestListener.onInneractiveSuccessfulAdRequest(InneractiveAdSpot.this);
                } else {
                    mRequestListener.onInneractiveFailedAdRequest(InneractiveAdSpot.this, InneractiveErrorCode.NO_FILL);
                }
            }
        });
    }

    public boolean isReady() {
        return mReady && !mDestroyed;
    }

    /** A shown full-screen ad is spent. */
    void consume() {
        mReady = false;
    }

    public void destroy() {
        mDestroyed = true;
        mReady = false;
        mRequestListener = null;
        mControllers.clear();
    }
}
