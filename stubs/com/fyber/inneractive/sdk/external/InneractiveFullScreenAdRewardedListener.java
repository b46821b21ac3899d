// Stand-in for the Fyber Marketplace SDK's reward callback (InneractiveFullScreenAdRewardedListener).
package com.fyber.inneractive.sdk.external;

public interface InneractiveFullScreenAdRewardedListener {
    void onAdRewarded(InneractiveAdSpot adSpot);
}
