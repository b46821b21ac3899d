// Stand-in for the Google Mobile Ads SDK mediation request (handed to custom events).
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}
