/*
 * A static coordinator for a single native ad. It holds the RelativeLayout ads attach to, that
 * layout's measured size, and a lazily created FGNativeAd whose close button routes back through
 * onCloseNative. setAdParentLayout must run before showNativeAd, which adds the ad's layout to
 * that parent on first show. hideNativeAd(true) drops the ad, so the next getNativeAd builds a
 * fresh one. setRect reads getAdParentSize to turn bottom-based offsets into top margins.
 */
package com.lanvavo.diguogameshow;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

public class FGNativeHelper {

    private static FGNativeHelper mInstance;
    private static RelativeLayout sAdParentLayout = null;
    /**
     * This is filled after the parent's first global layout; until then getAdParentSize falls back
     * to the display size.
     */
    private static Point mAdParentSize = null;
    private FGNativeHelperListener mListener = null;
    private static FGNativeAd mNativeAd = null;

    public static synchronized FGNativeHelper getInstance() {
        if (mInstance == null) {
            mInstance = new FGNativeHelper();
        }
        return mInstance;
    }

    // Self
    public FGNativeHelperListener getListener() {
        return mListener;
    }

    public void setListener(FGNativeHelperListener listener) {
        mListener = listener;
    }

    // Parent layout
    public static RelativeLayout getAdParentLayout() {
        return sAdParentLayout;
    }

    /**
     * The listener removes itself on its first run, so the size is captured once per call, and
     * later resizes of the parent do not update it. Passing null keeps any earlier measured size.
     */
    public static void setAdParentLayout(RelativeLayout parent) {
        sAdParentLayout = parent;
        if (sAdParentLayout != null) {
            sAdParentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                sAdParentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                sAdParentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }

                            int w = sAdParentLayout.getMeasuredWidth();
                            int h = sAdParentLayout.getMeasuredHeight();
                            mAdParentSize = new Point(w, h);
                        }
                    });
        }
    }

    // ad parent layout size, falls back to the display size until measured
    public static Point getAdParentSize() {
        // The fallback requires the main activity. On API 17 and up getRealSize includes system
        // decorations, so it can be larger than the parent layout.
        Point size = mAdParentSize;
        if (size == null) {
            size = new Point();
            Activity ac = MeltenoGameShow.getMainActivity();
            Display display = ac.getWindowManager().getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(size);
            } else {
                display.getSize(size);
            }
        }
        return size;
    }

    //
    // Native Ad
    //
    public static boolean hasNative() {
        return MeltenoGameShow.hasNative();
    }

    /**
     * The close listener reads mNativeAd when clicked, so it passes whatever ad is current at that
     * moment.
     */
    public static FGNativeAd getNativeAd() {
        if (mNativeAd == null) {
            mNativeAd = new FGNativeAd(MeltenoGameShow.getMainActivity());
            mNativeAd.setOnCloseListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FGNativeHelper.getInstance().onCloseNative(mNativeAd);
                }
            });
        }
        return mNativeAd;
    }

    /**
     * atBottom is passed as setRect's reverse flag: true measures y up from the parent's bottom.
     */
    public static void setNativeAdRect(float x, float y, float width, float height, boolean atBottom) {
        getNativeAd().setRect(x, y, width, height, atBottom);
    }

    /**
     * The ad is shown first and then attached only if it has no parent yet, which avoids adding it
     * twice.
     */
    public static void showNativeAd(boolean reshow, String theme, String token) {
        getNativeAd().showNativeAd(reshow, theme, token);
        if (getNativeAd().getAdLayout().getParent() == null) {
            sAdParentLayout.addView(getNativeAd().getAdLayout());
        }
    }

    public static void hideNativeAd(boolean removeObject) {
        // This does nothing when no ad exists; with removeObject set, the ad is cleaned up and the
        // reference is cleared.
        if (mNativeAd == null) return;

        mNativeAd.hideNativeAd(removeObject);

        if (removeObject)
            mNativeAd = null;
    }

    // Self callback
    public void onCloseNative(FGNativeAd ad) {
        if (ad == mNativeAd) {
            // Hide managed
            hideNativeAd(true);
        }

        // Listener
        if (mListener != null) {
            mListener.onCloseNative(ad);
        }
    }
}
