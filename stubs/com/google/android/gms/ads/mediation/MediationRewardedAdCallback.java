// Stand-in for the Google Mobile Ads SDK mediated rewarded ad events.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface MediationRewardedAdCallback {
    void onAdOpened();

    void onVideoStart();

    void onAdFailedToShow(String error);

    void reportAdClicked();

    void onAdClosed();

    void onVideoComplete();

    void onUserEarnedReward(RewardItem rewardItem);
}
