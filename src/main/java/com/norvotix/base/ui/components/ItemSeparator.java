/*
 * Draws a thin separator along the bottom of the view, either straight or with a triangular peak
 * that rises to the top edge at the centre. The path is rebuilt from the view size in
 * onSizeChanged and in setSeparatorType, and onDraw only strokes it with the paint set up at
 * construction.
 */
package com.norvotix.base.ui.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import unnamed.AndroidUtils;

public class ItemSeparator extends View {

	public static final class SeparatorType {
		public final static int LINE = 1;
		public final static int PEAK = 2;
		/**
		 * values returns a copy, so callers cannot change this shared array.
		 */
		private final static int[] VALUES = new int[]{ LINE, PEAK };

		public static int[] values() {
			return VALUES.clone();
		}

		protected SeparatorType() {

		}
	}

	private Path path;
	private Paint paint;

	private int separatorType;
	private boolean fullWidth;

	public ItemSeparator(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint(context);
	}

	public ItemSeparator(Context context) {
		super(context);
		initPaint(context);
	}

	public ItemSeparator(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaint(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ItemSeparator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initPaint(context);
	}

	private void updatePath(int width, int height) {
		// Raising the baseline by half the stroke width keeps the stroke inside the bottom edge:
		// height 20 with stroke 4 gives y = 18.
		int y = (int) (height - paint.getStrokeWidth() / 2f);
		float startX = 0;
		float endX = width;
		if (!fullWidth) {
			// Unless fullWidth is set, the line runs from 10% to 90% of the width, for example
			// from 20 to 180 when the width is 200.
			startX = width - width * 0.90f;
			endX = width * 0.90f;
		}
		path.reset();
		path.moveTo(startX, y);
		// Any type other than PEAK or LINE leaves only the moveTo, so nothing is drawn.
		switch(separatorType) {
			case SeparatorType.PEAK:
				// Each leg spans y horizontally and y vertically, giving 45-degree slopes; with
				// width 200 and y 18 the path runs from 20 to 82, up to (100, 0), down to 118 and
				// on to 180.
				path.lineTo(width / 2f - y, y);
				path.lineTo(width / 2f, 0);
				path.lineTo(width / 2f + y, y);
				path.lineTo(endX, y);
				break;
			case SeparatorType.LINE:
				path.lineTo(endX, y);
				break;
		}
	}

	private void initPaint(Context context) {
		setWillNotDraw(false);
		separatorType = SeparatorType.PEAK;
		fullWidth = false;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(AndroidUtils.getCompatColor(context, R.color.grey_400));
		paint.setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.item_separator_width));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.MITER);
		path = new Path();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawPath(path, paint);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh) {
		super.onSizeChanged(width, height, oldw, oldh);
		if (width != oldw || height != oldh)
			updatePath(width, height);
	}

	public void setSeparatorType(int separatorType) {
		this.separatorType = separatorType;
		// Before the first layout the size is 0; onSizeChanged rebuilds the path once a real size
		// arrives.
		updatePath(getWidth(), getHeight());
		invalidate();
	}
}
