package com.lanvavo.diguogameshow;

/**
 * Cloud save: holds the listener that hears about cloud sign-in, pull and push.
 */
public class MeltenoCloud {
    private static MeltenoCloudListener sListener;

    /**
     * Replaces any earlier listener; null clears it.
     */
    public static void setListener(MeltenoCloudListener listener) {
        sListener = listener;
    }
}
