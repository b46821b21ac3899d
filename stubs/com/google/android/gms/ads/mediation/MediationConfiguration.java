// Stand-in for the Google Mobile Ads SDK mediation configuration (handed to adapters at init).
package com.google.android.gms.ads.mediation;

public class MediationConfiguration {
}
