package com.ixnotia.admediation.natives;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.nativead.NativeAdView;

/**
 * Renders a Google native ad into the view binder's layout. The layout sits inside the SDK's
 * NativeAdView, which counts the impression and the click on the call to action.
 */
public class GooglePlayServicesAdRenderer implements DGAdNativeAdRenderer<GooglePlayServicesNative.GooglePlayServicesNativeAd> {
    @NonNull
    private final DGAdViewBinder mViewBinder;

    public GooglePlayServicesAdRenderer(@NonNull DGAdViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }

    @Override
    public boolean supports(@NonNull DGAdBaseNativeAd nativeAd) {
        // renderAdView casts to NativeAdView, so it must only get a view made by createAdView.
        return nativeAd instanceof GooglePlayServicesNative.GooglePlayServicesNativeAd;
    }

    @NonNull
    @Override
    public View createAdView(@NonNull Context context, @Nullable ViewGroup parent) {
        NativeAdView adView = new NativeAdView(context);
        adView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Attached to adView, so the binder's views are found from the NativeAdView that
        // renderAdView receives.
        LayoutInflater.from(context).inflate(mViewBinder.layoutId, adView, true);
        return adView;
    }

    /**
     * Fills the title, text, call to action and the icon cached before the ad was reported, then
     * hands the ad to its NativeAdView.
     */
    @Override
    public void renderAdView(@NonNull View view, @NonNull GooglePlayServicesNative.GooglePlayServicesNativeAd nativeAd) {
        setText(view.findViewById(mViewBinder.titleId), nativeAd.getTitle());
        setText(view.findViewById(mViewBinder.textId), nativeAd.getText());
        View callToAction = view.findViewById(mViewBinder.callToActionId);
        setText(callToAction, nativeAd.getCallToAction());
        View icon = view.findViewById(mViewBinder.iconImageId);
        if (icon instanceof ImageView) {
            ((ImageView) icon).setImageBitmap(DGAdNativeImageHelper.getCachedImage(nativeAd.getIconImageUrl()));
        }
        NativeAdView adView = (NativeAdView) view;
        // The call to action is registered only when the binder's layout has that view.
        if (callToAction != null) {
            adView.setCallToActionView(callToAction);
        }
        // The ad is handed over after its views are set.
        adView.setNativeAd(nativeAd.getNativeAd());
    }

    @Override
    public void setBackgroundColor(@NonNull View view, int color) {
        view.setBackgroundColor(color);
    }

    private static void setText(View view, String text) {
        // A missing id (null view) or a view that is not a TextView is skipped.
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }
}
