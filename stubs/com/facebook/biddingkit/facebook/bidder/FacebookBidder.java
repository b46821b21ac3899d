// Stand-in for Facebook BiddingKit's Facebook bidder: no bid, unless a test set a price.
package com.facebook.biddingkit.facebook.bidder;

import android.os.Handler;
import android.os.Looper;

import com.facebook.biddingkit.bidders.BidResponseCallback;
import com.facebook.biddingkit.bidders.BidderWithNotifier;
import com.facebook.biddingkit.gen.BidWithNotification;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;

public class FacebookBidder implements BidderWithNotifier {
    /** The price of every bid, in cents; 0 or less means no bid. */
    private static double sBidPrice = 0;

    /** Test use only. */
    public static void setBidPrice(double priceCents) {
        sBidPrice = priceCents;
    }

    private final String mPlacementId;
    private final FacebookAdBidFormat mFormat;

    private FacebookBidder(Builder builder) {
        mPlacementId = builder.mPlacementId;
        mFormat = builder.mFormat;
    }

    /** Answers on the main looper: a bid at the set price, or no bid. */
    @Override
    public void retrieveBidWithNotificationCompleted(final BidResponseCallback callback) {
        final double price = sBidPrice;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (price <= 0) {
                    callback.handleBidResponseFailure("No bid");
                } else {
                    callback.handleBidResponse(new BidWithNotification(price,
                            "bid:" + mPlacementId + ":" + mFormat + ":" + price, mPlacementId));
                }
            }
        });
    }

    public static class Builder {
        private final String mPlacementId;
        private final FacebookAdBidFormat mFormat;

        /**
         * The app id and bidder token go unused here; the SDK sends them in its request.
         */
        public Builder(String appId, String placementId, FacebookAdBidFormat format, String bidderToken) {
            mPlacementId = placementId;
            mFormat = format;
        }

        /**
         * Test mode is ignored.
         */
        public Builder setTestMode(boolean testMode) {
            return this;
        }

        public BidderWithNotifier buildWithNotifier() {
            return new FacebookBidder(this);
        }
    }
}
