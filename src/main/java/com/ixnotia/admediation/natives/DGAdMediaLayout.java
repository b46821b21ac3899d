/*
 * A RelativeLayout that holds a single ImageView, built in the constructor to fill the whole
 * layout, into which a main image can be set and from which that view can be fetched. Both shorter
 * constructors chain to the three-argument one, so every way of creating the layout builds and
 * adds the image view.
 */
package com.ixnotia.admediation.natives;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class DGAdMediaLayout extends RelativeLayout {
    @NonNull
    private ImageView mMainImageView;

    public DGAdMediaLayout(Context context) {
        // Passes a null attribute set, which then chains on with a default style of 0.
        this(context, null);
    }

    public DGAdMediaLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public DGAdMediaLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // The image fills the layout both ways. CENTER_CROP then crops the picture instead of
        // letterboxing it.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.addRule(CENTER_IN_PARENT);
        this.mMainImageView = new ImageView(context);
        this.mMainImageView.setLayoutParams(layoutParams);
        this.mMainImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(this.mMainImageView);
        // The layout itself stays transparent behind the image.
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Only the inner view keeps the drawable; the layout stores no reference of its own.
     */
    public void setMainImageDrawable(@NonNull Drawable drawable) {
        this.mMainImageView.setImageDrawable(drawable);
    }

    /**
     * Returns the image view made in the constructor, which is never reassigned afterwards, so in
     * practice the result is not null.
     */
    @Nullable
    public ImageView getMainImageView() {
        return this.mMainImageView;
    }

}
