package com.ixnotia.admediation.common;

import android.net.NetworkInfo;

/**
 * Called on the main thread from the connectivity receiver.
 */
public interface DGAdNetworkListener {
    /**
     * info is the active network after the change, or null when there is none.
     */
    void onNetworkStatusDidChange(NetworkInfo info);
}
