/*
 * Frame layout that sizes itself at a 1.91 ratio of the smaller available side, wide in landscape
 * and short in portrait, and then shrinks to fit both limits. The orientation is read only once,
 * at construction.
 */
package com.norvotix.base.ui.components;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import unnamed.AndroidUtils;

public class MVLayout extends FrameLayout {
	private boolean landscape;
	private float aspectRatio;

	public MVLayout(Context context) {
		super(context);
		init(context);
	}

	public MVLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MVLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		landscape = AndroidUtils.isLandscape(context);
		aspectRatio = 1.91f;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int containerWidth = MeasureSpec.getSize(widthMeasureSpec);
		int containerHeight = MeasureSpec.getSize(heightMeasureSpec);
		// The smaller of the two sizes is the base; a size of 0 makes both desired sizes 0.
		int largeSide = Math.min(containerWidth, containerHeight);
		float widthRatio = 1, heightRatio = 1;
		if (landscape)
			widthRatio = aspectRatio;
		else
			heightRatio = 1 / aspectRatio;
		float desiredWidth = largeSide * widthRatio;
		float desiredHeight = largeSide * heightRatio;

		// Each check scales both sides so the ratio holds. Landscape in 1500 x 1000: the base 1000
		// gives 1910 x 1000, the width exceeds 1500, so both sides scale by about 0.785 to 1500 x
		// 785.
		if (containerHeight > 0 && desiredHeight > containerHeight) {
			float ratio = containerHeight / desiredHeight;
			desiredHeight = containerHeight;
			desiredWidth *= ratio;
		}
		if (containerWidth > 0 && desiredWidth > containerWidth) {
			float ratio = containerWidth / desiredWidth;
			desiredHeight *= ratio;
			desiredWidth = containerWidth;
		}

		// Both specs are EXACTLY, so the children are measured against this box.
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(desiredWidth), MeasureSpec.EXACTLY);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(desiredHeight), MeasureSpec.EXACTLY);

		Point p = new Point(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(p.x, p.y);
	}

}
