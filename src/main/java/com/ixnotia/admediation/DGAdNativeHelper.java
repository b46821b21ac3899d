/*
 * Shows a mediated native ad in a container view placed over the app's ad parent layout, with
 * static entry points that all forward to one lazily built NativeAd. NativeAd fetches an adapter
 * from DGAdMediationManager for its placement, has the ad create, prepare and render its view
 * inside an inner layout, styles that view from a JSON theme, and positions the outer layout from
 * setRect. Layout changes are coalesced by setNeedsLayout, which posts a single updateLayout to
 * the UI thread. A tap on the optional close button reaches the helper's onCloseNative, which
 * releases the ad and then informs the helper's own listener.
 */
package com.ixnotia.admediation;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnotia.admediation.adapter.DGAdNativeAdapter;
import com.ixnotia.admediation.base.R;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.natives.DGAdNativeAd;
import com.ixnotia.admediation.placement.DGAdNativePlacement;

import org.json.JSONException;
import org.json.JSONObject;

public class DGAdNativeHelper implements DGAdNativeHelperListener {

    /**
     * Default theme in the shape setNativeTheme reads, with color, font and layout groups. Its
     * layout.model is 1, so setNativeTheme applies its colors and font sizes but returns before
     * the header/middle/tails weights or the cta placement.
     */
    public final static String nativeTheme = "{\"color\":{\"bg\":1776411,\"title\":12500670,\"content\":9145227,\"cta\":1923343,\"margin\":12632256},\"font\":{\"title\":13,\"content\":9,\"cta\":15},\"layout\":{\"cta\":1,\"sx\":10,\"sy\":10,\"margin\":2,\"header\":0.1,\"middle\":0.68,\"tails\":0.22,\"model\":1}}";

    private static DGAdNativeHelper mInstance = null;
    /**
     * Synchronized lazy singleton; getNativeAd registers this instance as the NativeAd's listener,
     * so close events pass through onCloseNative before reaching mListener.
     */
    public static synchronized DGAdNativeHelper getInstance() {
        if(mInstance == null) {
            mInstance = new DGAdNativeHelper();
        }
        return mInstance;
    }

    /**
     * Called only after onCloseNative has hidden and released the ad; may stay null, in which case
     * closing just hides.
     */
    private DGAdNativeHelperListener mListener = null;

    public DGAdNativeHelperListener getListener() { return mListener; }
    public void setListener(DGAdNativeHelperListener f) { this.mListener = f; }

    public DGAdNativeHelper() {
    }

    ///////////////////////////////////////////////////////////////////
    private static NativeAd mNativeAd = null;
    /**
     * Created on first use and kept for the process. hasNativeAd, the placement setter,
     * setNativeAdRect and showNativeAd all go through here, so any of them can create it; creating
     * it does not yet build any view.
     */
    public static NativeAd getNativeAd() {
        if(mNativeAd == null) {
            mNativeAd = new NativeAd();
            mNativeAd.setListener(getInstance());
        }
        return mNativeAd;
    }
    public static void setNativeAdPlacement(String placement) {

        getNativeAd().setPlacement(placement);
    }
    /**
     * Only asks the mediation cache about the current placement; nothing is loaded and no view is
     * created.
     */
    public static boolean hasNativeAd() {
        return getNativeAd().hasNativeAd();
    }
    /**
     * Coordinates are truncated to ints in setRect, which also creates and attaches the outer
     * layout if needed.
     */
    public static void setNativeAdRect(float x, float y, float width, float height, boolean atBottom){
        getNativeAd().setRect(x, y, width, height, atBottom);
    }
    public static void showNativeAd(boolean reuse, String theme, String token) { getNativeAd().showNativeAd(reuse, theme, token); }
    /**
     * Tests the field instead of calling getNativeAd, so hiding before any other call does not
     * create a NativeAd.
     */
    public static void hideNativeAd(boolean detach) {
        if(mNativeAd != null) {
            getNativeAd().hideNativeAd(detach);
        }
    }
    /**
     * Same guard as hideNativeAd; nothing animates when no NativeAd exists yet.
     */
    public static void doPresentAnimation(int dir, long dur) {
        if(mNativeAd != null) {
            getNativeAd().doPresentAnimation(dir, dur);
        }
    }

    /**
     * Hides with detach true first, destroying the ad, its view and adapter, so the listener
     * receives a NativeAd that no longer holds an ad view.
     */
    @Override public void onCloseNative(NativeAd naviteAd) {
        naviteAd.hideNativeAd(true);
        if(mListener != null) mListener.onCloseNative(naviteAd);
    }

    ///////////////////////////////////////////////////////////////////
    public static class NativeAd {
        private final int SPACE_X = 10;

        private View mAdView = null;
        private DGAdNativeAd mNativeAd = null;
        private RelativeLayout mAdLayout = null;
        private RelativeLayout mNativeLayout = null;
        private RelativeLayout.LayoutParams mAdParams = null;
        private ImageButton mCloseBt = null;
        private RelativeLayout mCloseLayout = null;

        /**
         * When false, getAdLayout does not add the outer layout to the ad parent layout, so the
         * caller must place getAdLayout() in a parent itself.
         */
        private boolean mManaged = true;
        private boolean mEnableClose = false;

        /**
         * True while an updateLayout is queued on the UI thread, so repeated setNeedsLayout calls
         * before it runs post only one pass.
         */
        private boolean mNeedsLayout = false;
        private DGAdNativeAdapter mAdAdapter = null;
        private String mAdPlacement = "native_0";
        private DGAdNativeHelperListener mListener = null;

        public DGAdNativeHelperListener getListener() { return mListener; }
        public void setListener(DGAdNativeHelperListener listener) { this.mListener = listener; }

        public String getPlacement() { return mAdPlacement; }
        public void setPlacement(String placementId) {
            this.mAdPlacement = placementId;
        }

        /**
         * Only a real change queues a relayout; when enabled, updateLayout reserves the close
         * icon's height above the ad.
         */
        public void setEnableClose(boolean val) {
            if(mEnableClose != val) {
                mEnableClose = val;
                setNeedsLayout();
            }
        }

        public DGAdNativeAdapter getAdapter() { return mAdAdapter; }


        public NativeAd() {
            this(true);
        }
        public NativeAd(boolean managed) {
            mManaged = managed;
        }

        /**
         * A null placement gives false without asking the manager.
         */
        public boolean hasNativeAd() {
            if (this.mAdPlacement != null) {
                return DGAdMediationManager.getInstance().hasCached(this.mAdPlacement);
            }
            return false;
        }

        /**
         * Calling this creates and attaches the outer layout if it does not exist yet.
         */
        public boolean isVisible() {
            return getAdLayout().getVisibility() == View.VISIBLE;
        }

        /**
         * With reuse and an ad view already held, the same view is moved back into the native
         * layout and rethemed, with no new fetch and no layout pass. Otherwise the previous ad is
         * released, a new adapter is fetched, and if none is available the container turns
         * INVISIBLE and nothing else changes; if one is, its view is built, attached, themed and a
         * layout pass is queued.
         */
        public void showNativeAd(boolean reuse, String theme, String token) {
            getAdLayout().setVisibility(View.VISIBLE);
            if(reuse && (mAdView != null)) {
                if(token != null && !token.isEmpty()) {
                    if(mNativeAd != null) mNativeAd.getTokens().push(token);
                }
                // Themes of two characters or fewer, such as "{}", are skipped on both paths.
                if(theme != null && theme.length() > 2) setNativeTheme(theme);
                // Removing before adding keeps the view from being added to a second parent when
                // it is still attached from an earlier show.
                DGAdUtils.removeView(mAdView);
                DGAdUtils.addView(getNativeLayout(), mAdView);
                return;
            }
            // Runs before the fetch so the previous ad and adapter are destroyed even when no
            // replacement is available.
            this.cleanup();
            DGAdNativeAdapter adapter = DGAdMediationManager.getInstance().getNativeAd(mAdPlacement);
            if(adapter == null) {
                getAdLayout().setVisibility(View.INVISIBLE);
                return;
            }
            this.mAdAdapter = adapter;
            this.mNativeAd = mAdAdapter.getNativeAd();
            // A fresh ad has its tokens set to token, while the reuse path pushes token onto the
            // existing tokens.
            this.mNativeAd.getTokens().set(token);
            // The view is created against the native layout, then prepared and rendered before
            // being attached.
            this.mAdView = this.mNativeAd.createAdView(DGAdUtils.getContext(), getNativeLayout());
            this.mNativeAd.prepare(mAdView);
            this.mNativeAd.renderAdView(mAdView);
            DGAdUtils.addView(getNativeLayout(), mAdView);
            // Applied only after mAdView is set and attached, because setNativeTheme returns early
            // when mAdView is null and finds its targets by id inside that view.
            if(theme != null && theme.length() > 2) setNativeTheme(theme);

            this.setNeedsLayout();
        }
        /**
         * GONE takes the container out of layout. With detach the ad, its view and its adapter are
         * destroyed, so the next show must fetch again; without it the view only leaves its parent
         * and stays in mAdView for a later reuse show.
         */
        public void hideNativeAd(boolean detach) {
            getAdLayout().setVisibility(View.GONE);
            if(detach) {
                //release
                this.cleanup();

            } else {
                //只是从窗口移去
                if(mAdView != null) {
                    DGAdUtils.removeView(mAdView);
                }
            }
        }

        /**
         * Animates the outer layout's x or y property from an off-position to the margin in
         * mAdParams. Example for dir 0 after setRect with height 100 and y 50: y runs from -100 to
         * 50.
         */
        public void doPresentAnimation(int dir, long dur) {
            if(mAdView == null) return;

            // dir 0 slides in from above the ad height, 1 from left of its width, 2 from the
            // screen bottom, 3 from the screen right, each to the position that setRect gave. Any
            // other value leaves both ends at 0, so an x animation runs to the left edge.
            int from = 0, to = 0;
            if(dir == 0) {
                from = -mAdParams.height;
                to = mAdParams.topMargin;
            } else if(dir == 1) {
                from = -mAdParams.width;
                to = mAdParams.leftMargin;
            } else if(dir == 2) {
                from = DGAdUtils.getContext().getResources().getDisplayMetrics().heightPixels;
                to = mAdParams.topMargin;
            } else if(dir == 3) {
                from = DGAdUtils.getContext().getResources().getDisplayMetrics().widthPixels;
                to = mAdParams.leftMargin;
            }

            ObjectAnimator animator = null;
            if(dir == 0 || dir == 2) {
                animator = ObjectAnimator.ofFloat(this.getAdLayout(), "y", from, to);
            } else {
                animator = ObjectAnimator.ofFloat(this.getAdLayout(), "x", from, to);
            }
            // dur is scaled by 20 to give milliseconds, so dur 10 runs for 200 ms.
            animator.setDuration(dur * 20);
            animator.start();
        }

        /**
         * The ad's clear and destroy run while its view is still attached; the view is detached
         * next and the adapter handed to DGAdNativePlacement last. Each field is nulled, so a
         * second call does nothing.
         */
        private void cleanup() {
            if(mNativeAd != null) {
                mNativeAd.clear(mAdView);
                mNativeAd.destroy();
                mNativeAd = null;
            }
            if(mAdView != null) {
                DGAdUtils.removeView(mAdView);
                mAdView = null;
            }
            if(mAdAdapter != null) {
                DGAdNativePlacement.destroyNativeAd(mAdAdapter);
                mAdAdapter = null;
            }
        }//cleanup

        /**
         * Replaces mAdParams with a w by h box offset by x and y, truncating fractions. With
         * atBottom, y is measured up from the parent's bottom edge to the ad's top: a parent 1920
         * high and y 150 give topMargin 1770.
         */
        public void setRect(float x, float y, float w, float h, boolean atBottom) {
            mAdParams = new RelativeLayout.LayoutParams((int)w, (int)h);
            mAdParams.leftMargin = (int)x;
            if(atBottom) {
                Point size = DGAdUtils.getAdParentSize();
                mAdParams.topMargin = size.y - (int)(y);
            } else {
                mAdParams.topMargin = (int)y;
            }

            // If this call creates the outer layout, getAdLayout sees mAdParams already set and
            // uses it instead of the full-size default.
            getAdLayout().setLayoutParams(mAdParams);

            this.setNeedsLayout();
        }

        /**
         * Every key is optional, and a view id missing from the ad view is skipped. Colors pass
         * through colorFromHexRGB; bg paints the ad and both layouts. Malformed JSON or a value of
         * the wrong type is logged and stops processing there, leaving settings already applied in
         * place.
         */
        public void setNativeTheme(String theme) {
            if(mAdView == null) {
                DGAdLog.e("mAdView is null!");
                return;
            }
            try {
                JSONObject obj = new JSONObject(theme);
                // Picks mAdView or its first direct child that contains native_cta, falling back
                // to mAdView.
                View naviteAdview = this.getNativeAdView();
                if(naviteAdview == null) {
                    DGAdLog.e("nativeAdview is null!");
                    return;
                }

                if(obj.has("color")) {
                    JSONObject _obj = obj.getJSONObject("color");

                    if(_obj.has("bg")) {
                        int color = DGAdUtils.colorFromHexRGB(_obj.getInt("bg"));
                        mNativeAd.setBackgroundColor(mAdView, color);
                        getAdLayout().setBackgroundColor(color);
                        getNativeLayout().setBackgroundColor(color);
                    }

                    if(_obj.has("title")) {
                        TextView tv = (TextView) (naviteAdview.findViewById(R.id.native_title));
                        if(tv != null) tv.setTextColor(DGAdUtils.colorFromHexRGB(_obj.getInt("title")));
                    }
                    if(_obj.has("content")) {
                        TextView tv = (TextView) (naviteAdview.findViewById(R.id.native_text));
                        if(tv != null) tv.setTextColor(DGAdUtils.colorFromHexRGB(_obj.getInt("content")));
                    }
                    if(_obj.has("cta")) {
                        Button bt = (Button) (naviteAdview.findViewById(R.id.native_cta));
                        if(bt != null) bt.setTextColor(DGAdUtils.colorFromHexRGB(_obj.getInt("cta")));
                    }
                    if(_obj.has("cta_bg")) {
                        Button bt = (Button) (naviteAdview.findViewById(R.id.native_cta));
                        if(bt != null) bt.setBackgroundColor(DGAdUtils.colorFromHexRGB(_obj.getInt("cta_bg")));
                    }
                    if(_obj.has("margin")) {
                        LinearLayout lay = (LinearLayout) (naviteAdview.findViewById(R.id.native_middle));
                        if(lay != null) lay.setBackgroundColor(DGAdUtils.colorFromHexRGB(_obj.getInt("margin")));
                    }
                }

                if(obj.has("font")) {
                    JSONObject _obj = obj.getJSONObject("font");

                    if(_obj.has("title")) {
                        TextView tv = (TextView) (naviteAdview.findViewById(R.id.native_title));
                        if(tv != null) tv.setTextSize((float)_obj.getDouble("title"));
                    }
                    if(_obj.has("content")) {
                        TextView tv = (TextView) (naviteAdview.findViewById(R.id.native_text));
                        if(tv != null) tv.setTextSize((float)_obj.getDouble("content"));
                    }
                    if(_obj.has("cta")) {
                        Button bt = (Button) (naviteAdview.findViewById(R.id.native_cta));
                        if(bt != null) bt.setTextSize((float)_obj.getDouble("cta"));
                    }
                }

                if(obj.has("layout")) {
                    JSONObject _obj = obj.getJSONObject("layout");
                    if (_obj.has("sx")) {

                    }
                    if (_obj.has("sy")) {

                    }

                    // Only model 1 stops here; a theme without a model key goes on to apply
                    // weights and cta placement.
                    if(_obj.has("model") && _obj.optInt("model", 1) == 1) {
                        return;
                    }

                    // Weights are written into the existing layout params without requesting a
                    // layout, so they show on the next layout pass. The fallback weights apply
                    // only when the key exists but is not a number.
                    if(_obj.has("header")) {
                        float weight = (float)_obj.optDouble("header", 0.2);
                        LinearLayout lay = (LinearLayout) (naviteAdview.findViewById(R.id.native_header));
                        if(lay != null) {
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)(lay.getLayoutParams());
                            lp.weight = weight;
                        }
                    }
                    if (_obj.has("middle")) {
                        float weight = (float)_obj.optDouble("middle", 0.6);
                        LinearLayout lay = (LinearLayout) (naviteAdview.findViewById(R.id.native_middle));
                        if(lay != null) {
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)(lay.getLayoutParams());
                            lp.weight = weight;
                        }
                    }
                    if (_obj.has("tails")) {
                        float weight = (float)_obj.optDouble("tails", 0.2);
                        LinearLayout lay = (LinearLayout) (naviteAdview.findViewById(R.id.native_tails));
                        if(lay != null) {
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)(lay.getLayoutParams());
                            lp.weight = weight;
                        }
                    }

                    // Any number other than 0 or 1 places the button at the end; a non-numeric
                    // value falls back to 1, centered.
                    if (_obj.has("cta")) { //0: left; 1: center; 2: right
                        Button cta = (Button) (naviteAdview.findViewById(R.id.native_cta));
                        if(cta != null) {
                            int flag = _obj.optInt("cta", 1);
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)(cta.getLayoutParams());
                            if(flag == 0) {
                                lp.gravity = Gravity.START;
                                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                            } else if(flag == 1) {
                                lp.gravity = Gravity.CENTER;
                                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                            } else {
                                lp.gravity = Gravity.END;
                                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                            }
                        }
                    }
                }//layout
            } catch(JSONException e) {
                DGAdLog.e("setNativeTheme:%s", theme);
            }
        }

        protected RelativeLayout.LayoutParams getDefaultLayoutParams() {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            return lp;
        }
        /**
         * Created on first use, INVISIBLE and transparent until a show. Without a prior setRect it
         * gets full-size MATCH_PARENT params, which doPresentAnimation and updateLayout then read.
         */
        public RelativeLayout getAdLayout() {
            if(mAdLayout == null) {
                mAdLayout = new RelativeLayout(DGAdUtils.getContext());
                mAdLayout.setVisibility(View.INVISIBLE);
                mAdLayout.setBackgroundColor(0);
                if(this.mManaged) {
                    DGAdUtils.getAdParentLayout().addView(mAdLayout);
                }
                if(mAdParams == null) {
                    mAdParams = getDefaultLayoutParams();
                }
                mAdLayout.setLayoutParams(mAdParams);
            }
            return mAdLayout;
        }

        /**
         * Creating the native layout also creates the outer layout; updateLayout later replaces
         * its params.
         */
        protected RelativeLayout getNativeLayout() {
            if(mNativeLayout == null) {
                mNativeLayout = new RelativeLayout(DGAdUtils.getContext());
                mNativeLayout.setBackgroundColor(0);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                mNativeLayout.setLayoutParams(lp);
                getAdLayout().addView(mNativeLayout);
            }
            return mNativeLayout;
        }

        /**
         * Built on the first updateLayout with closing enabled. The button sits top-left and calls
         * this NativeAd's listener, which for the helper's instance is onCloseNative.
         */
        protected RelativeLayout getCloseLayout() {
            if(mCloseLayout == null) {
                mCloseLayout = new RelativeLayout(DGAdUtils.getContext());
                mCloseLayout.setBackgroundColor(0);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                mCloseLayout.setLayoutParams(lp);

                lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                mCloseBt = new ImageButton(DGAdUtils.getContext());
                mCloseBt.setLayoutParams(lp);
                mCloseBt.setBackgroundResource(R.drawable.ui_x);
                mCloseBt.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        if(mListener != null) mListener.onCloseNative(NativeAd.this);
                    }
                });
                mCloseLayout.addView(mCloseBt);
                getAdLayout().addView(mCloseLayout);
            }
            return mCloseLayout;
        }

        /**
         * Searches only mAdView and its direct children, not deeper levels.
         */
        protected View getNativeAdView() {
            if(this.isNativeAdView(mAdView)) {
                DGAdLog.d("getNativeAdView success");
                return mAdView;
            } else if(mAdView instanceof ViewGroup) {
                ViewGroup adViewGroup = (ViewGroup)mAdView;
                for(int i = 0; i < adViewGroup.getChildCount(); i++) {
                    View childView = adViewGroup.getChildAt(i);
                    if(this.isNativeAdView(childView)) {
                        DGAdLog.d("getNativeAdView success");
                        return childView;
                    }
                }
            }
            return mAdView;
        }
        /**
         * findViewById matches v itself or any descendant, so native_cta anywhere below v counts.
         */
        protected boolean isNativeAdView(View v) { return v.findViewById(R.id.native_cta) != null; }

        /**
         * The flag is cleared before updateLayout runs, so a setNeedsLayout made during that pass
         * queues another one.
         */
        protected void setNeedsLayout() {
            if(!mNeedsLayout) {
                mNeedsLayout = true;
                DGAdUtils.runOnUIThread(new Runnable() {
                    public void run() {
                        mNeedsLayout = false;
                        updateLayout();
                    }
                });
            }
        }

        /**
         * Does nothing until an ad view exists.
         */
        protected void updateLayout() {
            if(mAdView == null) return;
            if(mEnableClose) {
                //show close button
                this.getCloseLayout().setVisibility(View.VISIBLE);

                // The icon is decoded only to read its pixel height: with mAdParams height 300 and
                // a 48 px icon, the native layout becomes 252 high starting 48 down, leaving the
                // strip above for the button.
                BitmapFactory.Options opts = new BitmapFactory.Options();
                Bitmap btIcon = BitmapFactory.decodeResource(DGAdUtils.getContext().getResources(), R.drawable.ui_x, opts);
                int bth = btIcon.getHeight();
                if(bth > 0) {
                    RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(mAdParams.width, mAdParams.height - bth );
                    lp2.leftMargin = 0;
                    lp2.topMargin = bth;
                    this.getNativeLayout().setLayoutParams(lp2);
                } else {
                    DGAdLog.d("mCloseBt height == 0");
                }
                btIcon.recycle();
            } else {
                //hide close button
                if(mCloseLayout != null) this.getCloseLayout().setVisibility(View.GONE);
                RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                this.getNativeLayout().setLayoutParams(lp2);
            }
        }
    }
}
