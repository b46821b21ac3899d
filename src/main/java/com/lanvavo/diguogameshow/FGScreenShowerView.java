/*
 * Shows a single full-screen interstitial image decoded from the item's localImagePath into an
 * inflated layout. show() decodes the image first; with no item, an empty path or a file that does
 * not decode, it reports onClose and finishes the activity without attaching the view. Otherwise
 * it wires the image and the close button, attaches the view and reports onDisplay. Tapping the
 * image reports onClick and then onClose, while the close button reports onClose only, and both
 * finish the activity.
 */
package com.lanvavo.diguogameshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class FGScreenShowerView extends FGScreenShowerBaseView {
    private ImageButton mCloseButton;
    private ImageView   mMainImageView;
    /**
     * Kept so onDestroy can recycle it; show() also tests it to decide whether to go on.
     */
    private Bitmap      mMainBitmap = null;

    public FGScreenShowerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    private void onShow() {
        if (mCallbackListener != null) {
            mCallbackListener.onDisplay();
        }
    }

    /**
     * Used for every exit, so the listener hears onClose before the activity is told to finish.
     */
    private void onHide() {
        if (mCallbackListener != null) {
            mCallbackListener.onClose();
        }

        mActivity.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (null != mMainBitmap) {
            mMainBitmap.recycle();
            mMainBitmap = null;
        }
    }

    @Override
    public void show() {
        super.show();

        // load bitmaps
        if ((this.getItem() != null) && !TextUtils.isEmpty(this.getItem().localImagePath)) {
            mMainBitmap = BitmapFactory.decodeFile(this.getItem().localImagePath);
        }

        if (null == mMainBitmap) {
            onHide();
            return;
        }

        mCloseButton = findViewById(R.id.interstitial_close);
        mMainImageView = findViewById(R.id.interstitial_imageView);

        mMainImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCallbackListener != null) {
                    mCallbackListener.onClick();
                }

                onHide();
            }
        });

        mCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onHide();
            }
        });

        mMainImageView.setImageBitmap(mMainBitmap);

        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        // Attached only once the bitmap is known to be valid, and onDisplay follows the
        // attachment.
        mActivity.addContentView(this, layoutParam);

        onShow();
    }
}
