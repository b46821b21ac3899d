// Stand-in for Facebook BiddingKit's bid: its price in cents, and win or loss told back (logged).
package com.facebook.biddingkit.gen;

import android.util.Log;

public class BidWithNotification {
    private final double mPrice;
    private final String mPayload;
    private final String mPlacementId;

    public BidWithNotification(double price, String payload, String placementId) {
        mPrice = price;
        mPayload = payload;
        mPlacementId = placementId;
    }

    public double getPrice() {
        return mPrice;
    }

    public String getBidderName() {
        return "FACEBOOK_BIDDER";
    }

    public String getPayload() {
        return mPayload;
    }

    public String getCurrency() {
        return "USD";
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    /**
     * Win and loss are only written to the log here; BiddingKit itself tells the auction side of
     * the outcome.
     */
    public void notifyWin() {
        Log.d("BiddingKit", "notifyWin " + mPayload);
    }

    public void notifyLoss() {
        Log.d("BiddingKit", "notifyLoss " + mPayload);
    }
}
