/*
 * Callbacks for cloud sign-in, pull, push, device data and network info, each with a message;
 * MeltenoCloud.setListener stores one.
 */
package com.lanvavo.diguogameshow;

public interface MeltenoCloudListener {
    void onCloudAuth(String message);

    void onCloudPullData(String message);

    void onCloudPushData(String message);

    void onCloudPullDeviceData(String message);

    void onCloudPushDeviceData(String message);

    void onNetworkInfo(String message);
}
