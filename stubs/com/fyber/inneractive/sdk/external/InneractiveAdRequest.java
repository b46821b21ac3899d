// Stand-in for the Fyber Marketplace SDK's ad request (InneractiveAdRequest).
package com.fyber.inneractive.sdk.external;

public class InneractiveAdRequest {
    private final String mSpotId;

    public InneractiveAdRequest(String spotId) {
        mSpotId = spotId;
    }

    String getSpotId() {
        return mSpotId;
    }
}
