/*
 * Forwards native events to the Unity game object named by `messenger` through
 * UnityPlayer.UnitySendMessage. Each public static method maps one event to a fixed Unity method
 * name and a single string payload: an empty string, "true"/"false" or "1"/"0", a decimal number,
 * passed-through text, or JSON built with org.json. Most methods replace null or short input with
 * "", "{}" or "[]" before sending, and the ad callbacks share one JSON builder, toAdJsonString.
 * The only state is the constant target name. Two interstitial callbacks also report to MeltenoSta
 * before messaging Unity.
 */
package com.fenrezo;

import com.lanvavo.diguogameshow.MeltenoSta;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知 Unity
 */
public class UnityMessenger {

    /**
     * Name of the Unity GameObject that receives every message below. UnitySendMessage looks the
     * object up by this name, so the object in the Unity scene must be named the same.
     */
    public static final String messenger = "UnityMessenger";

    public static void onAppQuit() {
        // The event carries no data, so the payload is an empty string.
        UnityPlayer.UnitySendMessage(messenger, "onAppQuit", "");
    }

    public static void onEcpmLaunched() {
        UnityPlayer.UnitySendMessage(messenger, "onEcpmLaunched", "");
    }

    public static void onQueryNotificatonSetting(boolean enabled) {
        // Unity receives the boolean as the literal text "true" or "false". The method name string
        // must match the Unity-side handler exactly, spelling included.
        UnityPlayer.UnitySendMessage(messenger, "onQueryNotificatonSetting", enabled ? "true" : "false");
    }

    /**
     * Builds the payload for ad callbacks. When token and platform are both null or empty, it
     * returns "{}" with no keys. Otherwise both keys are always present, with null turned into "".
     * For example, token null and platform "x" gives {"token":"","platform":"x"}.
     */
    private static String toAdJsonString(String token, String platform) {
        if ((token == null || token.isEmpty()) && (platform == null || platform.isEmpty())) {
            return "{}";
        }
        JSONObject adObj = new JSONObject();
        try {
            adObj.put("token", token == null ? "" : token);
            adObj.put("platform", platform == null ? "" : platform);
        } catch (JSONException e) {
            // If a put fails, only the stack trace is printed, and the object as filled so far is
            // still serialized and returned.
            e.printStackTrace();
        }
        return adObj.toString();
    }

    public static void onBannerLoaded(final String token, final String platform) {
        // Every load, show, click and dismiss ad callback from here to onRewardedVideoClicked
        // sends the same two-field JSON from toAdJsonString. Only the Unity method name differs.
        UnityPlayer.UnitySendMessage(messenger, "onBannerLoaded", toAdJsonString(token, platform));
    }

    public static void onBbannerLoaded(final String token, final String platform) {
        UnityPlayer.UnitySendMessage(messenger, "onBbannerLoaded", toAdJsonString(token, platform));
    }

    public static void onNativeAdLoaded(final String token, final String platform) {
        UnityPlayer.UnitySendMessage(messenger, "onNativeAdLoaded", toAdJsonString(token, platform));
    }

    public static void onInterstitialLoaded(final String token, final String platform) {
        UnityPlayer.UnitySendMessage(messenger, "onInterstitialLoaded", toAdJsonString(token, platform));
    }

    public static void onRewardedVideoLoaded(final String token, final String platform) {
        UnityPlayer.UnitySendMessage(messenger, "onRewardedVideoLoaded", toAdJsonString(token, platform));
    }

    public static void onSplashAdDidLoad(final String token, final String platform) {
        UnityPlayer.UnitySendMessage(messenger, "onSplashAdDidLoad", toAdJsonString(token, platform));
    }

    public static void onBannerShown(String token, String platform) {
        UnityPlayer.UnitySendMessage(messenger, "onBannerShown", toAdJsonString(token, platform));
    }

    public static void onBannerClicked(String token, String platform) {
        UnityPlayer.UnitySendMessage(messenger, "onBannerClicked", toAdJsonString(token, platform));
    }

    public static void onBbannerShown(String token, String platform) {
        UnityPlayer.UnitySendMessage(messenger, "onBbannerShown", toAdJsonString(token, platform));
    }

    public static void onBbannerClicked(String token, String platform) {
        UnityPlayer.UnitySendMessage(messenger, "onBbannerClicked", toAdJsonString(token, platform));
    }

    public static void onNativeAdShown(String token, String platform) {
        UnityPlayer.UnitySendMessage(messenger, "onNativeAdShown", toAdJsonString(token, platform));
    }

    public static void onNativeAdClicked(String token, String platform) {
        UnityPlayer.UnitySendMessage(messenger, "onNativeAdClicked", toAdJsonString(token, platform));
    }

    public static void onInterstitialShown(String token, String platform) {
        UnityPlayer.UnitySendMessage(messenger, "onInterstitialShown", toAdJsonString(token, platform));
    }

    public static void onInterstitialClicked(String token, String platform) {
        UnityPlayer.UnitySendMessage(messenger, "onInterstitialClicked", toAdJsonString(token, platform));
    }

    public static void onInterstitialDismissed(String token, String platform) {
        UnityPlayer.UnitySendMessage(messenger, "onInterstitialDismissed", toAdJsonString(token, platform));
    }

    public static void onSplashAdDidShown(final String token, final String platform) {
        UnityPlayer.UnitySendMessage(messenger, "onSplashAdDidShown", toAdJsonString(token, platform));
    }

    public static void onSplashAdDidClicked(final String token, final String platform) {
        UnityPlayer.UnitySendMessage(messenger, "onSplashAdDidClicked", toAdJsonString(token, platform));
    }

    public static void onSplashAdDidDismissed(final String token, final String platform) {
        UnityPlayer.UnitySendMessage(messenger, "onSplashAdDidDismissed", toAdJsonString(token, platform));
    }

    public static void onRewardedVideoShown(String token, String platform) {
        UnityPlayer.UnitySendMessage(messenger, "onRewardedVideoShown", toAdJsonString(token, platform));
    }

    public static void onRewardedVideoCompleted(String token, String platform) {
        UnityPlayer.UnitySendMessage(messenger, "onRewardedVideoCompleted", toAdJsonString(token, platform));
    }

    public static void onRewardedVideoDismissed(String token, String platform) {
        UnityPlayer.UnitySendMessage(messenger, "onRewardedVideoDismissed", toAdJsonString(token, platform));
    }

    public static void onRewardedVideoClicked(String token, String platform) {
        UnityPlayer.UnitySendMessage(messenger, "onRewardedVideoClicked", toAdJsonString(token, platform));
    }

    public static void videoDismiss(final int result) {
        // The result is sent as a decimal string, for example 1 becomes "1". Unity must parse it
        // back to a number.
        UnityPlayer.UnitySendMessage(messenger, "videoDismiss", Integer.toString(result));
    }

    public static void onNativeXDismissed(String token) {
        // Null becomes an empty string; the token is sent as plain text, not wrapped in JSON.
        UnityPlayer.UnitySendMessage(messenger, "onNativeXDismissed", token == null ? "" : token);
    }

    public static void tapjoyContentIsReady() {
        UnityPlayer.UnitySendMessage(messenger, "tapjoyContentIsReady", "");
    }

    public static void addTapjoyCurrency(final int amount) {
        // The amount goes out as decimal text, for example 25 becomes "25".
        UnityPlayer.UnitySendMessage(messenger, "addTapjoyCurrency", Integer.toString(amount));
    }

    // Facebook
    public static void onFBLogin(final String token) {
        // A non-null token is sent unchanged. Null becomes "{}", an empty JSON object, rather than
        // an empty string.
        if (token != null) {
            UnityPlayer.UnitySendMessage(messenger, "onFBLogin", token);
        } else {
            UnityPlayer.UnitySendMessage(messenger, "onFBLogin", "{}");
        }
    }

    /**
     * The result always carries the request path. The "result" key is added only when there is no
     * error and the object is non-null, so a failed request and an empty response look the same to
     * Unity, and the error details are not forwarded.
     */
    public static void onFBGraphRequest(String path, JSONObject object, FacebookRequestError error) {
        JSONObject result = new JSONObject();
        try {
            result.put("path", path);
            if (error == null && object != null) {
                // The response is embedded as a nested JSON object, not as an escaped string.
                result.put("result", object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage(messenger, "onFBGraphRequest", result.toString());
    }

    public static void onFBFetchFriends(JSONArray array, FacebookRequestError error) {
        // An error and a null array both become "[]", so Unity cannot tell a failed fetch from an
        // empty friend list. The Unity method here is "onFBFriends", not the Java method name.
        if (error != null || array == null) {
            UnityPlayer.UnitySendMessage(messenger, "onFBFriends", "[]");
        } else {
            UnityPlayer.UnitySendMessage(messenger, "onFBFriends", array.toString());
        }
    }

    public static void onFBGameRequest(JSONObject object, FacebookException error) {
        // Failures are sent as {"err": ...}. With no exception but a null object, the text is
        // "Cancel": error null and object null gives {"err":"Cancel"}.
        if (error != null || object == null) {
            String err = error != null ? error.toString() : "Cancel";
            JSONObject obj = new JSONObject();
            try {
                obj.put("err", err);
                UnityPlayer.UnitySendMessage(messenger, "onFBGameRequest", obj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                // The hand-written fallback keeps Unity receiving a message with an "err" key even
                // if building the JSON fails.
                UnityPlayer.UnitySendMessage(messenger, "onFBGameRequest", "{\"err\":null}");
            }
        } else {
            UnityPlayer.UnitySendMessage(messenger, "onFBGameRequest", object.toString());
        }
    }

    public static void onFBShare(JSONObject object, FacebookException error) {
        // Uses the same success and failure payload shapes as onFBGameRequest.
        if (error != null || object == null) {
            String err = error != null ? error.toString() : "Cancel";
            JSONObject obj = new JSONObject();
            try {
                obj.put("err", err);
                UnityPlayer.UnitySendMessage(messenger, "onFBShare", obj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                UnityPlayer.UnitySendMessage(messenger, "onFBShare", "{\"err\":null}");
            }
        } else {
            UnityPlayer.UnitySendMessage(messenger, "onFBShare", object.toString());
        }
    }

    public static void onFBPromotion(final String code) {
        // The Unity method is "onFBPromotionCode", which differs from this Java method's name.
        UnityPlayer.UnitySendMessage(messenger, "onFBPromotionCode", code == null ? "" : code);
    }

    public static void onUnityShareResult(boolean complete) {
        UnityPlayer.UnitySendMessage(messenger, "onUnityShareResult", complete ? "true" : "false");
    }

    public static void onIabSetupFinished(boolean success) {
        UnityPlayer.UnitySendMessage(messenger, "onIabSetupFinished", success ? "true" : "false");
    }

    public static void onProductPurchaseSucceeded(final String info) {
        // A null success payload becomes "{}", while the failure and validation methods below turn
        // null into "". These Unity method names also drop the "on" prefix the Java methods use.
        UnityPlayer.UnitySendMessage(messenger, "productPurchaseSucceeded", info == null ? "{}" : info);
    }

    public static void onProductPurchaseFailed(final String info) {
        UnityPlayer.UnitySendMessage(messenger, "productPurchaseFailed", info == null ? "" : info);
    }

    public static void onProductValidateSucceeded(final String items) {
        UnityPlayer.UnitySendMessage(messenger, "productValidateSucceeded", items == null ? "" : items);
    }

    public static void onSubscriptions(JSONArray array) {
        // A null array becomes "[]" so Unity always gets JSON array text.
        UnityPlayer.UnitySendMessage(messenger, "onSubscriptions", array != null ? array.toString() : "[]");
    }

    // Cloud
    public static void onCloudAuth(String data) {
        // Payloads of length 2 or less are replaced by "{}". For example, "[]" has length 2 and is
        // sent as "{}", and "" or null also becomes "{}". Longer text is passed through without
        // being checked.
        if (data != null && data.length() > 2) {
            UnityPlayer.UnitySendMessage(messenger, "onCloudAuth", data);
        } else {
            UnityPlayer.UnitySendMessage(messenger, "onCloudAuth", "{}");
        }
    }

    public static void onCloudPullData(String data) {
        // Applies the same length-greater-than-2 rule as onCloudAuth.
        if (data != null && data.length() > 2) {
            UnityPlayer.UnitySendMessage(messenger, "onCloudPullData", data);
        } else {
            UnityPlayer.UnitySendMessage(messenger, "onCloudPullData", "{}");
        }
    }

    public static void onCloudPushData(String data) {
        // Applies the same length rule; short or null data is sent as "{}".
        if (data != null && data.length() > 2) {
            UnityPlayer.UnitySendMessage(messenger, "onCloudPushData", data);
        } else {
            UnityPlayer.UnitySendMessage(messenger, "onCloudPushData", "{}");
        }
    }

    public static void onCloudPullDeviceData(String data) {
        // Applies the same length rule as the other cloud callbacks.
        if (data != null && data.length() > 2) {
            UnityPlayer.UnitySendMessage(messenger, "onCloudPullDeviceData", data);
        } else {
            UnityPlayer.UnitySendMessage(messenger, "onCloudPullDeviceData", "{}");
        }
    }

    public static void onCloudPushDeviceData(String data) {
        // Applies the same length rule as the other cloud callbacks.
        if (data != null && data.length() > 2) {
            UnityPlayer.UnitySendMessage(messenger, "onCloudPushDeviceData", data);
        } else {
            UnityPlayer.UnitySendMessage(messenger, "onCloudPushDeviceData", "{}");
        }
    }

    public static void onNetworkInfo(String data) {
        // Network info uses the cloud callbacks' length rule, so "[]" and shorter input arrive as
        // "{}".
        if (data != null && data.length() > 2) {
            UnityPlayer.UnitySendMessage(messenger, "onNetworkInfo", data);
        } else {
            UnityPlayer.UnitySendMessage(messenger, "onNetworkInfo", "{}");
        }
    }

    // Firebase
    public static void onFirebaseShortUrl(String url) {
        // Null becomes "" so Unity always receives a string.
        UnityPlayer.UnitySendMessage(messenger, "onFirebaseShortUrl", url == null ? "" : url);
    }

    public static void onFirebaseDynamicLink(final long matchType, String url) {
        JSONObject obj = new JSONObject();
        try {
            // matchType is written as a JSON number, for example 2 gives
            // {"matchType":2,"url":...}.
            obj.put("matchType", matchType);
            obj.put("url", url);
            UnityPlayer.UnitySendMessage(messenger, "onFirebaseDynamicLink", obj.toString());
        } catch (JSONException e) {
            // If building the JSON throws, Unity still gets a message, but as "{}" with neither
            // key.
            UnityPlayer.UnitySendMessage(messenger, "onFirebaseDynamicLink", "{}");
        }
    }

    public static void startInterstitialDidClose() {
        // Unlike the other interstitial close callback, this one sends no data.
        UnityPlayer.UnitySendMessage(messenger, "startInterstitialDidClose", "");
    }

    public static void startInterstitialDidShow(String data) {
        // Only payloads longer than 2 characters are reported to MeltenoSta. Unity gets the message
        // either way, with "" when data is null.
        if (data != null && data.length() > 2) {
            MeltenoSta.onAdShow(data);
        }
        UnityPlayer.UnitySendMessage(messenger, "startInterstitialDidShow", data == null ? "" : data);
    }

    public static void startInterstitialDidClick(String data) {
        // Same rule as the show event: the MeltenoSta click report is gated on length, and the Unity
        // message is sent regardless.
        if (data != null && data.length() > 2) {
            MeltenoSta.onAdClick(data);
        }
        UnityPlayer.UnitySendMessage(messenger, "startInterstitialDidClick", data == null ? "" : data);
    }

    public static void interstitialDidShow(String data) {
        // Unlike startInterstitialDidShow, this only forwards to Unity and makes no MeltenoSta
        // call, whatever the data length.
        UnityPlayer.UnitySendMessage(messenger, "interstitialDidShow", data == null ? "" : data);
    }

    public static void interstitialDidClick(String data) {
        UnityPlayer.UnitySendMessage(messenger, "interstitialDidClick", data == null ? "" : data);
    }

    public static void interstitialDidClose(String data) {
        // Null becomes "", as in the other interstitial callbacks.
        UnityPlayer.UnitySendMessage(messenger, "interstitialDidClose", data == null ? "" : data);
    }

    public static void stickeeDidShow(String packetId) {
        // The packet id is sent as plain text, with null as "".
        UnityPlayer.UnitySendMessage(messenger, "stickeeDidShow", packetId == null ? "" : packetId);
    }

    public static void stickeeDidClick(String packetId) {
        UnityPlayer.UnitySendMessage(messenger, "stickeeDidClick", packetId == null ? "" : packetId);
    }

    public static void moreDidShow(String packetId) {
        // Null becomes "" so Unity always receives a string.
        UnityPlayer.UnitySendMessage(messenger, "moreDidShow", packetId == null ? "" : packetId);
    }

    public static void moreDidClick(String packetId) {
        UnityPlayer.UnitySendMessage(messenger, "moreDidClick", packetId == null ? "" : packetId);
    }

    public static void moreDidRefresh(long size, long caches) {
        // Both counts are JSON numbers, for example size 3 and caches 2 give
        // {"size":3,"caches":2}. On a JSONException, "{}" is sent instead.
        JSONObject obj = new JSONObject();
        try {
            obj.put("size", size);
            obj.put("caches", caches);
            UnityPlayer.UnitySendMessage(messenger, "moreDidRefresh", obj.toString());
        } catch (JSONException e) {
            UnityPlayer.UnitySendMessage(messenger, "moreDidRefresh", "{}");
        }
    }

    public static void onRequestPermissionsResult(final String result) {
        // The result text is passed through as is, with null as "".
        UnityPlayer.UnitySendMessage(messenger, "onRequestPermissionsResult", result == null ? "" : result);
    }

    public static void onConsentDismissWithResult(boolean result) {
        // This boolean is sent as "1" or "0", unlike the other boolean callbacks, which send
        // "true" or "false".
        UnityPlayer.UnitySendMessage(messenger, "onConsentDismissWithResult", result ? "1" : "0");
    }

    public static void onDataDidChange(final String data) {
        // Data is forwarded exactly as given, with no substitution for null or empty input, unlike
        // the other callbacks.
        UnityPlayer.UnitySendMessage(messenger, "onDataDidChange", data);
    }
}
