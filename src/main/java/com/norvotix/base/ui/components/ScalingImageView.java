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
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import unnamed.AndroidUtils;
import unnamed.RectShadowPainter;
import unnamed.ShadowInsetDrawable;

/**
 * An ImageView that sizes itself to the image that it holds.
 */
public class ScalingImageView extends AppCompatImageView {

    /**
     * Holds the image's scale mode as an integer:
     * 0 Size the view to the image while keeping the image's aspect ratio.
     * 1 Make the content width match the content height.
     * 2 Make the content height match the content width.
     */
    private int mScaleMode;
    /**
     * Mirrors the value passed to setAdjustViewBounds; when false, modes 0 to 2 fall back to plain
     * ImageView measuring.
     */
    private boolean mAdjustViewBounds;
    // Set once init has run; from then on backgrounds get wrapped:
    private boolean mViewIsBeingInitiated = false;
    // Define max width and height:
    private int mMaxWidth;
    private int mMaxHeight;

    private Path mClipPath;
    private int mCornerRadius;
    private RectShadowPainter mCornerHelper;

    /**
     * Default constructor.
     *
     * @param context The context to use.
     */
    public ScalingImageView(Context context) {
        super(context);
        init(context, null, 0);
    }

    /**
     * Called when the ScalingImageView is inflated from an XML layout file.
     *
     * @param context The context to use.
     * @param attrs   The attribute set, i.e. the declared attributes in the element.
     */
    public ScalingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * Same as constructor with (Context, AttributeSet) parameters.
     * Called when you declare style inline.
     *
     * @param context the context to use.
     * @param attrs   the attributes set.
     * @param defStyle the style.
     */
    public ScalingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Set before any background call below, so backgrounds set from here on get wrapped.
        // Backgrounds set during the super constructor arrive while this is still false and pass
        // through as given.
        mViewIsBeingInitiated = true;

        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ScalingImageView, defStyleAttr, 0);
        // Attribute index 1 is the corner radius and index 0 is the scale mode. A radius of 0 or
        // less leaves mCornerHelper null, which makes wrapBackground return its input unchanged.
        mCornerRadius = a.getDimensionPixelSize(1,
                getResources().getDimensionPixelSize(R.dimen.material_shadow_size));
        mScaleMode = a.getInteger(0, 0);
        a.recycle();

        if (mCornerRadius <= 0) {
            applyBackground(getBackground());
        } else {
            // Applies only on API 17 and lower.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                AndroidUtils.setHardwareLayer(this, false);
            }

            mCornerHelper = new RectShadowPainter(getResources(), mCornerRadius);

            Drawable bg = getBackground();

            // With rounded corners there is always something to wrap: the current background, or a
            // transparent ColorDrawable when there is none.
            applyBackground(bg != null ? bg : new ColorDrawable(AndroidUtils.getCompatColor(getContext(), android.R.color.transparent)));
        }
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        super.setAdjustViewBounds(adjustViewBounds);
        // Save it:
        mAdjustViewBounds = adjustViewBounds;
    }

    @Override
    @TargetApi(16)
    public void setBackground(Drawable drawable) {
        // Wrapping here, and again inside applyBackground, is harmless: wrapBackground skips
        // drawables that are already ShadowInsetDrawable.
        if (mViewIsBeingInitiated) {
            super.setBackground(wrapBackground(drawable));
        } else {
            super.setBackground(drawable);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        ColorDrawable d = new ColorDrawable(color);
        // Routed through applyBackground so a plain color also gets the corner wrapper.
        if (mViewIsBeingInitiated) {
            applyBackground(d);
        } else {
            super.setBackgroundColor(color);
        }
    }

    @Override
    @Deprecated
    public void setBackgroundDrawable(Drawable d) {
        if (mViewIsBeingInitiated) {
            super.setBackgroundDrawable(wrapBackground(d));
        } else {
            super.setBackgroundDrawable(d);
        }
    }

    @Override
    public void setBackgroundResource(int resId) {
        Drawable d = AndroidUtils.getDrawable2(getResources(), resId);
        // The drawable is loaded up front but only used on the wrapping path; otherwise the
        // resource id goes to super.
        if (mViewIsBeingInitiated) {
            applyBackground(d);
        } else {
            super.setBackgroundResource(resId);
        }
    }

    // here we apply all bg related stuff to render correctly depending of Android version
    @SuppressLint("NewApi")
    private void applyBackground(Drawable d) {
        Drawable b = wrapBackground(d);

        // setBackground needs API 16, so older versions use the deprecated setter. Both overrides
        // wrap the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(b);
        } else {
            @SuppressWarnings("deprecation")
            // noinspection deprecation
            Drawable bg = b;
            setBackgroundDrawable(bg);
        }
    }

    @Override
    public void setMaxHeight(int maxHeight) {
        super.setMaxHeight(maxHeight);
        mMaxHeight = maxHeight;
    }

    @Override
    public void setMaxWidth(int maxWidth) {
        super.setMaxWidth(maxWidth);
        mMaxWidth = maxWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mClipPath != null) {
            canvas.save();
            canvas.clipPath(mClipPath);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Holds the measurements to use for this view:
        Point measuredDimensions = null;

        // Use functionality depending on the ScaleType that this view holds.
        switch (mScaleMode) {
            case 0:
                // Get the image to fit, but keep aspect ratio
                // Try to resize the ImageView to perfectly match the image and thus make it unscaled
                final Drawable d = getDrawable();
                if (d == null) {
                    // With no image there is no aspect ratio to honor, so ImageView measures as
                    // usual.
                    measuredDimensions = new Point(widthMeasureSpec, heightMeasureSpec);
                    break;
                }

                int drawableWidth = d.getIntrinsicWidth();
                int drawableHeight = d.getIntrinsicHeight();
                boolean fitHorizontally = false;
                boolean fitVertically = false;

                final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

                // Images without an intrinsic size, such as a ColorDrawable, report -1. Clamping
                // to 1 keeps the ratio finite.
                if (drawableWidth <= 0) {
                    drawableWidth = 1;
                }
                if (drawableHeight <= 0) {
                    drawableHeight = 1;
                }

                final float aspectRatio = (float) drawableWidth / drawableHeight;
                // Can we fit horizontally?
                if (mAdjustViewBounds) {
                    // At most one of these is true. Both stay false when the available box already
                    // has the image's ratio, or when both sizes are 0, because 0/0 is NaN.
                    fitHorizontally = (widthSize / (float) heightSize > aspectRatio);
                    // Can we fit vertically?
                    fitVertically = (widthSize / (float) heightSize < aspectRatio);
                }

                final int pLeft = getPaddingLeft();
                final int pRight = getPaddingRight();
                final int pTop = getPaddingTop();
                final int pBottom = getPaddingBottom();

                // Reached when bounds adjustment is off or nothing needs adjusting.
                if (!fitHorizontally && !fitVertically) {
                    measuredDimensions = new Point(widthMeasureSpec, heightMeasureSpec);
                    break;
                }

                int desiredWidth = drawableWidth + pLeft + pRight;
                int desiredHeight = drawableHeight + pTop + pBottom;

                desiredWidth = measureDimension(desiredWidth, mMaxWidth, widthMeasureSpec);
                desiredHeight = measureDimension(desiredHeight, mMaxHeight, heightMeasureSpec);

                if (aspectRatio != 0) {
                    // Example with no padding, a 400x100 image and AT_MOST 300 by 300: the size
                    // starts at 300x100 with a ratio of 3 against 4. A 300 by 300 box is taller
                    // than the image, so fitVertically holds and the height becomes 300/4 = 75,
                    // giving 300x75.
                    final float desiredRatio = (float) (desiredWidth - pLeft - pRight) / (desiredHeight - pTop - pBottom);
                    if (Math.abs(desiredRatio - aspectRatio) > 0.0000001) {
                        boolean done = false;
                        // Try adjusting width to be proportional to height
                        if (fitHorizontally) {
                            final int newWidth = (int) ((desiredHeight - pTop - pBottom) * aspectRatio) + pLeft + pRight;
                            // A proportional size is only taken when it shrinks the view, so the
                            // spec and max limits from measureDimension still hold.
                            if (newWidth <= desiredWidth) {
                                desiredWidth = newWidth;
                                done = true;
                            }
                        }
                        // Try adjusting height to be proportional to width
                        if (!done && fitVertically) {
                            final int newHeight = (int) ((desiredWidth - pLeft - pRight) / aspectRatio) + pTop + pBottom;
                            if (newHeight <= desiredHeight) {
                                desiredHeight = newHeight;
                            }
                        }
                    }
                }
                updateClipPath(desiredWidth, desiredHeight);
                this.setMeasuredDimension(desiredWidth, desiredHeight);

                measuredDimensions = null;
                break;
            case 1:
                // Make the content width match the content height:
                final Drawable drawable = getDrawable();
                if (drawable == null) {
                    measuredDimensions = new Point(widthMeasureSpec, heightMeasureSpec);
                    break;
                }

                final int intrinsicWidth = drawable.getIntrinsicWidth();
                final int intrinsicHeight = drawable.getIntrinsicHeight();
                final int dWidth = (intrinsicWidth > 0 ? intrinsicWidth : 1);
                final int dHeight = (intrinsicHeight > 0 ? intrinsicHeight : 1);

                final int wSize = MeasureSpec.getSize(widthMeasureSpec);
                final int hSize = MeasureSpec.getSize(heightMeasureSpec);

                boolean stretchTo = false;
                // Can we fit horizontally?
                if (mAdjustViewBounds) {
                    // True whenever the available width and height differ. A square box, or 0 by
                    // 0, falls back to ImageView.
                    stretchTo = (wSize / (float) hSize > 1);
                    // Can we fit vertically?
                    stretchTo = stretchTo || (wSize / (float) hSize < 1);
                }

                final int pLeftSide = getPaddingLeft();
                final int pRightSide = getPaddingRight();
                final int pTopSide = getPaddingTop();
                final int pBottomSide = getPaddingBottom();

                if (!stretchTo) {
                    measuredDimensions = new Point(widthMeasureSpec, heightMeasureSpec);
                    break;
                }

                int dWidth2 = dWidth + pLeftSide + pRightSide;
                int dHeight2 = dHeight + pTopSide + pBottomSide;

                dWidth2 = measureDimension(dWidth2, mMaxWidth, widthMeasureSpec);
                dHeight2 = measureDimension(dHeight2, mMaxHeight, heightMeasureSpec);

                final float desiredRatio = 1;
                // The content width is forced to the content height. Example with no padding, a
                // 100x40 image and AT_MOST 300 by 200: the size starts at 100x40 and ends as
                // 40x40. Unlike mode 0, the result is not capped to the starting width.
                if (Math.abs((float) (dWidth2 - pLeftSide - pRightSide) / (dHeight2 - pTopSide - pBottomSide) - desiredRatio) > 0.0000001) {
                    // Try adjusting width to be proportional to height
                    if (stretchTo) {
                        final int newWidth = (int) (desiredRatio * (dHeight2 - pTopSide - pBottomSide)) + pLeftSide + pRightSide;
                        dWidth2 = newWidth;
                    }
                }
                updateClipPath(dWidth2, dHeight2);
                this.setMeasuredDimension(dWidth2, dHeight2);

                measuredDimensions = null;
                break;
            case 2:
                // Make the content height match the content width:
                final Drawable currentlyBoundImage = getDrawable();
                if (currentlyBoundImage == null) {
                    measuredDimensions = new Point(widthMeasureSpec, heightMeasureSpec);
                    break;
                }

                final int currentImageW = currentlyBoundImage.getIntrinsicWidth();
                final int currentImageH = currentlyBoundImage.getIntrinsicHeight();
                final int imageW = (currentImageW > 0 ? currentImageW : 1);
                final int imageH = (currentImageH > 0 ? currentImageH : 1);
                boolean shouldStretchTo = false;

                final int desiredWidth2 = MeasureSpec.getSize(widthMeasureSpec);
                final int desiredHeight2 = MeasureSpec.getSize(heightMeasureSpec);

                // Can we fit horizontally?
                if (mAdjustViewBounds) {
                    shouldStretchTo = (desiredWidth2 / (float) desiredHeight2 > 1);
                    // Can we fit vertically?
                    shouldStretchTo = shouldStretchTo || (desiredWidth2 / (float) desiredHeight2 < 1);
                }

                final int leftSide = getPaddingLeft();
                final int rightSide = getPaddingRight();
                final int topSide = getPaddingTop();
                final int bottomSide = getPaddingBottom();

                if (! shouldStretchTo) {
                    measuredDimensions = new Point(widthMeasureSpec, heightMeasureSpec);
                    break;
                }

                int finalDesiredWidth = imageW + leftSide + rightSide;
                int finalDesiredHeight = imageH + topSide + bottomSide;

                finalDesiredWidth = measureDimension(finalDesiredWidth, mMaxWidth, widthMeasureSpec);
                finalDesiredHeight = measureDimension(finalDesiredHeight, mMaxHeight, heightMeasureSpec);

                final float desiredRatio1 = 1;
                // The content height is forced to the content width. With the same 100x40 image
                // the result is 100x100, which can go past the height spec.
                if (Math.abs((float) (finalDesiredWidth - leftSide - rightSide) / (finalDesiredHeight - topSide - bottomSide) - desiredRatio1) > 0.0000001) {
                    // Try adjusting height to be proportional to width
                    if (shouldStretchTo) {
                        final int newHeight2 = (int) ((finalDesiredWidth - leftSide - rightSide) / desiredRatio1) + topSide + bottomSide;
                        finalDesiredHeight = newHeight2;
                    }
                }
                updateClipPath(finalDesiredWidth, finalDesiredHeight);
                this.setMeasuredDimension(finalDesiredWidth, finalDesiredHeight);

                measuredDimensions = null;
                break;
            // Any other scale mode sets no measured size in this method.
            default:
                break;
        }

        if (measuredDimensions != null) {
            super.onMeasure(measuredDimensions.x, measuredDimensions.y);
        }
    }

    /**
     * EXACTLY always wins, even over maxSize. In the other modes the result never exceeds maxSize,
     * so a max of 0 gives 0.
     */
    private static int measureDimension(int desiredSize, int maxSize, int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            // Respect desired size, but do not exceed max size and parent size
            result = Math.min(Math.min(desiredSize, specSize), maxSize);
        } else {
            // Respect desired size, but do not exceed max size
            result = Math.min(desiredSize, maxSize);
        }

        return result;
    }

    /**
     * Runs on every measure that sets its own size, and reuses one Path. Without rounded corners,
     * no path is built.
     */
    private void updateClipPath(int width, int height) {
        if (mCornerHelper != null) {
            if (mClipPath == null) {
                mClipPath = new Path();
            } else {
                mClipPath.reset();
            }

            Rect padding = new Rect();
            mCornerHelper.getPadding(padding);

            // The view size minus the helper's shadow padding, pulled in one more pixel on the
            // left, top and right.
            mClipPath.addRect(
                    new RectF(padding.left + 1, padding.top + 1, width - padding.right - 1, height - padding.bottom),
                    Path.Direction.CW);
        }
    }

    private Drawable wrapBackground(Drawable d) {
        // The instanceof check stops a second wrapping when a wrapped drawable is passed back in,
        // as applyBackground does through setBackground.
        if (mCornerHelper != null && !(d instanceof ShadowInsetDrawable)) {
            Rect r = new Rect();
            mCornerHelper.getPadding(r);
            d = new ShadowInsetDrawable(d, mCornerHelper, r);
        }

        return d;
    }
}
