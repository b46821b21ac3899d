/*
 * Base class for a native ad adapter: loadNativeAd receives a non-null context, listener and
 * extras map, and the subclass answers through the listener with either a DGAdNativeAd or a
 * DGAdErrorCode. sdkPlacementId reads from the same kind of extras map.
 */
package com.ixnotia.admediation.event;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ixnotia.admediation.natives.DGAdNativeAd;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

public abstract class DGAdNativeCustomEvent {

    private DGAdNativeCustomEventListener mAdListener = null;

    public DGAdNativeCustomEventListener getAdListener() {
        return mAdListener;
    }

    public void setAdListener(DGAdNativeCustomEventListener listener) {
        mAdListener = listener;
    }

    /**
     * Native ads never report expiry unless a subclass overrides this.
     */
    public boolean isExpired() {
        return false;
    }

    abstract public void loadNativeAd(@NonNull Context context, @NonNull DGAdNativeCustomEventListener listener,
                                      @NonNull Map<String, Object> localExtras);
    public abstract void onInvalidate();
    public abstract String sdkPlacementId(Map<String, Object> localExtras);

    public interface DGAdNativeCustomEventListener {
        void onNativeAdLoaded(DGAdNativeAd nativeAd);
        void onNativeAdFailed(DGAdErrorCode errorCode);
    }
}
