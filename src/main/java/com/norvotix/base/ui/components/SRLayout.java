/*
 * Sizes a frame layout to a box based on the smaller of the offered width and height. In landscape
 * the width is scaled by aspectRatio, and in portrait the height is divided by it. The result is
 * then shrunk proportionally to fit the offered size. aspectRatio is fixed at 1 here, so the box
 * is square. The orientation is read once at construction.
 */
package com.norvotix.base.ui.components;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import unnamed.AndroidUtils;

public class SRLayout extends FrameLayout {
    private float aspectRatio;
    private boolean landscape;
    public SRLayout(Context context) {
        super(context);
        initialize(context);
    }

    public SRLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public SRLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
        landscape = AndroidUtils.isLandscape(context);
        aspectRatio = 1f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A portrait offer of 1080x1920 gives smallest 1080, and with ratio 1 a 1080x1080 box.
        float smallest = Math.min(width, height);
        float measuredWidth = (landscape ? aspectRatio : 1f) * smallest;
        float measuredHeight = (!landscape ? 1f / aspectRatio : 1f) * smallest;
        // The size is shrunk proportionally when it exceeds an offered dimension. A size of 0
        // skips the check for that axis.
        if (height > 0 && measuredHeight > height) {
            measuredWidth *= height / measuredHeight;
            measuredHeight = height;
        }
        if (width > 0 && measuredWidth > width) {
            measuredHeight *= width / measuredWidth;
            measuredWidth = width;
        }
        // Both specs are EXACTLY, so children are measured against the fixed box. The Point only
        // carries the two specs.
        Point measuredSize = new Point(MeasureSpec.makeMeasureSpec(Math.round(measuredWidth), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.round(measuredHeight), MeasureSpec.EXACTLY));
        super.onMeasure(measuredSize.x, measuredSize.y);
    }
}
