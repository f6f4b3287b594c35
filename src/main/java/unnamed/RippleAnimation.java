/*
 * Animates a touch ripple on a view. applyTransformation grows a radius and alpha over the
 * animation's time and invalidates the view, and draw paints the current frame onto a canvas the
 * caller supplies. The view is held weakly, and both steps do nothing once it is gone.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;

public final class RippleAnimation extends Animation {

    private final WeakReference<View> viewRef;
    private final Paint
            fillPaint = new Paint(),
            ripplePaint = new Paint();
    private final Path
            clipPath = new Path(),
            ringPath = new Path();
    private final float
            centerX,
            centerY,
            maxRadius;
    private final int
            cornerRadius,
            maxAlpha = 255;
    private final boolean fadeOut;

    private float radius;
    public int alpha = 0;

    boolean passedMidpoint ;

    public RippleAnimation(View view,
            float x, float y,
            int fillColor,
            boolean fadeOut) {
        viewRef = new WeakReference<>(view);
        centerX = x;
        centerY = y;
        ripplePaint.setAlpha(alpha);
        fillPaint.setAlpha(maxAlpha);

        ripplePaint.setColor(fillColor);
        fillPaint.setColor(fillColor);

        float width, height;
        cornerRadius = 0;

        width = (float)view.getWidth();
        height = (float)view.getHeight();

        RectF drawRect = new RectF();
        // The rectangle spans from the touch point to the far edge on each axis, and its longer
        // side times 1.3 becomes the maximum radius. For a 200 by 100 view touched at (50, 80), x
        // spans 50 to 200 and y spans 0 to 80, so the longer side is 150 and maxRadius is 195.
        drawRect.left = (x < width / 2.f ? x : 0);
        drawRect.right = (x < width / 2.f ? width : x);
        drawRect.top = (y < height / 2.f ? y : 0);
        drawRect.bottom = (y < height / 2.f ? height : y);

        double radiusFactor = 1.3;

        double relDim = drawRect.width() > drawRect.height() ? drawRect.width() : drawRect.height();

        maxRadius = (float)(relDim * radiusFactor);
        this.fadeOut = fadeOut;
        this.passedMidpoint = false;
    }

    public int getCenterXPixels() {
        // The center and radius are rounded up to whole pixels.
        return (int)Math.ceil(centerX);
    }

    public int getCenterYPixels() {
        return (int)Math.ceil(centerY);
    }

    public int getRadiusPixels() {
        return (int)Math.ceil(radius);
    }

    public void draw(Canvas canvas) {
        View targetView = viewRef.get();
        if (targetView != null) {
            RectF drawRect = new RectF(0, 0, targetView.getWidth(), targetView.getHeight());

            // The solid circle is drawn at full alpha only while it is still growing; the whole
            // view rectangle is then washed with the ripple paint at the current alpha.
            if (radius < maxRadius) {
                clipPath.reset();
                fillPaint.setAlpha(maxAlpha);
                clipPath.addRoundRect(drawRect, cornerRadius, cornerRadius, Path.Direction.CW);
                canvas.drawCircle(centerX, centerY, radius, fillPaint);
            }

            ringPath.reset();
            ripplePaint.setAlpha(alpha);
            canvas.drawRoundRect(drawRect, cornerRadius, cornerRadius, ripplePaint);
        }
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float rippleTime;

        View view = viewRef.get();

        if (view != null) {
            if (fadeOut) {
                // Radius grows to 1.5x while the fill fades in, then out after the midpoint
                radius = maxRadius * (interpolatedTime + 0.5f * interpolatedTime);
                // Before the midpoint, alpha is 255 times the time, reaching about 127. From the
                // midpoint it falls from 255 to zero: at 0.75, rippleTime is 0.5, so alpha is 127.
                if (interpolatedTime < 0.5f) {
                    alpha = (int)(maxAlpha * interpolatedTime);
                    passedMidpoint = false;
                } else {
                    rippleTime = (interpolatedTime - 0.5f) / 0.5f;
                    rippleTime = 1f - rippleTime;
                    alpha = (int)(maxAlpha * rippleTime);
                    passedMidpoint = true;
                }
            } else {
                // Without fade-out, radius and alpha both grow linearly to maxRadius and 255.
                radius = maxRadius * interpolatedTime;
                alpha = (int)(maxAlpha * interpolatedTime);
            }

            // Invalidating makes the view redraw at each step.
            view.invalidate();
        }
    }
}
