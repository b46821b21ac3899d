// Stand-in for Facebook BiddingKit's bidder.
package com.facebook.biddingkit.bidders;

public interface BidderWithNotifier {
    void retrieveBidWithNotificationCompleted(BidResponseCallback callback);
}
