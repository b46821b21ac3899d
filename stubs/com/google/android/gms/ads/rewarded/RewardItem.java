// Stand-in for the Google Mobile Ads SDK reward: one unit of the default reward.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
    public static final RewardItem DEFAULT_REWARD = new RewardItem();

    private RewardItem() {
    }
}
