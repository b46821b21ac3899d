package com.lanvavo.diguogameshow;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Base of the house interstitial views. Each is inflated from its layout by
 * FGInterstitialActivity, which hands it the activity, the item and the listener before show();
 * the view adds itself to the activity and ends it with finish().
 */
public abstract class FGScreenShowerBaseView extends RelativeLayout {

    public interface CallbackListener {
        void onDisplay();

        void onClick();

        void onClose();
    }

    protected Activity mActivity = null;
    /**
     * Null before attach and after onDestroy, so each report must check it first.
     */
    protected CallbackListener mCallbackListener = null;
    private FGAppItem mItem = null;

    /**
     * Inflation from XML uses this two-argument constructor, so subclasses must keep it.
     */
    public FGScreenShowerBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void attach(Activity activity, FGAppItem item, CallbackListener listener) {
        mActivity = activity;
        mItem = item;
        mCallbackListener = listener;
    }

    public FGAppItem getItem() {
        return mItem;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    /**
     * Called when the hosting activity ends: no report leaves the view after this.
     */
    public void onDestroy() {
        mCallbackListener = null;
    }
}
