// Stand-in for the MoPub SDK's reward value (com.mopub.common.MoPubReward), handed to onRewardedAdCompleted.
package com.mopub.common;

public class MoPubReward {
}
