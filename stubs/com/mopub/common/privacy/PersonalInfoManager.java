// Stand-in for the MoPub SDK's consent manager (com.mopub.common.privacy.PersonalInfoManager): GDPR does not apply.
package com.mopub.common.privacy;

public class PersonalInfoManager {
    private boolean mConsent = false;

    public Boolean gdprApplies() {
        return Boolean.FALSE;
    }

    public void grantConsent() {
        mConsent = true;
    }

    public void revokeConsent() {
        mConsent = false;
    }
}
