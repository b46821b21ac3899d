// Stand-in for the Facebook Audience Network extended rewarded video listener.
package com.facebook.ads;

public interface RewardedVideoAdExtendedListener extends RewardedVideoAdListener {
    void onRewardedVideoActivityDestroyed();
}
