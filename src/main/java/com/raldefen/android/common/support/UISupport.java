package com.raldefen.android.common.support;

import android.view.View;

/**
 * Keeps the game's main view and puts it into immersive full-screen mode.
 */
public class UISupport {
    /**
     * Created lazily under the class lock, so the process keeps one instance holding the view.
     */
    private static UISupport sInstance;
    private View mMainView;

    public static synchronized UISupport getInstance() {
        if (sInstance == null) {
            sInstance = new UISupport();
        }
        return sInstance;
    }

    public void setMainView(View view) {
        mMainView = view;
    }

    /**
     * Hides the status and navigation bars; a swipe shows them for a moment and they hide again.
     */
    public void hideSystemUI() {
        // Does nothing until setMainView has been called.
        if (mMainView == null) {
            return;
        }
        // The LAYOUT flags keep the content laid out at full size, so it does not jump when the
        // bars come back.
        mMainView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
