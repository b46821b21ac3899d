package com.ixnotia.admediation;

import android.content.Context;
import android.graphics.Point;
import android.widget.RelativeLayout;

import com.ixnotia.admediation.common.DGAdConstant;
import com.ixnotia.admediation.common.DGAdDips;
import com.ixnotia.admediation.type.DGAdAnchor;

/**
 * The view a banner placement shows its ad in, placed inside the ads' parent layout (a
 * RelativeLayout): either docked to the top or bottom edge at the banner size, or at a frame.
 */
public class DGAdBannerView extends RelativeLayout {
    /**
     * Banner size in dp, 320x50 unless the host set an adaptive size.
     */
    private static Point sBannerSize = new Point(DGAdConstant.BANNER_WIDTH, DGAdConstant.BANNER_HEIGHT);

    public DGAdBannerView(Context context) {
        super(context);
    }

    /**
     * Width and height in dp; used by banners positioned after this call.
     */
    public static void setBannerSize(Point size) {
        // Null or non-positive sizes are ignored, and the previous size stays.
        if (size != null && size.x > 0 && size.y > 0) {
            // Copied so later changes to the caller's Point do not change the banner size.
            sBannerSize = new Point(size);
        }
    }

    /**
     * Docks the view to the top or bottom edge, aligned to the anchor's side.
     */
    public void setPosition(boolean isTop, DGAdAnchor anchor) {
        Context context = getContext();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                DGAdDips.dipsToIntPixels(sBannerSize.x, context), DGAdDips.dipsToIntPixels(sBannerSize.y, context));
        lp.addRule(isTop ? ALIGN_PARENT_TOP : ALIGN_PARENT_BOTTOM);
        if (anchor == DGAdAnchor.Right) {
            lp.addRule(ALIGN_PARENT_RIGHT);
        } else {
            // Every anchor but Right, null included, centres the banner.
            lp.addRule(CENTER_HORIZONTAL);
        }
        setLayoutParams(lp);
    }

    /**
     * Places the view at a frame in pixels, x from the parent's left edge. y is the distance of
     * the frame's top edge from the parent's top, or, when isTop, from the parent's bottom (the
     * bottom-up coordinates of the game), as DGAdBannerPlacement.setFrame centres it.
     */
    public void setFrame(float x, float y, float width, float height, boolean isTop) {
        // The casts truncate, so a width of 99.9 becomes 99.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) width, (int) height);
        lp.addRule(ALIGN_PARENT_LEFT);
        lp.leftMargin = (int) x;
        if (isTop) {
            lp.addRule(ALIGN_PARENT_BOTTOM);
            // With y = 300, height = 100 and isTop, bottomMargin is 200, which puts the top edge
            // 300 px above the parent's bottom.
            lp.bottomMargin = (int) (y - height);
        } else {
            lp.addRule(ALIGN_PARENT_TOP);
            lp.topMargin = (int) y;
        }
        setLayoutParams(lp);
    }
}
