package com.lanvavo.diguogameshow;

public interface FGOnDeviceIdsRead {
    /**
     * Called on the UI thread; id is null when the device has no advertising id.
     */
    void onGoogleAdIdRead(String id);
}
