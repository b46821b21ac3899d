package com.ixnotia.admediation;

import androidx.annotation.NonNull;

import com.vungle.warren.error.VungleException;

/**
 * Receives the callbacks that VungleRouter routes for one placement id. Play events come from the
 * router's PlayAdCallback and load events from its LoadAdCallback. Only the listener most recently
 * registered for an id receives them.
 */
public interface VungleRouterListener {
    //region Vungle PlayAdCallback APIs
    /*
     * Callback method that is notified when a Vungle ad has started
     */
    void onAdStart(@NonNull String placementReferenceId);

    /*
     * Callback method that is notified if a Vungle ad fails to display successfully
     */
    void onAdPlayError(@NonNull String placementReferenceId, VungleException cause);

    /*
     * Callback method that is notified when a Vungle ad is "viewed"
     */
    void onAdViewed(@NonNull String placementReferenceId);

    /*
     * Callback method that is notified when a Vungle ad has ended
     */
    void onAdEnd(String placementId);

    /*
     * Callback method that is notified when a Vungle ad has been clicked
     */
    void onAdClick(String placementId);

    /*
     * callback method that is notified when a Vungle ad has rewarded the user
     */
    void onAdRewarded(String placementId);

    /*
     * callback method that is notified when a Vungle ad has made the user leave the application
     */
    void onAdLeftApplication(String placementId);
    //endregion

    //region Vungle LoadAdCallback APIs
    // callback method that is notified when a Vungle ad has loaded successfully
    void onAdLoad(@NonNull String placementReferenceId);

    // callback method that is notified when a Vungle ad has failed to load
    void onAdLoadError(@NonNull String placementReferenceId, VungleException cause);
    //endregion
}
