// Stand-in for the Vungle SDK's play callback (com.vungle.warren.PlayAdCallback).
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface PlayAdCallback {
    void creativeId(String creativeId);

    @Deprecated
    void onAdEnd(String placementId, boolean completed, boolean isCTAClicked);

    void onAdClick(String placementId);

    void onAdRewarded(String placementId);

    void onAdLeftApplication(String placementId);

    void onError(String placementId, VungleException exception);

    void onAdStart(String placementId);

    void onAdViewed(String placementId);

    void onAdEnd(String placementId);
}
