/*
 * Callback for closing a native house ad, given the ad that closed.
 */
package com.lanvavo.diguogameshow;

public interface FGNativeHelperListener {
    void onCloseNative(FGNativeAd ad);
}
