/*
 * Adapts Google Mobile Ads native ads to the mediation layer's custom-event contract. loadNativeAd
 * checks the context and the unit-id extra, replaces any earlier ad holder, registers a default
 * renderer the first time through, and then has the inner holder build an AdLoader. The holder
 * rejects SDK ads that lack a call-to-action, pre-caches the icon image if there is one, copies
 * text assets into its fields and passes a DGAdNativeAd wrapper to the listener. Clicks and
 * impressions go to the base class, and once clear or destroy nulls the listener, later SDK
 * callbacks are dropped.
 */
package com.ixnotia.admediation.natives;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.ixnotia.admediation.Supports;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdNativeCustomEvent;
import com.ixnotia.admediation.supports.R;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GooglePlayServicesNative extends DGAdNativeCustomEvent {
    /**
     * The single holder owned by this event, replaced on each load and released in onInvalidate.
     */
    private GooglePlayServicesNativeAd mNativeAd;
    /**
     * Static, so every instance shares it: after the first load in the process, no later load
     * checks or registers a renderer.
     */
    private static Boolean sIsRendererRegistered = false;
    public static final String UNIT_ID_KEY = "platform_id";
    /**
     * Checks only that the key is present, so a null or non-String value passes here.
     */
    private boolean extrasAreValid(Map<String, Object> extras) {
        return extras.containsKey(UNIT_ID_KEY);
    }
    /**
     * Set only after a load passes validation, and then takes precedence over the server extras.
     */
    private String mUnitId = null;
    @Override
    public String sdkPlacementId(Map<String, Object> serverExtras) {
        // A null or empty cached id falls through; for example, after loading with "abc", this
        // returns "abc" whatever serverExtras holds.
        if(mUnitId != null && !mUnitId.isEmpty()) {
            return mUnitId;
        }
        // Returns null when the key is missing; the cast assumes a String value.
        return serverExtras.containsKey(UNIT_ID_KEY) ? (String) serverExtras.get(UNIT_ID_KEY) : null;
    }
    @Override
    public void loadNativeAd(@NonNull final Context context,
                             @NonNull final DGAdNativeCustomEventListener customEventNativeListener,
                             @NonNull final Map<String, Object> localExtras) {

        // The listener is stored before validation so that the failure report below can reach it
        // through getAdListener.
        setAdListener(customEventNativeListener);
        if (context == null || !extrasAreValid(localExtras)) {
            if (context == null)
                DGAdLog.e("GooglePlayServicesNative context is null!");
            if (!extrasAreValid(localExtras))
                DGAdLog.e("GooglePlayServicesNative extras invalid:%s", localExtras.toString());
            // Both problems are logged separately, but only one failure is reported.
            getAdListener().onNativeAdFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        mUnitId = (String) localExtras.get(UNIT_ID_KEY);
        Supports.checkGooglePlayInit(context);
        // Destroying the old holder nulls its listener, so a request still in flight for it cannot
        // report into this event.
        if (mNativeAd != null) {
            mNativeAd.destroy();
        }
        // The new holder keeps its own reference to the listener, and all of its results go there
        // directly.
        mNativeAd = new GooglePlayServicesNativeAd(customEventNativeListener);

        // The flag is set before the lookup, so if the registry already holds a renderer for this
        // ad, none is added and the check never runs again.
        if (!sIsRendererRegistered) {
            sIsRendererRegistered = true;
            final DGAdNativeAdRenderer adRenderer =
                    DGAdNativeRendererRegistry.getInstance().getRendererForAd(mNativeAd);

            if (adRenderer == null) {
                // The default binder maps the views of the bundled native_ad_layout to title,
                // text, media, icon, call-to-action and privacy icon.
                final GooglePlayServicesAdRenderer googlePlayServicesAdRenderer =
                        new GooglePlayServicesAdRenderer(new DGAdViewBinder.Builder(R.layout.native_ad_layout)
                                .titleId(R.id.native_title)
                                .textId(R.id.native_text)
                                .mediaLayoutId(R.id.native_mediaLayout)
                                .iconImageId(R.id.native_icon_image)
                                .callToActionId(R.id.native_cta)
                                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                                .build());
                DGAdNativeRendererRegistry.getInstance()
                        .registerAdRenderer(googlePlayServicesAdRenderer);
            }
        }
        // Loading is asynchronous, and success or failure arrives later through the listener.
        mNativeAd.loadAd(context, mUnitId, localExtras);
    }
    @Override
    public void onInvalidate() {
        // Detaching first means a callback racing with invalidation finds no listener.
        setAdListener(null);
        if (mNativeAd != null) {
            // clear never reads its view argument, so null is passed; it cancels any unconfirmed
            // click before the SDK ad is destroyed.
            mNativeAd.clear(null);
            mNativeAd.destroy();
            mNativeAd = null;
        }
    }

    /**
     * Holds the SDK ad and the text and image fields copied from it, which the renderer reads
     * through the getters.
     */
    static class GooglePlayServicesNativeAd extends DGAdBaseNativeAd {
        private DGAdNativeCustomEventListener mCustomEventNativeListener;
        /**
         * Assigned only after the SDK ad passes isValidNativeAd, so any non-null value here has a
         * call-to-action.
         */
        private com.google.android.gms.ads.nativead.NativeAd mNativeAd;
        private String mMainImageUrl;
        private String mIconImageUrl;
        private String mCallToAction;
        private String mTitle;
        private String mText;
        /**
         * Never filled from the SDK ad; it changes only through setMediaView.
         */
        private String mMediaView;
        /**
         * Star rating, store and price keep their earlier values when the SDK returns null for
         * them, because prepareNativeAd skips those setters.
         */
        private Double mStarRating;
        private String mStore;
        private String mAdvertiser;
        private String mPrice;
        private boolean mSwapMargins;

        public GooglePlayServicesNativeAd(DGAdNativeCustomEventListener customEventNativeListener) {
            mCustomEventNativeListener = customEventNativeListener;
        }

        public String getMediaView() {
            return mMediaView;
        }

        public void setMediaView(String mediaView) {
            mMediaView = mediaView;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getText() {
            return mText;
        }

        public String getMainImageUrl() {
            return mMainImageUrl;
        }

        public String getIconImageUrl() {
            return mIconImageUrl;
        }

        public String getCallToAction() {
            return mCallToAction;
        }

        public Double getStarRating() {
            return mStarRating;
        }

        public String getAdvertiser() {
            return mAdvertiser;
        }

        public String getStore() {
            return mStore;
        }

        public String getPrice() {
            return mPrice;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public void setText(String text) {
            mText = text;
        }

        public void setMainImageUrl(String mainImageUrl) {
            mMainImageUrl = mainImageUrl;
        }

        public void setIconImageUrl(String iconImageUrl) {
            mIconImageUrl = iconImageUrl;
        }

        public void setCallToAction(String callToAction) {
            mCallToAction = callToAction;
        }

        public void setStarRating(Double starRating) {
            mStarRating = starRating;
        }

        public void setAdvertiser(String advertiser) {
            mAdvertiser = advertiser;
        }

        public void setStore(String store) {
            mStore = store;
        }

        public void setPrice(String price) {
            mPrice = price;
        }

        public boolean shouldSwapMargins() {
            return mSwapMargins;
        }

        public com.google.android.gms.ads.nativead.NativeAd getNativeAd() {
            return mNativeAd;
        }

        /**
         * Only one request is started per call, and results return on the SDK's callbacks.
         */
        public void loadAd(final Context context, String adUnitId, Map<String, Object> localExtras) {
            com.google.android.gms.ads.AdLoader.Builder builder = new com.google.android.gms.ads.AdLoader.Builder(context, adUnitId);

            NativeAdOptions.Builder optionsBuilder = new NativeAdOptions.Builder();
            // Asks for a single image per asset and has the SDK download image assets itself
            // rather than return only their URLs.
            optionsBuilder.setRequestMultipleImages(false);
            optionsBuilder.setReturnUrlsForImageAssets(false);
            NativeAdOptions options = optionsBuilder.build();

            builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                @Override
                public void onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd unifiedNativeAd) {
                    // A null listener means clear or destroy ran while the request was in flight.
                    if(mCustomEventNativeListener == null) {
                        DGAdLog.e("GooglePlayServicesNativeAd onNativeAdLoaded:mCustomEventNativeListener==null!");
                        // Cleared or destroyed while loading: the SDK ad is released, not kept.
                        unifiedNativeAd.destroy();
                        return;
                    }
                    // A missing call-to-action is reported as no fill rather than as a
                    // configuration error.
                    if (!isValidNativeAd(unifiedNativeAd)) {
                        DGAdLog.e(
                                "The Google native unified ad is missing one or more required assets, failing request.");
                        mCustomEventNativeListener.onNativeAdFailed(DGAdErrorCode.NETWORK_NO_FILL);
                        return;
                    }
                    mNativeAd = unifiedNativeAd;
                    // Only the icon is collected for pre-caching; the main image is not fetched
                    // here.
                    final List<String> imageUrls = new ArrayList<>();
                    com.google.android.gms.ads.nativead.NativeAd.Image icon = unifiedNativeAd.getIcon();
                    if (icon != null) {
                        imageUrls.add(icon.getUri().toString());
                    }
                    // With no icon there is nothing to wait for, so the ad is delivered at once;
                    // otherwise delivery waits for the image helper's callback.
                    if (imageUrls.isEmpty()) {
                        prepareNativeAd(unifiedNativeAd);
                        DGAdNativeAd adContent = new DGAdNativeAd(GooglePlayServicesNativeAd.this);
                        mCustomEventNativeListener.onNativeAdLoaded(adContent);
                    } else {
                        preCacheImages(context, imageUrls);
                    }
                }
            }).withAdListener(new AdListener() {
                @Override
                public void onAdClicked() {
                    // Forwarded to the base class so that the wrapper's observers see the click.
                    notifyAdClicked();
                    DGAdLog.d("GooglePlayServicesNative onAdClicked");
                }

                @Override
                public void onAdImpression() {
                    notifyAdImpressed();
                    DGAdLog.d("GooglePlayServicesNative onAdImpression");
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    // After clear or destroy, failures are swallowed.
                    if(mCustomEventNativeListener == null) return;
                    // Translates SDK codes to mediation codes: for example, a no-fill error
                    // becomes NETWORK_NO_FILL, a network error becomes INTERNAL_ERROR, and any
                    // code not listed becomes UNSPECIFIED.
                    switch (loadAdError.getCode()) {
                        case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                            mCustomEventNativeListener.onNativeAdFailed(DGAdErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
                            break;
                        case AdRequest.ERROR_CODE_INVALID_REQUEST:
                            mCustomEventNativeListener.onNativeAdFailed(DGAdErrorCode.NETWORK_INVALID_REQUEST);
                            break;
                        case AdRequest.ERROR_CODE_NETWORK_ERROR:
                            mCustomEventNativeListener.onNativeAdFailed(DGAdErrorCode.INTERNAL_ERROR);
                            break;
                        case AdRequest.ERROR_CODE_NO_FILL:
                            mCustomEventNativeListener.onNativeAdFailed(DGAdErrorCode.NETWORK_NO_FILL);
                            break;
                        default:
                            mCustomEventNativeListener.onNativeAdFailed(DGAdErrorCode.UNSPECIFIED);
                    }

                }
            }).withNativeAdOptions(options).build().loadAd(new AdRequest.Builder().build());
        }

        /**
         * Accepts only an Integer equal to 1, 2 or 3, so 2 gives true while the String "2" or the
         * Integer 4 gives false.
         */
        private boolean isValidOrientationExtra(Object orientationExtra) {
            if (!(orientationExtra instanceof Integer)) {
                return false;
            }
            Integer orientation = (Integer) orientationExtra;
            if (orientation != 1 &&
                    orientation != 2 &&
                    orientation != 3) {
                return false;
            }
            return true;
        }

        /**
         * Accepts only an Integer equal to one of the four NativeAdOptions AdChoices corner
         * constants.
         */
        private boolean isValidAdChoicesPlacementExtra(Object adChoicesPlacementExtra) {
            if (!(adChoicesPlacementExtra instanceof Integer)) {
                return false;
            }
            Integer placement = (Integer) adChoicesPlacementExtra;
            if (placement != NativeAdOptions.ADCHOICES_TOP_LEFT &&
                    placement != NativeAdOptions.ADCHOICES_TOP_RIGHT &&
                    placement != NativeAdOptions.ADCHOICES_BOTTOM_LEFT &&
                    placement != NativeAdOptions.ADCHOICES_BOTTOM_RIGHT) {
                return false;
            }
            return true;
        }

        /**
         * The call-to-action is the only asset required; a headline, body or icon may be missing.
         */
        private boolean isValidNativeAd(com.google.android.gms.ads.nativead.NativeAd nativeAd) {
            if (nativeAd.getCallToAction() == null) {
                return false;
            }
            return true;
        }

        @Override
        public void prepare(@NonNull View view) {

        }

        @Override
        public void clear(@NonNull View view) {
            // Nulling the listener stops any pending image-cache or load callback from delivering;
            // the SDK ad itself is kept until destroy.
            mCustomEventNativeListener = null;
            if (mNativeAd != null) {
                mNativeAd.cancelUnconfirmedClick();
            }
        }

        @Override
        public void destroy() {
            // The field still refers to the destroyed SDK ad afterwards, so onImagesCached could
            // still see a non-null mNativeAd, though the null listener stops it first.
            mCustomEventNativeListener = null;
            if (mNativeAd != null) {
                mNativeAd.destroy();
            }
        }

        /**
         * Delivery happens only from these callbacks, after the helper finishes with the icon URL.
         */
        private void preCacheImages(Context context, List<String> imageUrls) {
            DGAdNativeImageHelper.preCacheImages(context, imageUrls,
                    new DGAdNativeImageHelper.ImageListener() {
                        @Override
                        public void onImagesCached() {
                            // The holder was cleared or destroyed during caching, so the result is
                            // dropped.
                            if(mCustomEventNativeListener == null) {
                                DGAdLog.e("GooglePlayServicesNativeAd onImagesCached:mCustomEventNativeListener==null!");
                                return;
                            }
                            // mNativeAd is set before caching starts, so this is the SDK ad that
                            // was validated in onNativeAdLoaded.
                            if (mNativeAd != null) {
                                prepareNativeAd(mNativeAd);
                                DGAdNativeAd adContent = new DGAdNativeAd(GooglePlayServicesNativeAd.this);
                                mCustomEventNativeListener.onNativeAdLoaded(adContent);
                            }
                        }

                        @Override
                        public void onImagesFailedToCache(DGAdErrorCode errorCode) {
                            // The helper's own error code is passed through without translation.
                            if(mCustomEventNativeListener != null) {
                                mCustomEventNativeListener.onNativeAdFailed(errorCode);
                            }
                        }
                    });
        }

        /**
         * Copies assets from the SDK ad into the holder's fields before the wrapper is built, so
         * the renderer reads plain values.
         */
        private void prepareNativeAd(com.google.android.gms.ads.nativead.NativeAd nativeAd) {
            com.google.android.gms.ads.nativead.NativeAd.Image icon = nativeAd.getIcon();
            // The icon URL is always overwritten, with null when there is no icon, unlike the
            // optional fields below.
            if (icon != null) {
                setIconImageUrl(icon.getUri().toString());
            } else {
                setIconImageUrl(null);
            }

            // Headline and body map to title and text and may be null; the call-to-action has
            // already been checked to be non-null.
            setCallToAction(nativeAd.getCallToAction());
            setTitle(nativeAd.getHeadline());
            setText(nativeAd.getBody());

            if (nativeAd.getStarRating() != null) {
                setStarRating(nativeAd.getStarRating());
            }

            if (nativeAd.getStore() != null) {
                setStore(nativeAd.getStore());
            }

            if (nativeAd.getPrice() != null) {
                setPrice(nativeAd.getPrice());
            }
        }
    }
}
