/*
 * A native ad view whose outer mAdLayout is positioned by mAdParams. mAdLayout holds
 * mNativeLayout, which wraps the inflated R.layout.nativead view, and can also hold mCloseLayout
 * with a close button. showNativeAd loads an FGAppNativeItem (the current one on reshow), fills
 * the title, button text, description and main image, makes the outer layout visible, and reports
 * presentation with mToken; taps on the ad view report clicks. Changes from setRect and
 * setEnableClose are merged through setNeedsLayout into one posted updateLayout, which moves the
 * content below the close icon when closing is enabled. hideNativeAd reports the hide and, for a
 * full hide, cleanup detaches everything.
 */
package com.lanvavo.diguogameshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FGNativeAd {

    protected Context mContext = null;
    protected Bitmap mMainImage = null;
    protected FGAppNativeItem mItem = null;
    protected boolean mManaged = true;            // The ad is managed by helper
    protected boolean mEnableClose = false;
    /**
     * True while an updateLayout is posted but has not yet run, so repeated requests don't post
     * again.
     */
    protected boolean mNeedsLayout = false;
    protected View mAdView = null;
    protected TextView mAdViewTitle = null;
    protected TextView mAdViewContent = null;
    protected Button mAdViewButton = null;
    protected ImageView mAdViewMainImage = null;
    protected ImageButton mCloseBt = null;
    protected RelativeLayout mCloseLayout = null;
    protected View.OnClickListener mCloseListener = null;
    protected RelativeLayout.LayoutParams mAdParams = null;
    protected RelativeLayout mAdLayout = null;
    protected RelativeLayout mNativeLayout = null;
    /**
     * This value is sent with presentation, click and hide reports, and setToken keeps it non-null
     * by mapping null to "".
     */
    protected String mToken = "";

    /**
     * These are dp values, converted to pixels with FGHelper.dipsToIntPixels wherever they are
     * used.
     */
    final int SPACE_X = 10;
    final int MARGIN_X = 5;
    final int MARGIN_Y = 5;
    /**
     * new Handler() binds to the constructing thread's Looper, so the constructor must run on a
     * thread that has one, and posted layouts run on that thread.
     */
    protected final Handler mHandle;

    public FGNativeAd(Context context) {
        this(context, true);
    }

    public FGNativeAd(Context context, boolean managed) {
        mContext = context;
        mManaged = managed;
        mHandle = new Handler();
        inflateNative(context);
    }

    public boolean isManaged() {
        return mManaged;
    }

    /**
     * The ad counts as empty when it has no item or when the item reports itself empty.
     */
    public boolean isEmpty() {
        return mItem == null || mItem.isEmpty();
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token != null ? token : "";
    }

    public boolean isVisible() {
        return getAdLayout().getVisibility() == View.VISIBLE;
    }

    /**
     * This checks only that the outer layout is attached and that its parent is VISIBLE, not the
     * ad's own visibility.
     */
    public boolean isVisibleInParent() {
        View parent = (View) getAdLayout().getParent();
        return parent != null && parent.getVisibility() == View.VISIBLE;
    }

    public void setVisibility(int visibility) {
        getAdLayout().setVisibility(visibility);
    }

    /**
     * After cleanup the item and image are gone and the outer layout is detached, so a later
     * showNativeAd with reshow=true only logs an error.
     */
    public void cleanup() {
        mItem = null;
        if (null != mMainImage) {
            mMainImage.recycle();
            mMainImage = null;
        }

        setOnCloseListener(null);
        setOnInstallListener(null);

        FGHelper.removeView(getAdLayout());
    }

    public void setEnableClose(boolean enable) {
        // Only an actual change schedules a relayout.
        if (mEnableClose != enable) {
            mEnableClose = enable;
            setNeedsLayout();
        }
    }

    public void setOnCloseListener(View.OnClickListener listener) {
        mCloseListener = listener;
        // The button may not exist yet, and getCloseLayout applies the stored listener when it
        // creates the button.
        if (mCloseBt != null) mCloseBt.setOnClickListener(mCloseListener);
    }

    public void setOnInstallListener(View.OnClickListener listener) {
        mAdView.setClickable(true);
        mAdView.setOnClickListener(listener);
    }

    public FGAppNativeItem getItem() {
        return mItem;
    }

    public void setItem(FGAppNativeItem item) {
        // The item must be non-null. The old image is recycled only when the new item has an image
        // path; otherwise the previous image stays on screen.
        mItem = item;

        mAdViewTitle.setText(mItem.name);
        mAdViewButton.setText(mItem.button);
        mAdViewContent.setText(mItem.description);

        if (mItem.localImagePath != null && !TextUtils.isEmpty(mItem.localImagePath)) {
            if (mMainImage != null) {
                mMainImage.recycle();
            }

            mMainImage = BitmapFactory.decodeFile(mItem.localImagePath);
            if (mMainImage != null) {
                mAdViewMainImage.setImageBitmap(mMainImage);
            } else {
                // the recycled image must not be drawn again
                mAdViewMainImage.setImageBitmap(null);
            }
        }

    }

    public RelativeLayout getAdLayout() {
        // The first call creates the layout and fixes its params. It uses setRect's values if
        // setRect already ran, otherwise the centered square from getAdLayoutParams, and this
        // first call already happens inside the constructor.
        if (mAdLayout == null) {
            mAdLayout = new RelativeLayout(mContext);
            mAdLayout.setVisibility(View.INVISIBLE);
            mAdLayout.setBackgroundColor(Color.TRANSPARENT);
            if (mAdParams == null) {
                mAdParams = getAdLayoutParams();
            }
            mAdLayout.setLayoutParams(mAdParams);
        }
        return mAdLayout;
    }

    public void setRect(float left, float top, float width, float height, boolean reverse) {

        // Width and height are truncated to whole pixels.
        mAdParams = new RelativeLayout.LayoutParams((int) width, (int) height);
        mAdParams.leftMargin = (int) left;

        // Reversed values indicate offsets based on bottom, not top
        if (reverse) {
            Point parentSize = FGNativeHelper.getAdParentSize();
            mAdParams.topMargin = parentSize.y - (int) top;
        } else {
            mAdParams.topMargin = (int) top;
        }
        getAdLayout().setLayoutParams(mAdParams);
        setNeedsLayout();
    }

    public void setTheme(String theme) {
        getAdLayout().setBackgroundColor(Color.WHITE);
    }

    public void showNativeAd(boolean reshow, String theme, String token) {
        // Theme and token are applied before either branch, so a show that finds no item still
        // replaces the token.
        setTheme(theme);
        setToken(token);

        // A reshow reuses the current item without refetching it, and presentation is reported
        // only for an item whose isValid() is true.
        if (reshow) {
            if (!isEmpty()) {
                setVisibility(View.VISIBLE);
                FGAppNativeItem item = getItem();
                if (item.isValid())
                    MeltenoGameShow.setNativeIsPresented(item.tag, item.appPackage, item.storeURL, getToken());
            } else {
                Log.e("fungame", "Try to resume an empty naitve ad!");
            }
        } else {
            FGAppNativeItem item = FGAppNativeItem.getItem();
            if (item != null && !item.isEmpty()) {
                setItem(item);
                setVisibility(View.VISIBLE);
                if (item.isValid())
                    MeltenoGameShow.setNativeIsPresented(item.tag, item.appPackage, item.storeURL, getToken());
            } else {
                Log.e("fungame", "No Native item!");
            }
        }
    }

    /**
     * A full hide sets GONE and runs cleanup; otherwise the view is set INVISIBLE and keeps its
     * item for a reshow. In both cases didHideNative runs first, while the token is still set.
     */
    public void hideNativeAd(boolean hide) {
        setVisibility(hide ? View.GONE : View.INVISIBLE);
        MeltenoGameShowResponder.didHideNative(getToken());

        if (hide) {
            cleanup();
        }
    }

    //
    // Protected
    //
    protected RelativeLayout getNativeLayout() {
        // The inner layout is created once, filling the outer one minus the 5 dp margins from
        // getNativeAdLayoutParams.
        if (mNativeLayout == null) {
            mNativeLayout = new RelativeLayout(mContext);
            mNativeLayout.setBackgroundColor(Color.TRANSPARENT);
            RelativeLayout.LayoutParams pm = getNativeAdLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mNativeLayout.setLayoutParams(pm);
            getAdLayout().addView(mNativeLayout);
        }
        return mNativeLayout;
    }

    protected RelativeLayout getCloseLayout() {
        // This layout is added to the outer layout after the native layout, so it draws above it,
        // with the button at the top-right.
        if (mCloseLayout == null) {

            mCloseLayout = new RelativeLayout(mContext);
            mCloseLayout.setBackgroundColor(Color.TRANSPARENT);
            RelativeLayout.LayoutParams ps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            ps.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mCloseLayout.setLayoutParams(ps);

            RelativeLayout.LayoutParams pm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            pm.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            pm.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            mCloseBt = new ImageButton(mContext);
            mCloseBt.setLayoutParams(pm);
            mCloseBt.setBackgroundResource(R.drawable.ui_x);
            if (mCloseListener != null) {
                mCloseBt.setOnClickListener(mCloseListener);
            }

            mCloseLayout.addView(mCloseBt);
            getAdLayout().addView(mCloseLayout);
        }

        return mCloseLayout;
    }


    /**
     * Several calls before the Handler runs produce a single updateLayout. The flag is cleared
     * before updateLayout, so a call made during it schedules one more.
     */
    protected void setNeedsLayout() {
        if (!mNeedsLayout) {
            mNeedsLayout = true;

            // setNeedsLayout
            mHandle.post(new Runnable() {
                @Override
                public void run() {
                    mNeedsLayout = false;
                    updateLayout();
                }
            });
        }
    }

    protected void updateLayout() {

        // With closing enabled, the content is sized mAdParams.width x (mAdParams.height - icon
        // height), and its top margin grows by the icon height. For example, 600x600 params with a
        // 48 px icon and 5 dp = 10 px give 600x552 with topMargin 58.
        if (mAdView == null) return;

        if (mEnableClose) {
            getCloseLayout().setVisibility(View.VISIBLE);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The resource is decoded only to read its pixel height, which is density-scaled, and
            // is recycled right after.
            Bitmap bitmap = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.ui_x, options);
            int iconHeight = bitmap.getHeight();
            if (iconHeight > 0) {
                RelativeLayout.LayoutParams pm = getNativeAdLayoutParams(mAdParams.width, mAdParams.height - iconHeight);
                pm.topMargin += iconHeight;
                getNativeLayout().setLayoutParams(pm);
            } else {
                Log.e("fungame", "mCloseBt height == 0");
            }

            bitmap.recycle();
        } else {
            if (mCloseLayout != null) {
                mCloseLayout.setVisibility(View.GONE);
            }

            RelativeLayout.LayoutParams pm = getNativeAdLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            this.getNativeLayout().setLayoutParams(pm);
        }
    }


    /**
     * 以下是nativeAd布局
     */
    protected void inflateNative(Context context) {
        // getNativeLayout here also creates the outer layout, which fixes mAdParams to the
        // centered square unless setRect runs later. The button is made non-clickable so that taps
        // reach mAdView.
        if (null == mAdView) {
            LayoutInflater inflater = LayoutInflater.from(context);
            mAdView = inflater.inflate(R.layout.nativead, null);

            /*
             * 因为nativeAd布局已经添加到nativeLayout中，所以要先getNativeLayout()来初始化，才能addView
             */
            getNativeLayout().addView(mAdView);

            mAdViewTitle = mAdView.findViewById(R.id.native_title);
            mAdViewContent = mAdView.findViewById(R.id.native_text);
            mAdViewButton = mAdView.findViewById(R.id.native_cta);
            mAdViewMainImage = mAdView.findViewById(R.id.native_main_image);

            mAdViewButton.setClickable(false);
        }

        setOnInstallListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click is reported only when the item is set and valid.
                if (mItem != null && mItem.isValid()) {
                    MeltenoGameShow.setNativeIsClicked(mItem.tag, mItem.appPackage, mItem.storeURL, getToken());
                }
            }
        });
    }

    protected RelativeLayout.LayoutParams getAdLayoutParams() {
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // The side is the shorter screen dimension minus 10 dp; for example, 1080x1920 at density
        // 3 gives 1080 - 30 = 1050 px, centered both ways.
        int size = Math.min(width, height) - FGHelper.dipsToIntPixels(SPACE_X, mContext);
        RelativeLayout.LayoutParams pm = new RelativeLayout.LayoutParams(size, size);
        pm.addRule(RelativeLayout.CENTER_HORIZONTAL);
        pm.addRule(RelativeLayout.CENTER_VERTICAL);
        return pm;
    }

    protected RelativeLayout.LayoutParams getNativeAdLayoutParams(int width, int height) {
        RelativeLayout.LayoutParams pm = new RelativeLayout.LayoutParams(width, height);
        int marginX = FGHelper.dipsToIntPixels(MARGIN_X, mContext);

        // This applies a 5 dp margin on all four sides.
        pm.bottomMargin = pm.topMargin = FGHelper.dipsToIntPixels(MARGIN_Y, mContext);

        pm.leftMargin = marginX;
        pm.rightMargin = marginX;
        return pm;
    }
}
