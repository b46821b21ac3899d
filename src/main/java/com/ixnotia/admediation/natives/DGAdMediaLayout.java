package com.ixnotia.admediation.natives;

import android.content.Context;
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
        this(context, null);
    }

    public DGAdMediaLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public DGAdMediaLayout(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        // -1 is MATCH_PARENT for both width and height, so the image fills the layout. CENTER_CROP
        // then crops the picture instead of letterboxing it.
        LayoutParams layoutParams = new LayoutParams(-1, -1);
        layoutParams.addRule(CENTER_IN_PARENT);
        this.mMainImageView = new ImageView(context);
        this.mMainImageView.setLayoutParams(layoutParams);
        this.mMainImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(this.mMainImageView);
        // Color 0 has zero alpha, so the layout itself stays transparent behind the image.
        setBackgroundColor(0);
    }

    public void setMainImageDrawable(@NonNull Drawable drawable) {
        this.mMainImageView.setImageDrawable(drawable);
    }

    @Nullable
    public ImageView getMainImageView() {
        return this.mMainImageView;
    }

}
