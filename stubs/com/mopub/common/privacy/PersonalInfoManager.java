// Stand-in for the MoPub SDK's consent manager (com.mopub.common.privacy.PersonalInfoManager): GDPR does not apply.
package com.mopub.common.privacy;

public class PersonalInfoManager {
    public Boolean gdprApplies() {
        return Boolean.FALSE;
    }

    public void grantConsent() {
    }

    public void revokeConsent() {
    }
}
