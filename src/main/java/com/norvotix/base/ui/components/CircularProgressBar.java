/*
 * Draws a determinate progress value as a ring: a full background circle and a round-capped arc
 * that starts at the top. Inside the ring it shows either a "progress/max" fraction with optional
 * sub text, or a bitmap above a percentage. init reads the styled attributes and theme text sizes
 * once, onSizeChanged derives the arc bounds, sweep angle and fitted text sizes, and onDraw paints
 * from those fields. setProgress updates the parent's state, then runs a ProgressAnimation that
 * moves the sweep angle from the old value to the new one and redraws on every frame;
 * indeterminate mode falls back to the platform drawing.
 */
package com.norvotix.base.ui.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;
import java.text.DecimalFormatSymbols;

import unnamed.AndroidUtils;

/**
 * The type Circular progress bar.
 */
public class CircularProgressBar extends ProgressBar {

    private Paint progressPaint;
    private Paint backgroundPaint;
    private Paint textPaint;
    private Paint subTextPaint;
    private Paint bitmapPaint;
    private RectF arcBounds;
    private int strokeWidth;
    private int progressColor;
    private int backgroundColor;
    private int textColor;
    private int subTextColor;
    private String subText;
    private Bitmap bitmap;
    /**
     * Holds one of the LayoutType constants; a value that onDraw's switch does not match, such as
     * NONE, draws only the two arcs.
     */
    int innerLayoutType;
    private int textSize;
    private int textSizeLarge;
    private int textSizeSmall;
    private int subTextSize;
    /**
     * Width available for the centered text: the view width minus four stroke widths, zero until
     * the first size change.
     */
    private int innerWidth;
    private int bottomMargin;
    private boolean isRtl;
    /**
     * 270 degrees is the top of the circle in Canvas angles, which run clockwise from the 3
     * o'clock position.
     */
    private int startAngle;
    /**
     * Arc length in degrees, kept between 0 and 360 by setSweepAngle.
     */
    private int sweepAngle;
    private ProgressAnimation animation;

    /**
     * Instantiates a new Circular progress bar.
     *
     * @param context the context
     */
    public CircularProgressBar(Context context) {
        super(context);
        init(context, null, 0);
    }

    /**
     * Instantiates a new Circular progress bar.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * Instantiates a new Circular progress bar.
     *
     * @param context  the context
     * @param attrs    the attrs
     * @param defStyle the def style
     */
    public CircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    public CircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Lowers the size one unit at a time from the preferred size until the sample string's
     * measured width fits, and never goes below 8. The paint keeps the last size tried. A
     * preferred size of 8 or less, including the -1 left when the theme lookup finds nothing, is
     * returned unchanged.
     */
    private static int fitTextSize(Paint paint, int width, int preferableTextSize, String longestTextPossible) {
        int textSize = preferableTextSize;
        boolean fits = false;
        // Try shrinking the size to fit the width
        while (!fits && textSize > 8) {
            Rect bounds = new Rect();
            paint.setTextSize(textSize);
            paint.getTextBounds(longestTextPossible, 0, longestTextPossible.length(), bounds);
            if (bounds.width() > width) {
                textSize--;
            } else fits = true;
        }
        return textSize;
    }

    /**
     * Progress 3 with extra 0.5 and max 10 gives round(3.5 / 10 * 360) = 126 degrees; the float
     * extra keeps the division from truncating. The result is capped at 360, and it is 0 when max
     * is 1 or less or before the view has a width, so the progress arc stays empty until layout.
     */
    private void setSweepAngle(int progress, float extra) {
        int max = getMax();
        if ((max > 1) && (getWidth() > 0))
            sweepAngle = Math.min(360, Math.round(((progress + extra) / max) * 360));
        else sweepAngle = 0;
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        sweepAngle = 0;
        startAngle = 270;
        animation = new ProgressAnimation(this);
        arcBounds = new RectF(0, 0, 0, 0);
        innerWidth = 0;
        // The reads below use positional indexes into the R.styleable.CircularProgressBar array,
        // so they must follow that array's order; missing values fall back to defStyle, then
        // R.style.CircularProgressBarStyle.
        final TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.CircularProgressBar, defStyle, R.style.CircularProgressBarStyle);
        // inner view related
        innerLayoutType = LayoutType.getAll()[styled.getInt(0, 0)];
        strokeWidth = styled.getDimensionPixelSize(1, getResources().getDimensionPixelSize(R.dimen.circular_progress_stroke_width));
        bottomMargin = styled.getDimensionPixelSize(2, getResources().getDimensionPixelSize(R.dimen.circular_progress_bottom_margin));
        // colors
        progressColor = styled.getColor(3, AndroidUtils.getCompatColor(context, R.color.circular_progress_color));
        backgroundColor = styled.getColor(4, AndroidUtils.getCompatColor(context, R.color.circular_progress_background));
        // Text color defaults to the already resolved progress color, so progressColor must be
        // read first.
        textColor = styled.getColor(5, progressColor);
        subTextColor = styled.getColor(6, AndroidUtils.getCompatColor(context, R.color.text_secondary_gray));
        subText = styled.getString(8);
        bitmap = AndroidUtils.toBitmap(styled.getDrawable(7));
        styled.recycle();
        // fetch text sizes from the theme
        TypedValue largeTv = new TypedValue();
        // Reads textSize from the theme's large and small text appearances, or -1 if absent;
        // fitTextSize uses these as the sizes it starts shrinking from.
        context.getTheme().resolveAttribute(android.R.attr.textAppearanceLarge, largeTv, true);
        TypedArray largeStyled = context.obtainStyledAttributes(largeTv.data, new int[]{android.R.attr.textSize});
        textSizeLarge = largeStyled.getDimensionPixelSize(0, -1);
        largeStyled.recycle();

        TypedValue smallTv = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.textAppearanceSmall, smallTv, true);
        TypedArray smallStyled = context.obtainStyledAttributes(smallTv.data, new int[]{android.R.attr.textSize});
        textSizeSmall = smallStyled.getDimensionPixelSize(0, -1);
        smallStyled.recycle();

        // Until the first onSizeChanged, drawing uses these unfitted theme sizes.
        textSize = textSizeLarge;
        subTextSize = textSizeSmall;
        // arc paint object
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(progressColor);
        // background paint object
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setColor(backgroundColor);
        // text paint objects, colors are set early so text calculations can happen before drawing
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(textColor);
        subTextPaint = new Paint();
        subTextPaint.setAntiAlias(true);
        subTextPaint.setStyle(Paint.Style.FILL);
        subTextPaint.setColor(subTextColor);
        // bitmap paint object
        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);
        // Layout direction is captured once here; onDraw negates the sweep so the arc runs
        // counterclockwise in RTL.
        isRtl = AndroidUtils.isRtl(this);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Uses the same monitor as setProgress and setMax, so a draw never sees those methods
        // halfway through an update.
        synchronized (this) {
            if (isIndeterminate()) {
                // default indeterminate progress bar
                super.onDraw(canvas);
            } else {
                // background
                canvas.drawArc(arcBounds, 0, 360, false, backgroundPaint);
                // progress arc, mirrored for RTL layouts
                canvas.drawArc(arcBounds, startAngle, (isRtl ? -1 : 1) * sweepAngle, false, progressPaint);
                // inner view
                switch (innerLayoutType) {
                    case LayoutType.FRACTION:
                        // fraction progress
                        String progressText = String.format(AndroidUtils.getCurrentLocale(), "%d/%d", getProgress(), getMax());
                        textPaint.setTextSize(textSize);
                        Rect textBounds = new Rect();
                        textPaint.getTextBounds(progressText, 0, progressText.length(), textBounds);
                        // Both subtractions use integer division before the float conversion. The
                        // baseline at (height + textHeight) / 2 centers the text box vertically:
                        // height 200 and text 40 give a baseline at 120.
                        float textX = (getWidth() - textBounds.width()) / 2;
                        float textY = (getHeight() + textBounds.height()) / 2;
                        canvas.drawText(progressText, textX, textY, textPaint);
                        // sub text
                        textY += textBounds.height();
                        if (subText != null) {
                            subTextPaint.setTextSize(subTextSize);
                            subTextPaint.getTextBounds(subText, 0, subText.length(), textBounds);
                            textX = (getWidth() - textBounds.width()) / 2;
                            canvas.drawText(subText, textX, textY, subTextPaint);
                        }
                        break;
                    case LayoutType.IMAGE:
                        // image
                        RectF source = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        // A stroke of 10 gives a margin of 23. The image box spans from the margin
                        // to width minus margin, and from the margin down to 60% of the height;
                        // CENTER scaling keeps the aspect ratio.
                        int margin = ((int) (2.3 * strokeWidth));
                        RectF dest = new RectF(margin, margin, getWidth() - margin, ((int) (getHeight() * 0.6f)));
                        Matrix mat = new Matrix();
                        mat.setRectToRect(source, dest, Matrix.ScaleToFit.CENTER);
                        canvas.drawBitmap(bitmap, mat, bitmapPaint);
                        // sub text
                        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(AndroidUtils.getCurrentLocale());
                        char percent = symbols != null ? symbols.getPercent() : '%';
                        // The percentage is rounded up: progress 1 of max 3 is 33.3, shown as 34,
                        // followed by the locale's percent sign.
                        String progressText2 = String.format(AndroidUtils.getCurrentLocale(), "%d%s",
                                ((int) Math.ceil(getProgress() * 1.0 / getMax() * 100)), Character.toString(percent));
                        subTextPaint.setTextSize(textSize);
                        Rect textBounds2 = new Rect();
                        subTextPaint.getTextBounds(progressText2, 0, progressText2.length(), textBounds2);
                        float textX2 = ((getWidth() - textBounds2.width()) / 2);
                        float sourceHeight = getHeight() * 0.6f;
                        // Centers the baseline in the band below the image box, then Math.max
                        // keeps it at least a text height plus bottomMargin below that box. With
                        // height 200, stroke 10 and text height 20, sourceHeight is 120 and dy =
                        // (200 - 20 - 120) / 2 + 120 + 10 = 160; with a margin of 8 the floor is
                        // 148, so 160 is used.
                        float dy = ((getHeight() - (strokeWidth * 2) - sourceHeight) / 2) + sourceHeight + textBounds2.height() / 2;
                        canvas.drawText(progressText2, textX2, Math.max(dy, (sourceHeight + textBounds2.height() + bottomMargin)), subTextPaint);
                        break;
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Recomputes only for non-zero sizes that actually changed.
        if ((w > 0) && (h > 0) && ((w != oldW) || (h != oldH))) {
            innerWidth = w - (strokeWidth * 4);
            // Insetting by half the stroke keeps the stroke inside the view: a stroke of 10 gives
            // bounds from 5 to w - 5.
            int offset = Math.round(strokeWidth / 2f);
            arcBounds = new RectF(offset, offset, w - offset, h - offset);
            // if the view size changes, reset the sweep angle
            setSweepAngle(getProgress(), 0);
            // calculate appropriate text sizes for this view
            textSize = fitTextSize(textPaint, innerWidth, textSizeLarge, "10/100");
            String longestTextPossible = (subText == null || subText.isEmpty()) ? "topics" : subText;
            subTextSize = fitTextSize(subTextPaint, (int) (innerWidth * 0.8f),
                    textSizeSmall, longestTextPossible);
        }
    }

    /**
     * Sets inner layout type.
     *
     * @param innerLayoutType the inner layout type
     */
    public void setInnerLayoutType(int innerLayoutType) {
        // Does not invalidate, so the new layout appears on the next draw.
        this.innerLayoutType = innerLayoutType;
    }

    /**
     * Sets max.
     *
     * @param max the max
     */
    @Override
    public void setMax(int max) {
        synchronized (this) {
            // Zero and negative values are ignored, so this method never gives the sweep and
            // percentage math a zero divisor.
            if (max > 0) {
                super.setMax(max);
            }
        }
    }

    /**
     * Sets progress.
     *
     * @param progress the progress
     */
    @Override
    public void setProgress(int progress) {
        synchronized (this) {
            // The previous progress is read before the parent changes it, because it becomes the
            // animation's starting point.
            int currProgressMarker = getProgress();
            // call setProgress() on the parent class to actually update the progress state
            super.setProgress(progress);
            // Animates only when the value changes; otherwise it cancels any running animation and
            // sets the sweep directly.
            if ((animation != null) && (currProgressMarker != progress)) {
                int max = getMax();
                animation.fromProgress = currProgressMarker;
                animation.toProgress = progress;
                animation.max = max;
                // Duration grows with the fraction of the range moved, 2000 ms for the full range,
                // with a floor of 1000 ms: moving 5 of 10 takes 1000 ms and 8 of 10 takes 1600 ms.
                animation.setDuration(Math.max(1000, Math.round((Math.abs(progress - currProgressMarker) * 1f / animation.max) * 2000)));
                startAnimation(animation);
            } else {
                clearAnimation();
                setSweepAngle(progress, 0);
                invalidate();
            }
        }
    }

    /**
     * The type Progress animation.
     */
    final static class ProgressAnimation extends Animation {
        int max;
        int fromProgress;
        int toProgress;
        /**
         * Held weakly so a pending animation does not keep the bar alive; frames after the bar is
         * collected do nothing.
         */
        final WeakReference<CircularProgressBar> barRef;

        /**
         * Instantiates a new Progress animation.
         *
         * @param bar the bar
         */
        public ProgressAnimation(CircularProgressBar bar) {
            barRef = new WeakReference<>(bar);
            setDuration(2000);
            setInterpolator(new AccelerateDecelerateInterpolator());
            fromProgress = 0;
            toProgress = 0;
        }

        @Override
        protected final void applyTransformation(float interpolatedTime, Transformation t) {
            CircularProgressBar bar = barRef.get();
            if (bar != null) {
                // The extra progress grows from 0 to the full difference along the
                // accelerate-decelerate curve: moving from 2 to 6 at time 0.5 draws the sweep for
                // 4.
                float sweep = (toProgress - fromProgress) * interpolatedTime;
                bar.setSweepAngle(fromProgress, sweep);
                bar.invalidate();
            }
        }

        @Override
        public final void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }
    }

    /**
     * The type Layout type.
     */
    public final static class LayoutType {
        /**
         * None int.
         */
        public static final int NONE = 1;
        /**
         * Fraction int.
         */
        public static final int FRACTION = NONE + 1;
        /**
         * Image int.
         */
        public static final int IMAGE = FRACTION + 1;

        /**
         * Order matches the attribute index that init uses to pick the type.
         */
        private static final int[] ALL = new int[]{NONE, FRACTION, IMAGE};

        /**
         * Gets all.
         *
         * @return the all
         */
        public static int[] getAll() {
            // return a copy so callers can't modify the array
            return ALL.clone();
        }

        /**
         * Instantiates a new Layout type.
         */
        protected LayoutType() {
        }
    }
}
