package com.norvotix.base.ui.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

import unnamed.AndroidUtils;

public class GProgressBar extends ProgressBar {

	/**
	 * Animates the progress image offset between two progress values
	 */
	final static class ProgressAnimation extends Animation {
		/**
		 * The bar is held weakly, and applyTransformation skips the frame once it has been
		 * collected.
		 */
		final WeakReference<GProgressBar> barRef;
		int fromProgress, toProgress;

		public ProgressAnimation(GProgressBar bar) {
			this.barRef = new WeakReference<GProgressBar>(bar);
			setDuration(500);
			setInterpolator(new AccelerateDecelerateInterpolator());
			fromProgress = 0; toProgress = 0;
		}
		@Override protected final void applyTransformation (float interpolatedTime, Transformation t) {
			GProgressBar bar = barRef.get();
			if (bar != null) {
				// The offset follows the interpolated progress. Going from 2 to 4,
				// interpolatedTime 0.5 draws the image at progress 3.
				bar.updateOffset(fromProgress, (toProgress - fromProgress) * interpolatedTime);
				bar.invalidate();
			}
		}
		@Override
		public final void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
		}
	}

	private ProgressAnimation animation;
	private Bitmap progressImage;
	private int imageResId, imageOffset;
	private Rect imageBounds;
	private boolean rtl;

	public GProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public GProgressBar(Context context) {
		super(context);
		init();
	}
	public GProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	@TargetApi(21)
	public GProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	/**
	 * Initialize default properties and animation properties
	 */
	private void init() {
		progressImage = null;
		imageResId = R.drawable.bg_progress_l;
		imageBounds = null;
		imageOffset = 0;
		animation = new ProgressAnimation(this);
		rtl = AndroidUtils.isRtl(this);
	}

	/**
	 * Update pixel position of the image for the given progress
	 * @param progressPassed - integer part of progress (eg.: 3 out of 5)
	 * @param progressFraction - fractionary part of progress
	 */
	private void updateOffset(int progressPassed, float progressFraction) {
		// obtain max
		int max = getMax();
		// max - 1 is a divisor below, so max must exceed 1. Until the width is measured, the
		// offset stays 0.
		if (max > 1 && getWidth() > 0) { // progress isn't 0 or 1, and we have geometries
			int imgWidth = progressImage != null ? progressImage.getWidth() : 0;
			float totalProgress = progressPassed + progressFraction;
			// Equals totalProgress / (max - 1) * (width - imgWidth). With max 5, width 400 and a
			// 40 px image, progress 2 gives 180, and progress 4 puts the image's right edge on the
			// view's right edge.
			imageOffset = Math.round(
					totalProgress / (max - 1) * getWidth() -
					(float) imgWidth / (max - 1) * totalProgress);
		} else
			imageOffset = 0;
	}

	/**
	 * Load the image scaled to fit the bounds
	 * @param bounds - area the image is fitted into
	 * @param imageResId - drawable resource to load
	 */
	private void loadScaledImage(Rect bounds, int imageResId) {
		Bitmap b = BitmapFactory.decodeResource(getResources(), imageResId);
		// A uniform scale that fits the whole bitmap inside bounds. A 100x50 bitmap in 400x40
		// bounds scales by 0.8 to 80x40.
		float instantScale = Math.min(
				(float) (bounds.width()) / b.getWidth(),
				(float) (bounds.height()) / b.getHeight());
		Rect scaledRect = new Rect(0, 0,
				Math.round(b.getWidth() * instantScale),
				Math.round(b.getHeight() * instantScale));
		progressImage = Bitmap.createScaledBitmap(b, scaledRect.width(), scaledRect.height(), false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		synchronized(this) {
			super.onDraw(canvas);
			if (progressImage != null) {
				// In RTL the offset is measured from the right edge, so the image moves leftward
				// as progress grows.
				if (rtl)
					canvas.drawBitmap(progressImage, getWidth() - imageOffset - progressImage.getWidth(), 0, null);
				else
					canvas.drawBitmap(progressImage, imageOffset, 0, null);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0)
			if (w != oldw || h != oldh) {
				imageBounds = new Rect(0, 0, w, h);
				// A negative resource id means no image is drawn.
				if (imageResId >= 0)
					loadScaledImage(imageBounds, imageResId);
				else
					progressImage = null;
				// Places the image at rest for the new width.
				updateOffset(getProgress(), 0);
			}
	}

	@Override
	public void setProgress(int progress) {
		synchronized(this) {
			// start animation only if differs from current progress
			int oldProgress = getProgress();
			super.setProgress(progress);
			// animation is still null when setProgress runs from the ProgressBar constructor,
			// before init(). Such calls snap to position without animating.
			if (animation != null && oldProgress != progress) {
				// execute animation from current state to target progress
				animation.fromProgress = oldProgress;
				animation.toProgress = progress;
				startAnimation(animation);
			} else {
				// Progress is unchanged, so any running animation stops and the image is drawn at
				// its exact position.
				clearAnimation();
				// set progress and offset drawing to true value, no animation
				updateOffset(progress, 0);
				invalidate();
			}
		}
	}

	public void setProgressImageResId(int imageResId) {
		this.imageResId = imageResId;
		// Before the first size change imageBounds is null, and onSizeChanged loads the image once
		// it is set.
		if (imageBounds != null && imageResId >= 0)
			loadScaledImage(imageBounds, imageResId);
		else
			progressImage = null;
	}


}
