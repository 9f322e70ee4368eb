package com.garrara.rainbowbr.components.draftcontract;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * Adds animated zooms to the library's zoom limits, centred on the view.
 */
public class CabDContractImageView extends ImageViewTouch {

    public CabDContractImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * mMaxZoom, mMinZoom and mDefaultAnimationDuration come from ImageViewTouch.
     */
    public void zoomToMaxScale() {
        PointF center = getCenter();
        zoomTo(mMaxZoom, center.x, center.y, mDefaultAnimationDuration);
    }

    public void zoomToMinScale() {
        PointF center = getCenter();
        zoomTo(mMinZoom, center.x, center.y, mDefaultAnimationDuration);
    }
}
