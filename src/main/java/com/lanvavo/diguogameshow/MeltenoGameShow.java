package com.lanvavo.diguogameshow;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixnotia.admediation.DGAdJson;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The house ads: a catalogue of one interstitial, one banner and one native item, bundled as
 * gameshow/catalogue.json and replaced by the online copy, a DGAdJson document (kept in a file and
 * read again on later starts), once there is one. Items show once their images are cached; the
 * delegate hears each display, click, close and hide.
 */
public class MeltenoGameShow {
    private static final String TAG = "MeltenoGameShow";
    private static final String DEF_CATALOGUE = "gameshow/catalogue.json";// default catalogue from assets
    private static final String PRE_CATALOGUE = "gameshow_catalogue.json";// cached online catalogue
    private static final String PRE_INTERSTITIAL_ENABLE = "gameshow_interstitial_enable";
    private static final String URL_CATALOGUE = "https://config.example/gameshow/%s/catalogue.json";// the online catalogue url

    private static String sUrl = null;
    private static MeltenoGameShowDelegate sDelegate = null;
    /**
     * Insertion order keeps the query string stable, so unchanged pending values rebuild the same
     * URL and reuse the document.
     */
    private static final Map<String, String> sPending = new LinkedHashMap<>();

    private static FGAppItem sInterstitialItem = null;
    private static FGAppBannerItem sBannerItem = null;
    private static FGAppNativeItem sNativeItem = null;
    private static String sBannerPlacement = "";

    private static DGAdJson sCatalogue = null;
    private static String sCatalogueUrl = null;
    /**
     * Compared by identity in refresh; null also lets refresh fall back to the bundled catalogue.
     */
    private static JSONObject sCatalogueJson = null;// the catalogue the items were read from
    private static boolean sPaused = false;
    /**
     * Stays set, so every later catalogue caches its interstitial too.
     */
    private static boolean sCacheInterstitial = false;

    /**
     * Built lazily from the package name; setURL replaces it.
     */
    private static String getURL() {
        if (sUrl == null) {
            // Needs FGHelper.getContext() to be set by the first call.
            sUrl = String.format(URL_CATALOGUE, FGHelper.getContext().getPackageName());
        }
        return sUrl;
    }

    /**
     * Null or empty values are ignored.
     */
    public static void setURL(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        sUrl = url;
    }

    public static MeltenoGameShowDelegate getDelegate() {
        return sDelegate;
    }

    public static void setDelegate(MeltenoGameShowDelegate delegate) {
        sDelegate = delegate;
    }

    public static Activity getMainActivity() {
        return FGHelper.getActivity();
    }

    /**
     * Reads the kept online catalogue, else the bundled one, caches the banner and native images,
     * and asks the server for the online catalogue.
     */
    public static void start() {
        // Clearing both makes loadOnline build a new document and refresh read the items again,
        // even with an unchanged URL.
        sCatalogue = null;
        sCatalogueJson = null;
        // Must come before refresh, which does nothing while sCatalogue is null.
        loadOnline();
        refresh();
    }

    public static void cacheAppConfig() {
        AppConfig.load();
    }

    /**
     * Caches the interstitial's image, now and for every later catalogue.
     */
    public static void cacheInterstitial() {
        sCacheInterstitial = true;
        // Only a still empty item goes to the image cache; hasInterstitial refuses it until it is
        // not empty.
        if (sInterstitialItem != null && sInterstitialItem.isEmpty()) {
            FGHelper.cacheImage(sInterstitialItem, "interstitial");
        }
    }

    /**
     * A value the catalogue server gets with the next request (for example the push token).
     */
    public static void pending(String key, String value) {
        // Reaches the server only on the next loadOnline, from start or a resume after a pause; an
        // existing key keeps its place and takes the new value.
        sPending.put(key, value);
    }

    public static void onPause() {
        sPaused = true;
    }

    /**
     * Back in the game: asks again for an online catalogue that has not answered yet.
     */
    public static void onResume() {
        // A resume without an earlier pause asks for nothing.
        if (sPaused && sCatalogue != null && sCatalogue.isDirty()) {
            loadOnline();
        }
        sPaused = false;
    }

    /**
     * Asks for the online catalogue, again with the same document unless the pending values changed.
     */
    private static void loadOnline() {
        Uri.Builder url = Uri.parse(getURL()).buildUpon();
        for (Map.Entry<String, String> entry : sPending.entrySet()) {
            url.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        // The whole URL is compared: adding token=abc gives ...catalogue.json?token=abc and a new
        // document, while an equal URL asks again with the old one.
        if (sCatalogue == null || !url.toString().equals(sCatalogueUrl)) {
            sCatalogueUrl = url.toString();
            sCatalogue = new DGAdJson(FGHelper.getContext(), sCatalogueUrl, PRE_CATALOGUE);
        }
        sCatalogue.async();
    }

    /**
     * Reads the items again once the online catalogue has come; the bundled one until then.
     */
    private static void refresh() {
        if (sCatalogue == null) {
            return;
        }
        JSONObject json = sCatalogue.getJsonObject();
        // The bundled catalogue is read only while nothing has been read yet; after that a null
        // online answer keeps the current items.
        if (json == null && sCatalogueJson == null) {
            json = FGHelper.readJsonAsset(DEF_CATALOGUE);
        }
        // Identity, not content: the same object returned again neither rereads the items nor
        // recaches the images.
        if (json != null && json != sCatalogueJson) {
            sCatalogueJson = json;
            setCatalogue(json);
        }
    }

    private static void setCatalogue(JSONObject json) {
        // All three items are replaced from the same catalogue; a missing section reaches fromJson
        // as null.
        sInterstitialItem = FGAppItem.fromJson(json.optJSONObject("interstitial"));
        sBannerItem = FGAppBannerItem.fromJson(json.optJSONObject("banner"));
        sNativeItem = FGAppNativeItem.fromJson(json.optJSONObject("native"));
        if (sBannerItem != null) {
            FGHelper.cacheImage(sBannerItem, "banner");
        }
        if (sNativeItem != null) {
            FGHelper.cacheImage(sNativeItem, "native");
        }
        if (sCacheInterstitial) {
            // Applies an earlier cacheInterstitial request to the new item.
            cacheInterstitial();
        }
    }

    //
    // Interstitial
    //

    static FGAppItem getInterstitialItem() {
        return sInterstitialItem;
    }

    /**
     * Off for good once the player ticks "don't show again" (or the game turns it off).
     */
    public static void setInterstitialEnable(boolean enable) {
        // Kept across starts; hasInterstitial treats a value that was never set as enabled.
        FGHelper.getSharedPreferences().edit().putBoolean(PRE_INTERSTITIAL_ENABLE, enable).apply();
    }

    public static boolean isInterstitialCheckEnable() {
        return AppConfig.isInterstitialCheckEnable();
    }

    public static boolean hasInterstitial() {
        // Called on every query, so an online catalogue that arrived since then is picked up
        // without a callback.
        refresh();
        return FGHelper.getSharedPreferences().getBoolean(PRE_INTERSTITIAL_ENABLE, true)
                && sInterstitialItem != null && !sInterstitialItem.isEmpty();
    }

    /**
     * Opens FGInterstitialActivity over the game when an interstitial is cached and the delegate
     * agrees.
     */
    public static boolean showInterstitial(String placement) {
        // With no delegate the interstitial is allowed.
        if (!hasInterstitial() || (sDelegate != null && !sDelegate.shouldDisplayInterstitial())) {
            return false;
        }
        Activity activity = getMainActivity();
        Context context = activity != null ? activity : FGHelper.getContext();
        Intent intent = new Intent(context, FGInterstitialActivity.class);
        intent.putExtra(FGInterstitialActivity.EXTRA_PLACEMENT, placement);
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
        // an activity.
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // True only means the activity was started; it may still find no item, finish and report
        // close.
        return true;
    }

    /**
     * One listener per interstitial; placement is null when the intent has no extra.
     */
    static FGScreenShowerBaseView.CallbackListener newInterstitialListener(final String placement, final FGAppItem item) {
        return new FGScreenShowerBaseView.CallbackListener() {
            private boolean mClosed = false;

            @Override
            public void onDisplay() {
                if (sDelegate != null) {
                    sDelegate.didDisplayInterstitial(placement, item);
                }
            }

            @Override
            public void onClick() {
                // The store opens before the delegate hears the click.
                openStore(item);
                if (sDelegate != null) {
                    sDelegate.didClickInterstitial(placement, item);
                }
            }

            @Override
            public void onClose() {
                // Close can come from the view and again from FGInterstitialActivity.onDestroy;
                // only the first one is reported.
                if (mClosed) {
                    return;
                }
                mClosed = true;
                if (sDelegate != null) {
                    sDelegate.didCloseInterstitial();
                }
            }
        };
    }

    //
    // Banner
    //

    static boolean hasBanner() {
        refresh();
        return sBannerItem != null && !sBannerItem.isEmpty();
    }

    /**
     * Shows the banner item in the shared FGBannerView, added to parent.
     */
    public static boolean showBanner(RelativeLayout parent, String placement) {
        if (!hasBanner()) {
            return false;
        }
        FGBannerView view = FGBannerView.getInstance(getMainActivity());
        // One banner view is shared, and it must leave its old parent first, since adding a view
        // that already has a parent throws.
        if (view.getParent() != parent) {
            FGHelper.removeView(view);
            parent.addView(view);
        }
        view.setItem(sBannerItem);
        view.setVisibility(View.VISIBLE);
        // Kept for the hide and click reports; "" before the first banner.
        sBannerPlacement = placement;
        if (sDelegate != null) {
            sDelegate.didDisplayBanner(placement, sBannerItem);
        }
        return true;
    }

    public static void hideBanner() {
        // INVISIBLE keeps the view and its space in the parent; showBanner makes it visible again.
        FGBannerView.getInstance(getMainActivity()).setVisibility(View.INVISIBLE);
        if (sDelegate != null) {
            sDelegate.didHideBanner(sBannerPlacement);
        }
    }

    public static void setBannerIsClicked() {
        // This is the item last put in the view, which can differ from sBannerItem once a newer
        // catalogue arrives.
        FGAppBannerItem item = FGBannerView.getInstance(getMainActivity()).getItem();
        if (item == null) {
            return;
        }
        openStore(item);
        if (sDelegate != null) {
            sDelegate.didClickBanner(sBannerPlacement, item);
        }
    }

    //
    // Native
    //

    static FGAppNativeItem getNativeItem() {
        return sNativeItem;
    }

    public static boolean hasNative() {
        refresh();
        return sNativeItem != null && !sNativeItem.isEmpty();
    }

    public static void setNativeIsPresented(String tag, String appPackage, String storeURL, String token) {
        Log.d(TAG, "native " + tag + " presented in " + token);
        if (sDelegate != null) {
            // The delegate gets the token in the placement argument.
            sDelegate.didDisplayNative(token);
        }
    }

    public static void setNativeIsClicked(String tag, String appPackage, String storeURL, String token) {
        Log.d(TAG, "native " + tag + " clicked in " + token);
        // A throwaway item, made only so openStore can build the store link.
        FGAppItem target = new FGAppItem();
        target.appPackage = appPackage;
        target.storeURL = storeURL;
        openStore(target);
        if (sDelegate != null) {
            sDelegate.didClickNative(token);
        }
    }

    private static void openStore(FGAppItem item) {
        // Nothing opens for a null or invalid item, yet callers still report the click.
        if (item == null || !item.isValid()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getStoreLink()));
        // Needed because the context here need not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            FGHelper.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no store for " + item.getStoreLink());
        }
    }
}
