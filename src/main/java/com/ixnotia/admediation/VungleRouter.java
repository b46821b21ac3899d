/*
 * Keeps one process-wide Vungle SDK initialization and routes the SDK's load and play callbacks to
 * a listener for each placement id. All state is static: the init state, a waiting map of loads
 * requested while init is running, and a map from placement id to listener that the shared
 * loadAdCallback and playAdCallback read when an event arrives. initVungle has to run before
 * loadAdForPlacement, or the load is only logged; loads asked for during init are queued and
 * started once init succeeds. Each placement id holds at most one listener, so registering again
 * for an id replaces the earlier one. getErrorCode turns SDK exception codes into mediation error
 * codes.
 */
package com.ixnotia.admediation;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import java.util.HashMap;
import java.util.Map;

/**
 * The VungleRouter handles initializing the Vungle SDK at a network level so that
 * all instances of the adapter are interacting with the same instance of the Vungle SDK
 */
public class VungleRouter {
    /**
     * NOTINITIALIZED is both the starting state and the state after a failed init; INITIALIZING
     * lasts from initVungle until one of its callbacks runs.
     */
    private enum SDKInitState {
        NOTINITIALIZED, INITIALIZING, INITIALIZED
    }

    /**
     * Keys that isValid requires in a platform's extra map; both must map to non-empty strings.
     */
    public final static String APP_ID_KEY = "platform_app_id";
    public final static String PLACEMENT_ID_KEY = "platform_placement_id";

    /**
     * Created when the class loads, so getInstance normally returns this object; its callbacks
     * work on the static maps, so all instances share state.
     */
    private static VungleRouter sInstance = new VungleRouter();
    /**
     * Written only by initVungle and its init callback; it decides whether loadAdForPlacement
     * drops, queues or starts a load.
     */
    private static SDKInitState sInitState = SDKInitState.NOTINITIALIZED;
    /**
     * Filled only while INITIALIZING. A second request for the same id replaces the queued
     * listener, so only the last one is loaded and notified.
     */
    private static Map<String, VungleRouterListener> sWaitingList = new HashMap<>();
    /**
     * Read by every SDK callback when it arrives, so a listener removed before an event never
     * receives that event.
     */
    private static Map<String, VungleRouterListener> sVungleRouterListeners = new HashMap<>();

    public static VungleRouter getInstance() {
        if (sInstance == null) {
            sInstance = new VungleRouter();
        }

        return sInstance;
    }

    /**
     * Returns true only when both keys are present and both values are non-empty. For example, an
     * app id of "abc" with an empty placement id gives false. A value that is not a String makes
     * the cast throw ClassCastException, and a null map throws NullPointerException.
     */
    public static boolean isValid(Map<String, Object> extra) {
        boolean valid = false;
        if (extra.containsKey(APP_ID_KEY) &&
                extra.containsKey(PLACEMENT_ID_KEY)) {
            String appId = (String) extra.get(APP_ID_KEY);
            String placementId = (String) extra.get(PLACEMENT_ID_KEY);
            if (!TextUtils.isEmpty(appId) &&
                    !TextUtils.isEmpty(placementId)) {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Marks the router as initializing, then starts the SDK with the application context so no
     * Activity is held. On success the queued loads start. On failure the state returns to
     * NOTINITIALIZED and each queued load is failed with the init error, emptying the queue.
     */
    public void initVungle(Context context, String appId) {
        // Set before Vungle.init so that a loadAdForPlacement issued while init runs is queued,
        // not dropped.
        sInitState = SDKInitState.INITIALIZING;
        Vungle.init(appId, context.getApplicationContext(),
                new InitCallback() {
                    @Override
                    public void onSuccess() {
                        DGAdLog.d("SDK is initialized successfully.");

                        // INITIALIZED is set before the queue is flushed, so loads requested from
                        // here on go straight to the SDK. Consent is then OPTED_IN only when
                        // DGAdUtils.fallUnderGDPR returns false; otherwise it is OPTED_OUT.
                        sInitState = SDKInitState.INITIALIZED;

                        // Clear the waiting list
                        clearWaitingList();

                        // Publish the GDPR consent to Vungle
                        Vungle.updateConsentStatus(!DGAdUtils.fallUnderGDPR() ? Vungle.Consent.OPTED_IN : Vungle.Consent.OPTED_OUT, "");
                    }

                    @Override
                    public void onError(VungleException throwable) {
                        DGAdLog.e("Vungle.init onError:%s", throwable);
                        // Back to NOTINITIALIZED, so later loadAdForPlacement calls are only
                        // logged until initVungle is called again.
                        sInitState = SDKInitState.NOTINITIALIZED;

                        // Fail the queued loads, so their listeners are not left waiting
                        for (Map.Entry<String, VungleRouterListener> entry : sWaitingList.entrySet()) {
                            // The key is the placement id, and the listener receives the raw init
                            // exception as its load error.
                            entry.getValue().onAdLoadError(entry.getKey(), throwable);
                        }
                        sWaitingList.clear();
                    }

                    @Override
                    public void onAutoCacheAdAvailable(String id) {
                    }
                });
    }

    /**
     * Returns true while init is still running, so callers treat an init in progress as started
     * and their loads end up queued, not dropped.
     */
    public boolean isInitialized() {
        if (sInitState == SDKInitState.NOTINITIALIZED) {
            return false;
        } else if (sInitState == SDKInitState.INITIALIZING) {
            // Vungle initializing inside adapter
            return true;
        } else if (sInitState == SDKInitState.INITIALIZED) {
            // Vungle initialized by this router
            return true;
        }

        // Fall back to the SDK's own state
        return Vungle.isInitialized();
    }

    /**
     * The outcome depends on the init state. With NOTINITIALIZED the request is logged and the
     * listener is never called back. With INITIALIZING it is queued. With INITIALIZED the listener
     * is registered and the SDK load starts at once.
     */
    public void loadAdForPlacement(String id, VungleRouterListener listener) {
        switch (sInitState) {
            case NOTINITIALIZED:
                // TODO: This should not happen
                DGAdLog.d("loadAdForPlacement is called before initialization starts. This is not an expect case.");
                break;
            case INITIALIZING:
                // Add it into waiting list and keep waiting for the init callback
                sWaitingList.put(id, listener);
                break;
            // The listener is registered before loadAd so that it is already in place whenever the
            // load callback arrives.
            case INITIALIZED:
                // Add listener for callback in the vungle router listener
                addRouterListener(id, listener);
                // Load the ad.
                Vungle.loadAd(id, loadAdCallback);
                break;
        }
    }

    /**
     * Called only from the init success callback. Each queued entry moves to the listener map and
     * its load starts. The map is cleared after the loop, because changing it during iteration
     * would throw ConcurrentModificationException.
     */
    private void clearWaitingList() {
        for (Map.Entry<String, VungleRouterListener> entry : sWaitingList.entrySet()) {
            sVungleRouterListeners.put(entry.getKey(), entry.getValue());
            Vungle.loadAd(entry.getKey(), loadAdCallback);
        }
        sWaitingList.clear();
    }

    /**
     * Replaces any listener already registered for this id, and the replaced listener stops
     * receiving callbacks.
     */
    private void addRouterListener(String id, VungleRouterListener listener) {
        sVungleRouterListeners.put(id, listener);
    }

    /**
     * Removes the listener only while it is the one registered for the id, so a later
     * registration is kept. Placements without a listener still receive SDK callbacks, but those
     * callbacks are only logged.
     */
    public void removeRouterListener(String id, VungleRouterListener listener) {
        if (sVungleRouterListeners.get(id) == listener) {
            sVungleRouterListeners.remove(id);
        }
    }

    /**
     * A null id returns false without calling the SDK.
     */
    public boolean isAdPlayableForPlacement(String id) {
        return id != null && Vungle.canPlayAd(id);
    }

    /**
     * Plays only when the SDK reports the placement ready. Otherwise it only logs, and no listener
     * callback fires, so the caller gets no play error.
     */
    public void playAdForPlacement(String id, AdConfig config) {
        if (Vungle.canPlayAd(id)) {
            Vungle.playAd(id, config, playAdCallback);
        } else {
            // TODO: This should not happen.
            DGAdLog.e("There should not be this case. playAdForPlacement is called before an ad is loaded for Placement ID:%s", id);
        }
    }

    /**
     * One callback object serves every placement; each event looks up its listener by placement id
     * at that moment. The deprecated three-argument onAdEnd is ignored, and the one-argument
     * onAdEnd is forwarded.
     */
    private final PlayAdCallback playAdCallback = new PlayAdCallback() {
        @Override
        public void creativeId(String creativeId) {
            // No need
        }

        @Override
        @Deprecated
        public void onAdEnd(String placementId, boolean completed, boolean isCTAClicked) {
        }

        @Override
        public void onAdClick(String id) {
            DGAdLog.d("onAdClick: placementId=%s", id);

            VungleRouterListener listener = sVungleRouterListeners.get(id);
            if (listener != null) {
                listener.onAdClick(id);
            } else {
                DGAdLog.d("onAdClick - VungleRouterListener is not found for %s", id);
            }
        }

        @Override
        public void onAdRewarded(String id) {
            DGAdLog.d("onAdRewarded: placementId=%s", id);

            VungleRouterListener listener = sVungleRouterListeners.get(id);
            if (listener != null) {
                listener.onAdRewarded(id);
            } else {
                DGAdLog.d("onAdRewarded - VungleRouterListener is not found for %s", id);
            }
        }

        @Override
        public void onAdLeftApplication(String id) {
            DGAdLog.d("onAdLeftApplication: placementId=%s", id);

            VungleRouterListener listener = sVungleRouterListeners.get(id);
            if (listener != null) {
                listener.onAdLeftApplication(id);
            } else {
                DGAdLog.d("onAdLeftApplication - VungleRouterListener is not found for %s", id);
            }
        }

        // Play failures go to onAdPlayError, kept apart from load failures, which go to
        // onAdLoadError.
        @Override
        public void onError(String id, VungleException throwable) {
            DGAdLog.d("onError: placementId=%s", id);

            VungleRouterListener listener = sVungleRouterListeners.get(id);
            if (listener != null) {
                listener.onAdPlayError(id, throwable);
            } else {
                DGAdLog.d("onError - VungleRouterListener is not found for %s", id);
            }
        }

        @Override
        public void onAdStart(String id) {
            DGAdLog.d("onAdStart: placementId=%s", id);

            VungleRouterListener listener = sVungleRouterListeners.get(id);
            if (listener != null) {
                listener.onAdStart(id);
            } else {
                DGAdLog.d("onAdStart - VungleRouterListener is not found for %s", id);
            }
        }

        @Override
        public void onAdViewed(String id) {
            DGAdLog.d("onAdViewed: placementId=%s", id);

            VungleRouterListener listener = sVungleRouterListeners.get(id);
            if (listener != null) {
                listener.onAdViewed(id);
            } else {
                DGAdLog.d("onAdViewed - VungleRouterListener is not found for %s", id);
            }
        }

        @Override
        public void onAdEnd(String id) {
            DGAdLog.d("onAdEnd: placementId=%s", id);

            VungleRouterListener listener = sVungleRouterListeners.get(id);
            if (listener != null) {
                listener.onAdEnd(id);
            } else {
                DGAdLog.d("onAdEnd - VungleRouterListener is not found for %s", id);
            }
        }
    };

    /**
     * Shared by every load. A listener is not removed after its load finishes, so it stays
     * registered and receives the play events for that placement.
     */
    private final LoadAdCallback loadAdCallback = new LoadAdCallback() {
        @Override
        public void onAdLoad(String id) {
            DGAdLog.d("onAdLoad: id=%s", id);

            VungleRouterListener listener = sVungleRouterListeners.get(id);
            if (listener != null) {
                listener.onAdLoad(id);
            } else {
                DGAdLog.e("onAdLoad - VungleRouterListener is not found for Placement ID: %s", id);
            }
        }

        @Override
        public void onError(String id, VungleException throwable) {
            DGAdLog.d("onError: id=%s,error=%s", id, throwable);

            VungleRouterListener listener = sVungleRouterListeners.get(id);
            if (listener != null) {
                listener.onAdLoadError(id, throwable);
            } else {
                DGAdLog.e("onError - VungleRouterListener is not found for Placement ID: %s", id);
            }
        }
    };

    @NonNull
    /*package*/
    static DGAdErrorCode getErrorCode(VungleException exception) {
        // Several SDK codes can map to one result; for example, 24 and 11 both give
        // NETWORK_INVALID_REQUEST. Any code not listed gives UNSPECIFIED, and a null exception
        // throws NullPointerException.
        switch (exception.getExceptionCode()) {
            case 1:
                return DGAdErrorCode.NO_FILL;
            case 13:
                return DGAdErrorCode.NETWORK_INVALID_STATE;
            case 24:
            case 11:
                return DGAdErrorCode.NETWORK_INVALID_REQUEST;
            case 20:
                return DGAdErrorCode.NO_CONNECTION;
            case 37:
            case 10:
                return DGAdErrorCode.VIDEO_PLAYBACK_ERROR;
            default:
                return DGAdErrorCode.UNSPECIFIED;
        }
    }
}
