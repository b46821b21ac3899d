package com.dralerix.melteno.template;

/**
 * Told whether a share through the OS chooser went through.
 */
public interface UnityShareCallback {
    void onUnityShareResult(boolean success);
}
