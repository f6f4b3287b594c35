/*
 * Button with rounded corners, a shadow or elevation, a ripple drawn on touch and an optional
 * square shape. Below API 21 a shadow painter is created, and each background set through the
 * overridden setters is wrapped in a ShadowInsetDrawable that uses the painter's padding. From API
 * 21 the platform elevation is used and backgrounds pass through unchanged. Touch events and
 * drawing go to a RippleController, whose clip path is rebuilt in onSizeChanged as a rounded
 * rectangle inside the shadow padding.
 */
package com.norvotix.base.ui.components;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;

import unnamed.AndroidUtils;
import unnamed.RippleController;
import unnamed.RoundRectShadowPainter;
import unnamed.ShadowInsetDrawable;
import unnamed.ShadowPainter;

public class MaterialButton extends AppCompatButton {

	private float cornerRadius;
	private int elevation;
	private boolean square;
	private RippleController touchHandler;
	private boolean wrapBackground = false;
	private ShadowPainter shadowHelper;

	public MaterialButton(Context context) {
		super(context);
		init(context, null, 0);
	}

	public MaterialButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public MaterialButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		// Backgrounds set by the parent constructors arrive while this flag is still false; from
		// here on the setters wrap. Below API 21 the existing background is wrapped explicitly a
		// few lines down.
		wrapBackground = true;

		// Attributes are read by index from the CSiriusMaterialButton styleable, with that style
		// as the default, so each index must match the declared attribute order.
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.CSiriusMaterialButton, defStyle, R
				.style.CSiriusMaterialButton);

		cornerRadius = (float) ta.getDimensionPixelSize(1,
				getResources().getDimensionPixelSize(R.dimen.shadow_corner_radius));
		elevation = ta.getDimensionPixelSize(0, getResources()
				.getDimensionPixelSize(R.dimen.shadow_elevation));

		int rippleDuration = ta.getResourceId(2, android.R.color.transparent);
		boolean tapOutside = ta.getBoolean(3, false);

		square = ta.getBoolean(4, false);

		ta.recycle();

		AndroidUtils.setHardwareLayer(this, true);
		if (Build.VERSION.SDK_INT < 21) {
			shadowHelper = new RoundRectShadowPainter(getResources(),
					cornerRadius, elevation);
			// Wraps whatever background the parent constructors installed.
			applyBackground(getBackground());
		} else {
			setElevation(elevation);
		}

		int touchColor = AndroidUtils.getCompatColor(context, R.color.ripple_bg_accent);
		touchHandler = new RippleController(this, touchColor, rippleDuration, tapOutside);
		// When tapOutside is set, the controller also receives long clicks.
		if (tapOutside)
			setOnLongClickListener(touchHandler);
	}

	/**
	 * Wraps the drawable with the {@code ShadowInsetDrawable} and
	 * applies the drawable to the view.
	 *
	 * @param d - drawable to apply
	 */
	@SuppressLint("NewApi")
	private void applyBackground(Drawable d) {
		// setBackground is overridden as well, but wrapDrawable skips a drawable that is already
		// wrapped, so the shadow is applied only once.
		d = wrapDrawable(d);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setBackground(d);
		} else {
			setBackgroundDrawable(d);
		}
	}

	/**
	 * Wraps the drawable with the {@code ShadowInsetDrawable}.
	 *
	 * @param d - drawable to wrap
	 * @return the wrapped drawable, or {@code d} unchanged when no wrapping is needed
	 */
	private Drawable wrapDrawable(Drawable d) {
		// No wrapping happens when there is no shadow painter, as from API 21, or when d is
		// already a ShadowInsetDrawable.
		if (!(shadowHelper == null || d instanceof ShadowInsetDrawable)) {
			Rect padding = new Rect();
			shadowHelper.getPadding(padding);
			d = new ShadowInsetDrawable(d, shadowHelper, padding);
		}

		return d;
	}

	public final void startRipple(int color, int duration, Animation.AnimationListener listener, boolean tapOutside) {
		touchHandler.showRipple(color, duration, 1000, listener, tapOutside);
	}

	@Override
	public void clearAnimation() {
		super.clearAnimation();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The ripple is drawn before the text, so the label stays on top of it.
		touchHandler.draw(canvas);
		super.onDraw(canvas);
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (square) {
			// A square button takes the smaller spec size for both sides: 200 x 120 becomes 120 x
			// 120.
			int largeSide = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(largeSide, MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(largeSide, MeasureSpec.EXACTLY);

			Point p = new Point(widthMeasureSpec, heightMeasureSpec);
			super.onMeasure(p.x, p.y);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (oldw != w || oldh != h) {
			Path clipPath = new Path();
			Rect padding = new Rect(0, 0, 0, 0);
			// From API 21 there is no painter and the padding stays 0, so the clip covers the
			// whole view.
			if (shadowHelper != null) {
				shadowHelper.getPadding(padding);
			}

			// The clip path limits the ripple to the button face inside the shadow.
			RectF rect = new RectF(padding.left, padding.top, w - padding.right, h - padding.bottom);
			clipPath.addRoundRect(rect, cornerRadius, cornerRadius,
					Path.Direction.CW);
			touchHandler.clipPath = clipPath;
		}
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent e) {
		// A disabled button shows no ripple, but the parent still handles the event and its result
		// is returned.
		if (isEnabled()) {
			touchHandler.onTouchEvent(e);
		}
		return super.onTouchEvent(e);
	}

	@Override
	@TargetApi(16)
	public void setBackground(Drawable d) {
		if (wrapBackground) {
			d = wrapDrawable(d);
			super.setBackground(d);
		} else {
			super.setBackground(d);
		}
	}

	@Override
	public void setBackgroundColor(int color) {
		ColorDrawable d = new ColorDrawable(color);
		if (wrapBackground) {
			applyBackground(d);
		} else {
			super.setBackgroundColor(color);
		}
	}

	@Override
	public void setBackgroundDrawable(Drawable d) {
		if (wrapBackground) {
			d = wrapDrawable(d);
			super.setBackgroundDrawable(d);
		} else {
			super.setBackgroundDrawable(d);
		}
	}

	@Override
	public void setBackgroundResource(int resId) {
		// Wrapping needs the drawable itself, so the resource is resolved here instead of passing
		// the id on.
		Drawable d = AndroidUtils.getDrawable2(getResources(), resId);
		if (wrapBackground) {
			applyBackground(d);
		} else {
			super.setBackgroundResource(resId);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}

	public void setIsSquare(boolean square) {
		// Takes effect at the next measure pass; no layout is requested here.
		this.square = square;
	}

}
