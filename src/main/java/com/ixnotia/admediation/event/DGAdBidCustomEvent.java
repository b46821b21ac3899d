/*
 * Base class for a bid source: a subclass's loadBid requests a bid for the given ad type and
 * answers through Listener, with a DGAdBid on success or an error string on failure. The caller
 * then reports the auction result with notifyWin or notifyLoss and ends with onInvalidate.
 */
package com.ixnotia.admediation.event;

import android.content.Context;

import com.ixnotia.admediation.DGAdBid;
import com.ixnotia.admediation.type.DGAdType;

import java.util.Map;

public abstract class DGAdBidCustomEvent {

    private Listener mAdListener = null;

    public Listener getAdListener() {
        return mAdListener;
    }

    public void setAdListener(Listener listener) {
        mAdListener = listener;
    }

    public abstract void loadBid(Context context, DGAdType type, Listener listener,
                                 Map<String, Object> localExtras);
    public abstract void notifyWin();//only called when won the bid
    public abstract void notifyLoss();//only called when lost bid
    public abstract DGAdBid getBid();
    public abstract void onInvalidate();

    public interface Listener {
        void handleBidResponse(DGAdBid bid);
        void handleBidResponseFailure(String error);
    }
}
