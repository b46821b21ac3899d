/*
 * Connects a shared native-ad helper and two locally managed native ads, an exit-dialog ad and an
 * "X" ad, to the app's own NativeHelperListener. A lazily created singleton receives the ad
 * callbacks, so setListener both stores the app listener and registers the singleton with
 * DGAdNativeHelper; the close handlers then forward to the app listener and tear down views and
 * ads. Both ads and their container layouts live in static fields created on first use. Close
 * paths remove the view and null the field, so the next call builds a fresh one. Show methods size
 * the ad view into a placeholder, attach it if it has no parent, and show it only when an ad is
 * reported available.
 */
package com.dralerix.melteno.template;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.lanvavo.diguogameshow.FGNativeAd;
import com.ixnotia.admediation.DGAdNativeHelper;
import com.ixnotia.admediation.common.DGAdDips;
import com.ixnotia.admediation.common.DGAdUtils;
import com.raldefen.android.common.R;

/**
 * Implements the listener itself so it can sit between ad objects and the app listener, handling
 * X-ad closes locally before or instead of forwarding.
 */
public class NativeHelper implements NativeHelperListener {

    /**
     * Set by getInstance; the static button handlers and the show and close methods dereference it
     * directly, so getInstance must have run before them.
     */
    private static NativeHelper mInstance;
    private NativeHelperListener mListener = null;

    private static final boolean sDcbAdsOn = false;

    public enum NativeAnimation {
        TOP(0),
        LEFT(1),
        BOTTOM(2),
        RIGHT(3);

        private final int mValue;

        NativeAnimation(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Maps int codes back to constants; an unknown value such as 7 or -1 falls back to BOTTOM
         * rather than failing.
         */
        public static NativeAnimation parse(int value) {
            if (value == TOP.getValue()) {
                return TOP;
            } else if (value == LEFT.getValue()) {
                return LEFT;
            } else if (value == BOTTOM.getValue()) {
                return BOTTOM;
            } else if (value == RIGHT.getValue()) {
                return RIGHT;
            } else {
                return BOTTOM;
            }
        }

    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized NativeHelper getInstance() {
        if (mInstance == null) {
            mInstance = new NativeHelper();
        }
        return mInstance;
    }

    /** for native callbacks */
    public NativeHelperListener getListener() { return mListener; }
    /**
     * Registering this instance, not the given listener, with DGAdNativeHelper makes its callbacks
     * pass through the overrides below first.
     */
    public void setListener(NativeHelperListener listener) {
        mListener = listener;
        DGAdNativeHelper.getInstance().setListener(this);
    }

    /// Native Ad X

    private static boolean mNativeAdXIsEcpm;
    private static RelativeLayout mNativeAdXLayout;
    private static DGAdNativeHelper.NativeAd mNativeAdX;
    private static Object mNativeAdXInstance;

    /**
     * Inflated once and attached to the ad parent layout; closeNativeAdX removes it and nulls the
     * field, so the next call inflates a new one.
     */
    protected static RelativeLayout getNativeAdXLayout() {
        if (mNativeAdXLayout == null) {
            LayoutInflater inflater = LayoutInflater.from(DGAdUtils.getContext());
            mNativeAdXLayout = (RelativeLayout)inflater.inflate(R.layout.native_ad_x, null);
            RelativeLayout parent = DGAdUtils.getAdParentLayout();
            parent.addView(mNativeAdXLayout);
        }
        return mNativeAdXLayout;
    }

    /**
     * The "no" button reports cancel=true and the "yes" button cancel=false; both go through
     * onCloseExit, which also removes this layout and resets the field.
     */
    protected static RelativeLayout getExitLayout() {
        if (mExitLayout == null) {
            LayoutInflater inflater = LayoutInflater.from(DGAdUtils.getContext());
            mExitLayout = (RelativeLayout)inflater.inflate(R.layout.native_ad_exit, null);
            DGAdUtils.getAdParentLayout().addView(mExitLayout);
            ImageButton button = mExitLayout.findViewById(R.id.no);
            ImageButton button2 = mExitLayout.findViewById(R.id.yes);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NativeHelper.mInstance.onCloseExit(true);
                }
            });
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NativeHelper.mInstance.onCloseExit(false);
                }
            });
        }
        return mExitLayout;
    }

    /** Native Ad Exit */
    public static DGAdNativeHelper.NativeAd getNativeAdExit() {
        // Created without setEnableClose, unlike the X ad; the singleton is its listener so its
        // closes reach onCloseNative here.
        if (mNativeAdExit == null) {
            mNativeAdExit = new DGAdNativeHelper.NativeAd(false);
            mNativeAdExit.setListener(NativeHelper.getInstance());
        }
        return mNativeAdExit;
    }

    /** Native Ad X */
    public static DGAdNativeHelper.NativeAd getNativeAdX() {
        // Close is enabled on the X ad, and its close callback is routed to closeNativeAdX by
        // onCloseNative.
        if (mNativeAdX == null) {
            mNativeAdX = new DGAdNativeHelper.NativeAd(false);
            mNativeAdX.setEnableClose(true);
            mNativeAdX.setListener(NativeHelper.getInstance());
        }
        return mNativeAdX;
    }

    public static void setNativeAdPlacementExit(String placement) {
        getNativeAdExit().setPlacement(placement);
    }
    public static void setNativeAdPlacementX(String placement) {
        getNativeAdX().setPlacement(placement);
    }

    private static RelativeLayout mExitLayout = null;
    private static DGAdNativeHelper.NativeAd mNativeAdExit;
    /**
     * Availability of the exit ad sampled when its dialog is shown.
     */
    private static boolean mExitAdIsEcpm;
    /**
     * Availability of the shared native ad, sampled only by a showNativeAd call with
     * present=false.
     */
    private static boolean mNativeAdIsEcpm;
    /**
     * Acts as a toggle: with no dialog up it creates one through getExitLayout and sets the
     * native_ad placeholder to 90 dp high; with a dialog already up it closes it as a cancel.
     */
    public static void showExitDlg() {
        if (null == mExitLayout) {
            RelativeLayout nativeAd = getExitLayout().findViewById(R.id.native_ad);
            ViewGroup.LayoutParams params = nativeAd.getLayoutParams();
            params.height = DGAdDips.dipsToIntPixels(90, DGAdUtils.getContext());
            nativeAd.setLayoutParams(params);
        } else {
            mInstance.onCloseExit(true);
        }
    }
    /**
     * Same toggle as showExitDlg. With no dialog up and an exit ad loaded, it copies the
     * placeholder's width and height onto the ad view, shows the ad and adds it to the dialog;
     * with no ad it falls back to the plain dialog.
     */
    public static void showExitNativeDlg(final String theme, final String description) {
        if (null == mExitLayout) {
            if (hasNativeAdExit()) {
                // This getExitLayout call is what inflates and attaches the dialog on this path.
                RelativeLayout placementExit = getExitLayout().findViewById(R.id.native_ad);
                ViewGroup.LayoutParams params = placementExit.getLayoutParams();
                ViewGroup.LayoutParams xParams = getNativeAdExit().getAdLayout().getLayoutParams();
                xParams.width = params.width;
                xParams.height = params.height;
                // The ad is shown only when this second check still reports one.
                mExitAdIsEcpm = getNativeAdExit().hasNativeAd();
                if (mExitAdIsEcpm) {
                    getNativeAdExit().getAdLayout().setLayoutParams(xParams);
                    getNativeAdExit().showNativeAd(false, theme, description);
                    // Android refuses to add a view that already has a parent, so the ad view is
                    // added only when it has none.
                    if (null == getNativeAdExit().getAdLayout().getParent()) {
                        getExitLayout().addView(getNativeAdExit().getAdLayout());
                    }
                }
            } else {
                showExitDlg();
            }
        } else {
            mInstance.onCloseExit(true);
        }
    }

    /**
     * The Spread variants always return false, and each Ecpm variant returns the same as its plain
     * counterpart.
     */
    public static boolean hasNativeAd() { return DGAdNativeHelper.hasNativeAd(); }
    public static boolean hasAdmobNativeAd() { return DGAdNativeHelper.hasNativeAd(); }
    public static boolean hasNativeAdSpread() { return false; }
    public static boolean hasNativeAdX() { return getNativeAdX().hasNativeAd(); }
    public static boolean hasNativeAdXSpread() { return false; }
    public static boolean hasNativeAdXEcpm() { return getNativeAdX().hasNativeAd(); }
    public static boolean hasNativeAdExit() { return getNativeAdExit().hasNativeAd(); }
    public static boolean hasNativeAdExitEcpm() { return getNativeAdExit().hasNativeAd(); }
    public static boolean hasNativeAdExitSpread() { return false; }
    public static void setNativeAdRect(float x, float y, float w, float h, boolean removeFromScreenAfterClick) { DGAdNativeHelper.setNativeAdRect(x, y, w, h, removeFromScreenAfterClick); }
    public static void setNativeAdRectX(float x, float y, float w, float h, boolean removeFromScreenAfterClick) { getNativeAdX().setRect(x, y, w, h, removeFromScreenAfterClick); }
    /**
     * Availability is sampled only when present is false; a later present=true call reuses that
     * flag, so it shows nothing unless the last sample was true.
     */
    public static void showNativeAd(boolean present, String theme, String description) {
        if (!present) {
            mNativeAdIsEcpm = DGAdNativeHelper.hasNativeAd();
        }
        if (mNativeAdIsEcpm) {
            DGAdNativeHelper.showNativeAd(present, theme, description);
        }
    }
    public static void hideNativeAd(boolean release) { DGAdNativeHelper.hideNativeAd(release); }
    public static void doPresentAnimation(NativeAnimation type, long delay) { DGAdNativeHelper.doPresentAnimation(type.getValue(), delay); }
    /**
     * present=true shows the exit ad directly; present=false goes through the dialog path, which
     * may instead close an open dialog.
     */
    public static void showNativeAdExit(boolean present, String theme, String description) {
        if (present) {
            getNativeAdExit().showNativeAd(present, theme, description);
        } else {
            NativeHelper.showExitNativeDlg(theme, description);
        }
    }
    public static void hideNativeAdExit(boolean release) { getNativeAdExit().hideNativeAd(release); }

    /**
     * Default theme JSON used by showNativeAdX when the caller supplies none.
     */
    public static final String nativeXTheme = "{\"color\":{\"bg\":16777215,\"title\":0,\"content\":9145227,\"cta\":16777215,\"cta_bg\":3508208,\"margin\":12632256},\"font\":{\"title\":17,\"content\":14,\"cta\":17},\"layout\":{\"cta\":1,\"sx\":10,\"sy\":20,\"margin\":2,\"header\":0.2,\"middle\":0.7,\"tails\":0.1,\"model\":0,\"full\":true}}";

    public static void showNativeAdX(String theme, String description) {
        showNativeAdX(theme, description, 1);
    }
    /**
     * Shows the X ad inside the ContentLayout of its container, creating the container on first
     * use.
     */
    public static void showNativeAdX(String theme, String description, int layoutType) {
        if (hasNativeAdX()) {
            // Reads and reapplies the content layout params unchanged; the call also forces the X
            // container to be inflated.
            if (1 != layoutType) {
                RelativeLayout adContent = getNativeAdXLayout().findViewById(R.id.ContentLayout);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)adContent.getLayoutParams();
                adContent.setLayoutParams(layoutParams);
            }
            // A theme of two characters or fewer, such as "{}" or "", is treated as absent.
            if (null ==  theme || theme.length() <= 2) {
                theme = nativeXTheme;
            }

            // Availability is sampled only while no X ad is marked shown; mNativeAdXInstance is
            // set below once shown and cleared by closeNativeAdX.
            if (null == mNativeAdXInstance) {
                mNativeAdXIsEcpm = getNativeAdX().hasNativeAd();
            }
            // True when the ad already shown is the current mNativeAdX, so a repeat call re-shows
            // it whatever the sampled flag says.
            boolean changed = null != mNativeAdXInstance && mNativeAdXInstance.equals(mNativeAdX);
            if (changed ||
                mNativeAdXIsEcpm) {
                mNativeAdXInstance = getNativeAdX();
                if (null == getNativeAdX().getAdLayout().getParent()) {
                    RelativeLayout xLayout2 = getNativeAdXLayout().findViewById(R.id.ContentLayout);
                    xLayout2.addView(getNativeAdX().getAdLayout());
                }
                getNativeAdX().showNativeAd(false, theme, description);
            }
        }
    }
    /**
     * Tells the app listener first, then hides and releases the ad, removes the container and
     * clears all X state so the next show starts from scratch; does nothing if the container was
     * never created.
     */
    public static void closeNativeAdX() {
        if (mNativeAdXLayout != null) {
            if (mNativeAdX != null) {
                if (mInstance.mListener != null) {
                    mInstance.mListener.onCloseNative(mNativeAdX);
                }
                DGAdUtils.removeView(mNativeAdX.getAdLayout());
                mNativeAdX.hideNativeAd(true);
                mNativeAdX = null;
            }
            mNativeAdXInstance = null;
            DGAdUtils.removeView(mNativeAdXLayout);
            mNativeAdXLayout = null;
        }
    }

    public static boolean isNativeVisible() { return DGAdNativeHelper.getNativeAd().isVisible(); }

    /**
     * Forwards first, then releases the exit ad and removes the dialog; nulling both fields lets
     * the next show call build a new dialog.
     */
    @Override
    public void onCloseExit(boolean cancel) /** cancel == true, 表示关闭广告 */ {
        if (mListener != null) {
            mListener.onCloseExit(cancel);
        }
        if (mNativeAdExit != null) {
            DGAdUtils.removeView(mNativeAdExit.getAdLayout());
            mNativeAdExit.hideNativeAd(true);
            mNativeAdExit = null;
        }
        if (null != mExitLayout) {
            DGAdUtils.removeView(mExitLayout);
            mExitLayout = null;
        }
    }
    /**
     * X-ad closes are handled by closeNativeAdX, which itself notifies the app listener; closes of
     * any other ad are forwarded unchanged.
     */
    @Override
    public void onCloseNative(DGAdNativeHelper.NativeAd ad) {
        if (ad.equals(mNativeAdX)) {
            NativeHelper.closeNativeAdX();
        } else {
            if (mListener != null) {
                mListener.onCloseNative(ad);
            }
        }
    }
    /**
     * FGNativeAd closes get no local cleanup and are only forwarded.
     */
    @Override
    public void onCloseNative(FGNativeAd ad) {
        if (mListener != null) {
            mListener.onCloseNative(ad);
        }
    }

}
