/*
 * Draws a coloured overlay across the whole layout and erases a circle, rectangle or rounded
 * rectangle over activeRect, leaving one element visible through it. setActiveElement picks the
 * box and shape and fits a given view onto it, and setTextLayout registers a view that
 * updateTextLayoutPosition keeps just above or below that box. On the first layout with a shape
 * other than ANCHOR_TOP, SpotlightAnimation shrinks the hole onto the box, rewriting activeRect on
 * each frame and revealing the text at the end. animationStarted is kept in the saved state, so a
 * restored layout shows the hole at once without animating again.
 */
package com.norvotix.base.ui.components;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

import unnamed.AndroidUtils;
import unnamed.TutorialManager;

public class TutorialLayout extends FrameLayout {

    /**
     * Chooses the hole's shape in onDraw. ANCHOR_TOP, the value set by init, draws no hole and
     * skips both text placement and the spotlight animation.
     */
    private int highlightShape;

    /**
     * Uses PorterDuff CLEAR to erase overlay pixels, drawing into the hardware layer turned on in
     * init.
     */
    private Paint clearPaint;
    private Paint overlayPaint;
    private int overlayColor;

    private int cornerRadius;
    private int textMargin;

    /**
     * Non-null only while the spotlight runs; onAnimationEnd clears it.
     */
    public SpotlightAnimation spotlightAnimation;
    /**
     * Set once the spotlight has started and restored from saved state, so it runs at most once
     * per saved layout.
     */
    public boolean animationStarted;

    Rect activeRect;
    View textLayout;

    public TutorialLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public TutorialLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TutorialLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TutorialLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        AndroidUtils.setHardwareLayer(this, true);
        // A FrameLayout skips onDraw unless told otherwise; the overlay is drawn there.
        setWillNotDraw(false);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TutorialLayout, defStyle, 0);
        overlayColor = a.getColor(
                0,
                AndroidUtils.getCompatColor(context, R.color.tutorial_overlay));
        a.recycle();

        cornerRadius = getResources().getDimensionPixelSize(R.dimen.tutorial_spot_corner_radius);
        textMargin = getResources().getDimensionPixelSize(R.dimen.tutorial_text_margin);

        overlayPaint = new Paint();
        overlayPaint.setColor(overlayColor);
        overlayPaint.setStyle(Paint.Style.FILL);

        clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setAntiAlias(true);
        clearPaint.setStyle(Paint.Style.FILL);

        highlightShape = TutorialManager.Position.ANCHOR_TOP;
        textLayout = null;

        spotlightAnimation = null;
        animationStarted = false;
    }

    /**
     * Expects activeRect to be set once a text layout exists and the shape is not ANCHOR_TOP.
     * Returns early before the first layout, because the height is then zero.
     */
    final void updateTextLayoutPosition() {
        if (highlightShape == TutorialManager.Position.ANCHOR_TOP || textLayout == null || getHeight() <= 0) {
            return;
        }

        // Elements in the upper half get the text below them, the rest above them
        boolean placeBelow = activeRect.top <= getHeight() / 2;

        // The text view must carry FrameLayout.LayoutParams, or this cast fails.
        FrameLayout.LayoutParams params = (LayoutParams) textLayout.getLayoutParams();
        int oldMargin = params.topMargin;

        if (placeBelow) {
            params.topMargin = activeRect.top + activeRect.height() + textMargin;
        } else {
            params.topMargin = activeRect.top - textMargin - textLayout.getHeight();
        }

        // A hidden text layout keeps the new margin until it is next shown and laid out. Only a
        // changed margin lays it out again: every layout pass posts this method once more.
        if (textLayout.getVisibility() == VISIBLE && params.topMargin != oldMargin)
            textLayout.requestLayout();
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();

        spotlightAnimation = null;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // Fills the whole canvas first; the shape drawn next with clearPaint erases a hole in that
        // fill.
        canvas.drawColor(overlayColor);

        if (activeRect == null) return;

        switch (highlightShape) {
            case TutorialManager.Position.ANCHOR_LEFT:
                // The radius is the larger half-side, so an 80 by 40 box gets a circle of radius
                // 40 that covers the whole box width.
                canvas.drawCircle(activeRect.centerX(), activeRect.centerY(),
                        Math.max(activeRect.width() / 2, activeRect.height() / 2), clearPaint);
                break;
            case TutorialManager.Position.ANCHOR_RIGHT:
                canvas.drawRect(activeRect, clearPaint);
                break;
            case TutorialManager.Position.ANCHOR_BOTTOM:
                canvas.drawRoundRect(new RectF(activeRect), cornerRadius, cornerRadius, clearPaint);
                break;
            default:
                //do nothing
        }

    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Posted so the text is placed after this layout pass, when textLayout.getHeight() holds
        // its measured value.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (textLayout != null)
                    textLayout.setVisibility(View.VISIBLE);
                updateTextLayoutPosition();
            }
        });

        // Starts the spotlight only on the first qualifying layout. Later layouts, a running
        // animation or the ANCHOR_TOP shape skip it.
        if (animationStarted || highlightShape == TutorialManager.Position.ANCHOR_TOP || spotlightAnimation != null) {
            return;
        }

        spotlightAnimation = new SpotlightAnimation(this, activeRect);

        startAnimation(spotlightAnimation);
        animationStarted = true;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Unwraps the parent's state from the Bundle built by onSaveInstanceState. Any other
            // Parcelable goes to the parent unchanged.
            super.onRestoreInstanceState(bundle.getParcelable("si0"));
            animationStarted = bundle.getBoolean("si1", false);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Wraps the parent's state with animationStarted under the keys that
        // onRestoreInstanceState reads.
        Bundle bundle = new Bundle();
        bundle.putParcelable("si0", superState);
        bundle.putBoolean("si1", animationStarted);
        return bundle;
    }

    /**
     * Animates the highlighted area from ten times its size down onto the
     * element, redrawing the layout on each step and showing the text layout
     * once the animation has finished.
     */
    public static final class SpotlightAnimation extends Animation {

        /**
         * Held weakly, so a running animation does not keep a detached layout alive.
         */
        final WeakReference<TutorialLayout> layoutRef;
        Rect originalRect;
        Rect animatedRect;

        public SpotlightAnimation(TutorialLayout layout, Rect activeRect) {
            layoutRef = new WeakReference<>(layout);

            setDuration(500);
            setInterpolator(new DecelerateInterpolator());

            // Copies the box, so later changes to the caller's Rect do not move the target.
            originalRect = new Rect(activeRect);

            animatedRect = new Rect(activeRect);
            animatedRect.inset(10 * (animatedRect.centerX() - animatedRect.top), 10 * (animatedRect.centerY() - animatedRect.left));
        }


        @Override
        protected final void applyTransformation(float interpolatedTime, Transformation t) {
            // If the layout has been collected, frames do nothing.
            TutorialLayout layout = layoutRef.get();

            if (layout == null)
                return;

            animatedRect.inset(10 * (animatedRect.centerX() - animatedRect.top), 10 * (animatedRect.centerY() - animatedRect.left));

            // Each edge moves out by ten box widths or heights times (1 - t). For a 100-pixel-wide
            // box, at t = 0 the left edge sits 1000 pixels left of the box, at t = 0.5 it sits 500
            // pixels left, and at t = 1 the edges match the box.
            animatedRect.left = (int) (originalRect.left - (10.0 * (1.0 - interpolatedTime) * originalRect.width()));
            animatedRect.right = (int) (originalRect.right + (10.0 * (1.0 - interpolatedTime) * originalRect.width()));

            animatedRect.top = (int) (originalRect.top - (10.0 * (1.0 - interpolatedTime) * originalRect.height()));
            animatedRect.bottom = (int) (originalRect.bottom + (10.0 * (1.0 - interpolatedTime) * originalRect.height()));

            // True only on the final frame or frames, where t is within 0.001 of 1.
            boolean textLayoutVisibility = 1.0 - interpolatedTime < 0.001;

            // The layout shares this Rect object, so each frame's edits are seen directly by
            // onDraw.
            layout.activeRect = animatedRect;

            if (layout.textLayout != null) {
                layout.textLayout.setVisibility(textLayoutVisibility ? View.VISIBLE : View.INVISIBLE);

                if (textLayoutVisibility) {
                    layout.updateTextLayoutPosition();
                    if (layout.textLayout != null)
                        layout.textLayout.requestLayout();
                }
            }

            layout.invalidate();
        }

        @Override
        public final void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }
    }

    /**
     * Sets the bounding box and shape of the highlighted element and, unless
     * nothing is highlighted, fits the given view onto that box.
     */
    public void setActiveElement(Rect boundingBox, int shape, View insetGravity) {
        // Copied, so the caller may reuse its Rect.
        activeRect = new Rect(boundingBox);
        highlightShape = shape;

        // With ANCHOR_TOP, or with no view to fit, only the box and shape are stored.
        if (insetGravity == null || highlightShape == TutorialManager.Position.ANCHOR_TOP) {
            return;
        }
        // Positions and sizes the view to cover the box exactly. The view must carry
        // FrameLayout.LayoutParams.
        FrameLayout.LayoutParams params = (LayoutParams) insetGravity.getLayoutParams();
        params.topMargin = activeRect.top;
        params.leftMargin = activeRect.left;
        params.width = activeRect.width();
        params.height = activeRect.height();

    }

    /**
     * Call after setActiveElement, because placing a non-null text view reads activeRect.
     */
    public void setTextLayout(View textLayout) {
        this.textLayout = textLayout;

        if (textLayout != null) {
            updateTextLayoutPosition();
            this.textLayout.requestLayout();
        }
    }
}
