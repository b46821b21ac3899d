package com.ixnotia.admediation;

/**
 * The argument is the NativeAd whose close button was tapped.
 */
public interface DGAdNativeHelperListener {
    /**
     * The close button of a native ad was tapped.
     */
    void onCloseNative(DGAdNativeHelper.NativeAd nativeAd);
}
