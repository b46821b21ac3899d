package com.dralerix.melteno.template;

import com.ixnotia.admediation.DGAdNativeHelperListener;
import com.lanvavo.diguogameshow.FGNativeHelperListener;

/**
 * Told when a network or house native ad is closed, and when the exit dialog closes
 * (cancel == true: the player stays).
 */
public interface NativeHelperListener extends DGAdNativeHelperListener, FGNativeHelperListener {
    /**
     * cancel == false means the player confirmed leaving.
     */
    void onCloseExit(boolean cancel);
}
