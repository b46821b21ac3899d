// Stand-in for the Google Mobile Ads SDK mediated rewarded ad configuration (server parameters).
package com.google.android.gms.ads.mediation;

import android.os.Bundle;

public class MediationRewardedAdConfiguration {
    private final Bundle mServerParameters;

    public MediationRewardedAdConfiguration(Bundle serverParameters) {
        mServerParameters = serverParameters;
    }

    public Bundle getServerParameters() {
        return mServerParameters;
    }
}
