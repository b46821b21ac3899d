/*
 * A banner view, shared through a singleton, that inflates R.layout.banner and shows the title,
 * first description and icon of an FGAppBannerItem in a fixed 320x50 dp box pinned to a parent
 * edge. setItem sets the text and icon and passes the item's emptiness to setNoContent.
 * setNoContent toggles the children's visibility and the view's clickability through mHasData.
 * Background visibility combines mShowBackground with mHasData, the same way in setNoContent and
 * setShowBackground. A tap anywhere on the view reports a click through
 * MeltenoGameShow.setBannerIsClicked.
 */
package com.lanvavo.diguogameshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FGBannerView extends RelativeLayout {
    /**
     * Created by the first getInstance call; it keeps that caller's Context for all later use.
     */
    private static FGBannerView mInstance;

    // Alignment
    private int mLayoutV = RelativeLayout.ALIGN_PARENT_BOTTOM;
    /**
     * These hold RelativeLayout rule verbs that getBannerLayoutParams applies, and they start at
     * bottom-right to match the params set in the constructor.
     */
    private int mLayoutH = RelativeLayout.ALIGN_PARENT_RIGHT;

    private Context mContext = null;
    private RelativeLayout mBannerLayout = null;

    /* RelativeLayout item */
    private TextView mTitle;
    private TextView mContent;
    private ImageView mIcon;
    private Button mInstall;
    private LinearLayout mBgLayout;

    /**
     * True only after setItem receives a non-empty item; it gates clickability and, when the
     * background is off, background visibility.
     */
    protected boolean mHasData = false;
    protected boolean mShowBackground = true;
    protected Bitmap mAdImage = null;
    protected FGAppBannerItem mItem = null;

    public FGBannerView(Context context) {
        super(context);
        inflateBanner(context);
    }

    /**
     * Only the first call's context is used; later arguments are ignored, and the view starts
     * INVISIBLE until a caller shows it.
     */
    public static synchronized FGBannerView getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new FGBannerView(context);
            mInstance.setVisibility(View.INVISIBLE);
        }
        return mInstance;
    }

    /**
     * An align of 0 means left, 1 means centered, and any other value means right; for example
     * setPosition(true, 1) gives ALIGN_PARENT_TOP with CENTER_IN_PARENT, and params are rebuilt
     * only when either rule changes.
     */
    public void setPosition(boolean top, int align) {
        int lv = top ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM;
        int lh = RelativeLayout.ALIGN_PARENT_RIGHT;

        if (0 == align) {
            lh = RelativeLayout.ALIGN_PARENT_LEFT;
        } else if (1 == align) {
            lh = RelativeLayout.CENTER_IN_PARENT;
        }

        if (mLayoutV != lv || mLayoutH != lh) {
            mLayoutV = lv;
            mLayoutH = lh;
            this.setLayoutParams(getBannerLayoutParams());
        }
    }

    /**
     * The 320x50 dp size becomes pixels for the current density, e.g. 640x100 px at density 2.0.
     */
    protected RelativeLayout.LayoutParams getBannerLayoutParams() {
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320,
                mContext.getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                mContext.getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(mLayoutV);
        // The same as the one-argument addRule above.
        params.addRule(mLayoutH, RelativeLayout.TRUE);
        return params;
    }

    /**
     * mContext must be set before getBannerLayoutParams reads its resources, and the null check
     * keeps the layout from being inflated twice.
     */
    private void inflateBanner(Context context) {
        mContext = context;
        if (null == mBannerLayout) {
            LayoutInflater inflater = LayoutInflater.from(context);
            mBannerLayout = (RelativeLayout) inflater.inflate(R.layout.banner, null);
            this.addView(mBannerLayout);

            mTitle = mBannerLayout.findViewById(R.id.title);
            mContent = mBannerLayout.findViewById(R.id.content);
            mIcon = mBannerLayout.findViewById(R.id.icon);
            mInstall = mBannerLayout.findViewById(R.id.install);
            mBgLayout = mBannerLayout.findViewById(R.id.bg);
            // The button is non-clickable so that taps fall through to the banner's own click
            // listener.
            mInstall.setClickable(false);
        }
        // The banner starts empty, with its children hidden and taps ignored.
        setNoContent(true);
        // RelativeLayout default position is bottom
        this.setLayoutParams(getBannerLayoutParams());

        setOnInstallListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MeltenoGameShow.setBannerIsClicked();
            }
        });
    }

    public FGAppBannerItem getItem() {
        return mItem;
    }

    /*
     * Set BannerView
     */
    public void setItem(FGAppBannerItem item) {
        // The item must be non-null. Only descriptions[0] is shown, and if the image path is empty
        // or fails to decode, the previous icon stays.
        mItem = item;
        setNoContent(mItem.isEmpty());
        mTitle.setText(mItem.name);

        if (item.descriptions != null && item.descriptions.length > 0) {
            mContent.setText(mItem.descriptions[0]);
        } else {
            mContent.setText("");
        }
        if (mItem.localImagePath != null && !TextUtils.isEmpty(mItem.localImagePath)) {
            Bitmap bitmap = BitmapFactory.decodeFile(mItem.localImagePath);
            if (bitmap != null) {
                setAppIconBitmap(bitmap);
            } else {
                Log.e("fungame", "FGBannerView:Bitmap failed!");
            }
        }
    }

    /**
     * A null argument leaves the current text unchanged.
     */
    public void switchContent(String content) {
        if (content != null) {
            mContent.setText(content);
        }
    }

    /**
     * The view takes ownership of the bitmap, and the previous one is recycled before the new one
     * is displayed.
     */
    public void setAppIconBitmap(Bitmap bitmap) {
        // release old image
        if (mAdImage != null) {
            mAdImage.recycle();
        }
        mAdImage = bitmap;
        mIcon.setImageBitmap(mAdImage);
    }

    public void setShowBackground(boolean show) {
        mShowBackground = show;
        if (mShowBackground) {
            mBgLayout.setVisibility(View.VISIBLE);
        } else {
            // With the background disabled, it follows mHasData in the same way as setNoContent.
            int visibility = mHasData ? View.VISIBLE : View.INVISIBLE;
            mBgLayout.setVisibility(visibility);
        }
    }

    public void setOnInstallListener(View.OnClickListener listener) {
        // setOnClickListener makes the view clickable, so clickable is set after it.
        this.setOnClickListener(listener);

        // An empty banner therefore stays unclickable even after a listener is set.
        this.setClickable(mHasData);
    }

    /**
     * Passing true means "no content"; for example, setNoContent(false) makes the children VISIBLE
     * and the banner clickable.
     */
    private void setNoContent(boolean yes) {
        mHasData = !yes;
        this.setClickable(mHasData);
        int visibility = mHasData ? View.VISIBLE : View.INVISIBLE;
        mIcon.setVisibility(visibility);
        mTitle.setVisibility(visibility);
        mContent.setVisibility(visibility);
        mInstall.setVisibility(visibility);

        if (mShowBackground) {
            // background always visible
            mBgLayout.setVisibility(View.VISIBLE);
        } else {
            // background depend on has data
            mBgLayout.setVisibility(visibility);
        }
    }
}
