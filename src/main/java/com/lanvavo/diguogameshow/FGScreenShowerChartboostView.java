/*
 * Builds an interstitial ad screen at runtime inside the inflated content layout. show() attaches
 * the view to the activity and decodes the ad image. It then picks the frame drawable whose aspect
 * ratio is nearest to that image and sizes the frame, the ad button, an optional checkbox bar and
 * the close button from the screen width and the frame's scale. doShowAnimation fades in the mask
 * and reports onDisplay. A tap on the ad or on the close button goes through click() or close(),
 * which lock both buttons, finish the activity, apply the checkbox choice and notify the listener.
 * Each decoded bitmap is kept in a field so onDestroy can recycle it.
 */
package com.lanvavo.diguogameshow;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FGScreenShowerChartboostView extends FGScreenShowerBaseView {

    /**
     * Extra factor applied on top of the frame scale to the tick image and to the box that holds
     * it. At a frame scale of 0.7 the tick is drawn at 1.5 x 0.7 = 1.05 of its pixel size, so it
     * can overhang the checkbox.
     */
    static final float scaleCheck = 1.5f;

    private ImageView   mAdContentView;
    private ImageButton mAdPageButton;
    private ImageButton mCloseButton;

    /**
     * Tick drawn over the checkbox; its visibility is the toggle state that the click listener
     * reads.
     */
    private ImageView   mCheckView;

    // 图像bitmap
    private Bitmap mAdImage      = null;
    /**
     * These fields and mAdImage above exist only so onDestroy can recycle them. mAdImage is the
     * decoded ad file and mContentImage the frame; the rest belong to the checkbox bar and the
     * close button.
     */
    private Bitmap mContentImage = null;
    private Bitmap mCloseImage   = null;
    private Bitmap mBarImage     = null;
    private Bitmap mTextImg      = null;
    private Bitmap mCheckImg     = null;
    private Bitmap mCheckboxImg  = null;

    /**
     * Bound to the main looper, so the delayed fade posted in doShowAnimation runs on the UI
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Mirrors the tick's visibility; when it is true at click or close time, interstitials are
     * switched off through MeltenoGameShow.
     */
    private boolean mChecked = false;

    public FGScreenShowerChartboostView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Recycles each bitmap that was loaded and nulls its field. Bitmaps that were never decoded
     * are skipped, such as the checkbox images when the check option is off, and a repeated call
     * recycles nothing twice.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mAdImage) {
            mAdImage.recycle();
            mAdImage = null;
        }

        if (null != mContentImage) {
            mContentImage.recycle();
            mContentImage = null;
        }

        if (null != mCloseImage) {
            mCloseImage.recycle();
            mCloseImage = null;
        }

        if (null != mBarImage) {
            mBarImage.recycle();
            mBarImage = null;
        }

        if (null != mTextImg) {
            mTextImg.recycle();
            mTextImg = null;
        }

        if (null != mCheckImg) {
            mCheckImg.recycle();
            mCheckImg = null;
        }

        if (null != mCheckboxImg) {
            mCheckboxImg.recycle();
            mCheckboxImg = null;
        }
    }

    /**
     * Sizes a view to a bitmap's pixel size times scale, truncating to int; a 40x30 bitmap at 0.5
     * gives 20x15. A null bitmap falls back to WRAP_CONTENT.
     */
    protected RelativeLayout.LayoutParams buildParams(Bitmap origImage, float scale) {
        float width = 0, height = 0;
        if (origImage != null) {
            width = origImage.getWidth() * scale;
            height = origImage.getHeight() * scale;
            return new RelativeLayout.LayoutParams((int)width, (int)height);
        } else {
            return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Builds the checkbox bar under the ad frame. The bar image is chosen by the same ratio key as
     * the frame and scaled by the frame scale. It holds a centred row with the checkbox, its tick
     * and a text image, and it aligns to the bottom of the sibling with id
     * cbInterstitialAdContent.
     */
    protected void addCheckBoxLayout(float density, float scale, float ratio) {
        // ratio must be one of the keys below (the nearest ratio picked in show())
        Map<Float, Integer> imageMap = new HashMap<Float, Integer>();
        imageMap.put(9.0f/14.0f, R.drawable.ui_k900_1400_1);
        imageMap.put(9.0f/16.0f, R.drawable.ui_k900_1600_1);
        imageMap.put(56.0f/75.0f, R.drawable.ui_k1120_1500_1);
        imageMap.put(75.0f/56.0f, R.drawable.ui_k1500_1120_1);
        imageMap.put(39.0f/18.75f, R.drawable.ui_k1560_750_1);
        imageMap.put(16.0f/9.0f, R.drawable.ui_k1600_900_1);

        Integer resId = imageMap.get(ratio);
        Bitmap checkBar = BitmapFactory.decodeResource(mActivity.getResources(), resId);
        mBarImage = checkBar;

        ImageView checkBarView = new ImageView(mActivity);
        checkBarView.setImageBitmap(checkBar);

        // The height follows the bar's own aspect ratio from the scaled width; a 600x80 bar at
        // scale 0.5 becomes 300x40.
        final float newWidth = checkBar.getWidth() * scale;
        final float newHeight = newWidth * checkBar.getHeight()/checkBar.getWidth();

        RelativeLayout layout = new RelativeLayout(mActivity);
        RelativeLayout.LayoutParams checkLayoutParams = new RelativeLayout.LayoutParams((int)newWidth, (int)newHeight);
        checkLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        checkLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.cbInterstitialAdContent);
        // A negative bottom margin of 7dp lets the bar hang below the frame's bottom edge; at
        // density 3 that is -21 px.
        checkLayoutParams.setMargins(0, 0, 0, (int)(density * -7));
        layout.setLayoutParams(checkLayoutParams);
        layout.addView(checkBarView);

        Bitmap checkTextSrc = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.check_text);
        ImageView checkTextView = new ImageView(mActivity);
        checkTextView.setImageBitmap(checkTextSrc);
        checkTextView.setLayoutParams(buildParams(checkTextSrc, scale));
        mTextImg = checkTextSrc;

        Bitmap checkImgSrc = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.check);
        mCheckView = new ImageView(mActivity);
        mCheckView.setImageBitmap(checkImgSrc);
        // Starts hidden, so the option begins unchecked, matching mChecked's false default.
        mCheckView.setVisibility(View.INVISIBLE);
        mCheckView.setLayoutParams(buildParams(checkImgSrc, scaleCheck * scale));
        mCheckImg = checkImgSrc;

        Bitmap checkBoxSrc = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.check_box);
        ImageView checkBoxView = new ImageView(mActivity);
        RelativeLayout.LayoutParams boxParams = buildParams(checkBoxSrc, scale);
        boxParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        checkBoxView.setLayoutParams(boxParams);
        checkBoxView.setImageBitmap(checkBoxSrc);
        checkBoxView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mCheckboxImg = checkBoxSrc;

        RelativeLayout checkItemLayout = new RelativeLayout(mActivity);
        // The container is 1.5 times the scaled checkbox, so the enlarged tick has room while the
        // box stays centred in it.
        RelativeLayout.LayoutParams itemLayoutParams = buildParams(checkBoxSrc, scaleCheck * scale);
        itemLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        checkItemLayout.setLayoutParams(itemLayoutParams);

        checkItemLayout.addView(checkBoxView);
        checkItemLayout.addView(mCheckView);
        checkItemLayout.setClickable(true);
        checkItemLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles by reading the tick's visibility and keeps mChecked in step with it.
                if (View.INVISIBLE == mCheckView.getVisibility()) {
                    mChecked = true;
                    mCheckView.setVisibility(View.VISIBLE);
                } else {
                    mChecked = false;
                    mCheckView.setVisibility(View.INVISIBLE);
                }
            }
        });

        LinearLayout realLayout = new LinearLayout(mActivity);
        realLayout.setGravity(Gravity.CENTER);
        realLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The row height comes from the enlarged tick. Its width equals the bar width, so the
        // gravity-centred box and text sit in the middle of the bar.
        int height = (int)(checkImgSrc.getHeight() * scale * scaleCheck);
        realLayout.setLayoutParams(new LinearLayout.LayoutParams((int) newWidth, height));
        realLayout.addView(checkItemLayout);
        realLayout.addView(checkTextView);

        RelativeLayout checkLayout = new RelativeLayout(mActivity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        checkLayout.setLayoutParams(params);
        checkLayout.addView(realLayout);

        layout.addView(checkLayout);

        ((RelativeLayout)findViewById(R.id.ScreenChartboostContentLayout)).addView(layout);
    }

    /**
     * Adds this view to the activity first and then builds the frame, ad button, checkbox and
     * close button. On OutOfMemoryError, or an image that does not decode, it removes itself and
     * finishes the activity without any callback.
     */
    @Override
    public void show() {
        super.show();

        try {
            // Read once here; it decides both the frame width and whether the checkbox bar is
            // built.
            boolean checkable = MeltenoGameShow.isInterstitialCheckEnable();

            FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            // Attached before anything else so that the failure paths below can detach this view
            // through getParent().
            mActivity.addContentView(this, layoutParam);

            DisplayMetrics metrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float density = metrics.density;
            int displayWidth = metrics.widthPixels;

            // A localImagePath that does not decode ends the show as an OutOfMemoryError below does.
            Bitmap adContentSrc = BitmapFactory.decodeFile(getItem().localImagePath);
            if (adContentSrc == null) {
                ((ViewGroup) getParent()).removeView(this);
                mActivity.finish();
                return;
            }
            // Width over height of the ad image, used only to choose the frame; a 1000x600 image
            // gives 1.667.
            final float bitmapRatio = (float)adContentSrc.getWidth() / adContentSrc.getHeight();

            ImageButton adButton = new ImageButton(mActivity);
            adButton.setBackgroundDrawable(new BitmapDrawable(adContentSrc));
            mAdImage = adContentSrc;

            // Frame drawables keyed by their width-to-height ratio; the same keys index the bar
            // drawables in addCheckBoxLayout.
            Map<Float, Integer> imageMap = new HashMap<Float, Integer>();
            imageMap.put(9.0f/14.0f, R.drawable.ui_k900_1400);
            imageMap.put(9.0f/16.0f, R.drawable.ui_k900_1600);
            imageMap.put(56.0f/75.0f, R.drawable.ui_k1120_1500);
            imageMap.put(75.0f/56.0f, R.drawable.ui_k1500_1120);
            imageMap.put(39.0f/18.75f, R.drawable.ui_k1560_750);
            imageMap.put(16.0f/9.0f, R.drawable.ui_k1600_900);

            // pick the frame whose aspect ratio is closest to the ad image
            Set<Float> keySet = imageMap.keySet();
            Float nearestRatio = 0f;
            // The large starting difference lets the first key win the first comparison, so
            // nearestRatio ends as an exact key of the map. On a tie, the key the HashMap yields
            // first is kept. For 1.667 the differences are about 0.111 to 16/9, 0.327 to 75/56 and
            // 0.413 to 39/18.75, so 16/9 is chosen.
            float diff = 0xFFFF;
            for (Float ratio : keySet) {
                float newDiff = 0f;
                newDiff = ratio - bitmapRatio;
                if (newDiff < 0) {
                    newDiff = -newDiff;
                }

                if (newDiff < diff) {
                    diff = newDiff;
                    nearestRatio = ratio;
                }
            }

            Integer resId = imageMap.get(nearestRatio);
            Bitmap contentImgSrc = BitmapFactory.decodeResource(mActivity.getResources(), resId);

            mAdContentView = new ImageView(mActivity);

            float dWidth = 0f;
            if (checkable) {
                // The frame spans 70.8% of the screen width when the checkbox bar is shown and 92%
                // otherwise; on a 1080 px screen that is about 764.6 or 993.6 px.
                dWidth = 0.708f * displayWidth;
            } else {
                dWidth = 0.92f * displayWidth;
            }

            // The height uses the chosen frame ratio rather than the ad image's own, so 764.6 at
            // 16/9 gives about 430.1 px.
            float dHeight = dWidth / nearestRatio;
            float imgWidth = contentImgSrc.getWidth();
            mAdContentView.setImageBitmap(contentImgSrc);
            RelativeLayout.LayoutParams contentParam = new RelativeLayout.LayoutParams((int)dWidth, (int)dHeight);
            contentParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
            contentParam.addRule(RelativeLayout.CENTER_VERTICAL);
            mAdContentView.setLayoutParams(contentParam);
            // This id is the anchor that the checkbox bar and the close button align to.
            mAdContentView.setId(R.id.cbInterstitialAdContent);

            ((RelativeLayout)findViewById(R.id.ScreenChartboostContentLayout)).addView(mAdContentView);

            // Ratio of the on-screen frame width to the frame bitmap's pixel width. The bar,
            // checkbox and close button images are all scaled by it so they stay in proportion to
            // the frame.
            final float scale = dWidth/imgWidth;
            mContentImage = contentImgSrc;

            if (checkable) {
                addCheckBoxLayout(density, scale, nearestRatio);
            }

            float adBtnWidth = 0f;
            if (checkable) {
                // The ad button is inset from the frame on each side by 4.3% of the screen width
                // when checkable, or 5.5% otherwise. On 1080 px that gives about 764.6 - 92.9 =
                // 671.8 or 993.6 - 118.8 = 874.8 px.
                adBtnWidth = dWidth - (0.043f * displayWidth * 2);
            } else {
                adBtnWidth = dWidth - (0.055f * displayWidth * 2);
            }

            // The ad image is stretched to the frame's ratio rather than its own, so it fills the
            // inner area exactly.
            final float adBtnHeight = adBtnWidth / nearestRatio;

            RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams((int)adBtnWidth, (int)adBtnHeight);
            adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            adParams.addRule(RelativeLayout.CENTER_VERTICAL);
            adButton.setLayoutParams(adParams);

            ((RelativeLayout)findViewById(R.id.ScreenChartboostContentLayout)).addView(adButton);
            adButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    click();
                }});

            mAdPageButton = adButton;

            Bitmap closeSrc = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ui_k_x1);
            ImageButton closeButton = new ImageButton(mActivity);
            closeButton.setBackgroundDrawable(new BitmapDrawable(closeSrc));

            // The close button is drawn at 80% of the frame scale.
            float closeBtnWidth = closeSrc.getWidth() * scale * 0.8f;
            float closeBtnHeight = closeSrc.getHeight() * scale * 0.8f;
            RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams((int)closeBtnWidth, (int)closeBtnHeight);
            closeParams.addRule(RelativeLayout.ALIGN_TOP, R.id.cbInterstitialAdContent);
            closeParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.cbInterstitialAdContent);
            // The top margin lowers the close button by 30% of its height. The negative right
            // margin pushes it 10% of its width past the frame's right edge.
            closeParams.setMargins(0,  (int)(closeBtnHeight * 0.3f), -(int)(closeBtnWidth * 0.1f), 0);
            closeButton.setLayoutParams(closeParams);

            ((RelativeLayout)findViewById(R.id.ScreenChartboostContentLayout)).addView(closeButton);
            closeButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    close();
                }});

            mCloseButton = closeButton;
            mCloseImage = closeSrc;

            doShowAnimation();

        } catch(OutOfMemoryError e) {
            e.printStackTrace();
            // Only requests a collection of the partly built images before the view is detached
            // and the activity finishes.
            System.gc();

            ViewGroup parent = (ViewGroup) getParent();
            parent.removeView(this);

            mActivity.finish();
        }
    }

    /**
     * Sets the mask fully transparent, then after 300 ms fades it to black at alpha 120 of 255
     * over 600 ms. onDisplay is queued on the UI thread straight away without waiting for the
     * fade.
     */
    private void doShowAnimation() {
        final int colorFrom = Color.argb(0, 0, 0, 0);
        final int colorTo = Color.argb(120, 0, 0, 0);

        final Button mask = findViewById(R.id.ScreenChartboostMaskView);
        mask.setBackgroundColor(colorFrom);

        mHandler.postDelayed(new Runnable() {
            public void run() {
                ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                anim.setDuration(600);
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animator) {
                        mask.setBackgroundColor((Integer) animator.getAnimatedValue());
                    }
                });
                anim.start();
            }}, 300);

        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mCallbackListener != null) {
                    mCallbackListener.onDisplay();
                }
            }});
    }

    /**
     * There is no fade-out: the mask is hidden at once and the hosting activity is asked to
     * finish.
     */
    private void doHideAnimation() {
        final Button mask = findViewById(R.id.ScreenChartboostMaskView);
        mask.setVisibility(View.INVISIBLE);

        mActivity.finish();
    }

    /**
     * Both buttons are disabled first, so a further tap on either cannot run click() or close()
     * again while the activity is finishing. The checkbox choice is applied and the listener
     * notified only after finish() has been requested.
     */
    private void click() {
        mAdPageButton.setEnabled(false);
        mCloseButton.setEnabled(false);

        doHideAnimation();

        if (mChecked) {
            MeltenoGameShow.setInterstitialEnable(false);
        }

        if (mCallbackListener != null) {
            mCallbackListener.onClick();
        }
    }

    /**
     * Follows the same sequence as click(), but ends with onClose instead of onClick.
     */
    private void close() {
        mAdPageButton.setEnabled(false);
        mCloseButton.setEnabled(false);

        doHideAnimation();

        if (mChecked) {
            MeltenoGameShow.setInterstitialEnable(false);
        }

        if (mCallbackListener != null) {
            mCallbackListener.onClose();
        }
    }
}
