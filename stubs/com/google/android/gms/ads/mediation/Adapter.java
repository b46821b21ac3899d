// Stand-in for the Google Mobile Ads SDK mediation adapter base.
package com.google.android.gms.ads.mediation;

import android.content.Context;

import java.util.List;

public abstract class Adapter {
    public abstract void initialize(Context context, InitializationCompleteCallback callback,
                                    List<MediationConfiguration> configurations);

    public abstract VersionInfo getVersionInfo();

    public abstract VersionInfo getSDKVersionInfo();

    /**
     * Abstract here; in the SDK it has a default body that reports failure.
     */
    public abstract void loadRewardedAd(MediationRewardedAdConfiguration configuration,
                                        MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> callback);
}
