/*
 * Adds to the library's zoomable view a copy of the latest touch event, which the single-tap
 * listener reads for the tap position, and zooming to the maximum or minimum scale about the view
 * centre using the library's zoom limits and animation duration.
 */
package com.garrara.rainbowbr.components.draftcontract;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class CabDContractImageView extends ImageViewTouch {

    private MotionEvent mLastTouchEvent;

    public CabDContractImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The library's single-tap listener gets no event, so the last touch is kept for its position.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A copy is kept because the event passed in may be reused after dispatch; the previous
        // copy is recycled first.
        if (mLastTouchEvent != null) mLastTouchEvent.recycle();
        mLastTouchEvent = MotionEvent.obtain(event);
        return super.onTouchEvent(event);
    }

    public MotionEvent getLastTouchEvent() {
        return mLastTouchEvent;
    }

    public void zoomToMaxScale() {
        PointF center = getCenter();
        zoomTo(mMaxZoom, center.x, center.y, mDefaultAnimationDuration);
    }

    public void zoomToMinScale() {
        PointF center = getCenter();
        zoomTo(mMinZoom, center.x, center.y, mDefaultAnimationDuration);
    }
}
