/*
 * Tints its bitmap with a ripple color at two strengths, one inside a circle and one outside it.
 * setRippleColorRes and the alpha setters install SRC_ATOP color filters on inPaint and outPaint.
 * Until one of them runs, the paints carry no filter. setRipplePos stores the circle as a path in
 * local coordinates, but only when the mode is not NONE_MODE at that moment. onDraw then chooses
 * its behavior by mode: clip the normal image draw, draw the bitmap twice with different tints, or
 * draw normally.
 */
package com.norvotix.base.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;

import unnamed.AndroidUtils;

public class RippleImageView extends AppCompatImageView {
    private Path clipPath;
    private Point touchPoint;

    private int rippleRadius = 0;
    private Paint inPaint, outPaint;
    private int inAlpha, outAlpha;
    private int rippleColor;
    private Rect bounds;
    private int padding;

    private int mode;

    /**
     * The constants are plain ints for setRippleMode. Any value other than CLIP_MODE or XOR_MODE
     * draws like NONE_MODE.
     */
    public static final class RippleMode {
        protected RippleMode() {
        }

        public static final int CLIP_MODE = 1;
        public static final int XOR_MODE = 2;
        public static final int NONE_MODE = 3;
    }

    public static void prepare() {
    }

    public RippleImageView(Context context) {
        super(context);
        initialize(context);
    }

    public RippleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public RippleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
        // A hardware layer is requested only on API 17 and below.
        boolean isKitKat = Build.VERSION.SDK_INT <= 17;
        if (isKitKat) {
            AndroidUtils.setHardwareLayer(this, true);
        }
        inAlpha = 255;
        outAlpha = 255;
        mode = RippleMode.NONE_MODE;
        // The padding is subtracted from ripple positions in setRipplePos.
        padding = context.getResources().getDimensionPixelSize(R.dimen.ripple_image_padding);
        inPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        outPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    }

    private void drawImage(Canvas canvas, Paint paint){
        // The drawable must be a BitmapDrawable or null. Any other drawable type makes this cast
        // throw ClassCastException.
        BitmapDrawable bitmapDrawable = (BitmapDrawable)getDrawable();
        if (bitmapDrawable != null) {
            Bitmap bitmap = bitmapDrawable.getBitmap();
            RectF viewBound = new RectF(0,0,getWidth(),getHeight());
            RectF bitmapBound = new RectF(0,0,bitmap.getWidth(),bitmap.getHeight());
            Matrix matrix = new Matrix();
            // CENTER keeps the bitmap's proportions and centers it. A 100x50 bitmap in a 200x200
            // view is scaled by 2 to 200x100 and drawn 50 px from the top.
            matrix.setRectToRect(bitmapBound, viewBound, Matrix.ScaleToFit.CENTER);
            canvas.drawBitmap(bitmap, matrix, paint);
        }
    }
    @Override
    protected void onDraw(Canvas canvas) {

        switch (mode) {
            case RippleMode.CLIP_MODE:
                // Clip the canvas by the Path and later draw image onto it
                if (clipPath != null) {
                    // Canvases that reject path clipping throw UnsupportedOperationException. The
                    // exception is swallowed and the image draws unclipped.
                    try {
                        canvas.clipPath(clipPath);
                    } catch (UnsupportedOperationException ignored) {
                    }
                } else {
                    Log.i("riv", "test");
                }
                break;
            case RippleMode.XOR_MODE:
                // A position set in NONE_MODE leaves no path: the image is drawn without the ripple.
                if (rippleRadius > 0 && clipPath != null) {
                    try {
                        canvas.clipPath(clipPath);
                        //Draw the image with clipped canvas for higher alpha
                        drawImage(canvas, inPaint);
                    } catch (UnsupportedOperationException ignored) {
                    }

                    // XOR with the full view bounds turns the clip into the area outside the
                    // circle, so the next draw tints only the surroundings.
                    canvas.clipRect(bounds, Region.Op.XOR);

                } else {
                    drawImage(canvas, outPaint);
                    // XOR mode returns before super.onDraw, so the image comes only from drawImage
                    // and the ImageView's own matrix and padding are ignored.
                    return;
                }
                //Draw the image outside the ripple for lower alpha
                drawImage(canvas, outPaint);
                return;
        }


        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        if (oldW != w || oldH != h) {
            // Covers the whole view and is used as the XOR region in onDraw.
            bounds = new Rect(0, 0, w, h);
        }
    }

    public void setRippleColorRes(int colorResId) {
        rippleColor = AndroidUtils.getCompatColor(getContext(), colorResId);
        // Both alpha setters are re-run so that their filters pick up the new color.
        setRippleInAlpha(inAlpha);
        setRippleOutAlpha(outAlpha);
    }

    public void setRippleInAlpha(int alpha) {
        // Clamped to 0..255, so 300 becomes 255 and -5 becomes 0.
        inAlpha = Math.max(0, Math.min(255, alpha));
        if (inPaint != null) {
            // The color's RGB is kept and its alpha replaced, so the filter strength follows
            // inAlpha.
            int effectiveColor = Color.argb(inAlpha, Color.red(rippleColor), Color.green(rippleColor), Color.blue(rippleColor));
            inPaint.setColorFilter(new PorterDuffColorFilter(effectiveColor, PorterDuff.Mode.SRC_ATOP));
        }
    }

    public void setRippleMode(int mode) {
        // Changing the mode does not rebuild the path. The path reflects the mode that was active
        // during the last setRipplePos call.
        this.mode = mode;
        invalidate();
    }

    public void setRippleOutAlpha(int alpha) {
        outAlpha = Math.max(0, Math.min(255, alpha));
        //Scale the outer alpha by the inner alpha so it never exceeds it
        outAlpha = Math.round(outAlpha * inAlpha / 255f);
        if (outPaint != null) {
            int effectiveColor = Color.argb(outAlpha, Color.red(rippleColor), Color.green(rippleColor), Color.blue(rippleColor));
            outPaint.setColorFilter(new PorterDuffColorFilter(effectiveColor, PorterDuff.Mode.SRC_ATOP));
        }
    }

    public void setRipplePos(int x, int y, int radius) {
        if (touchPoint == null) {
            touchPoint = new Point();
        }
        touchPoint.x = x;
        touchPoint.y = y;
        rippleRadius = radius;

        if (mode != RippleMode.NONE_MODE) {
            if (clipPath == null) {
                clipPath = new Path();
            } else {
                clipPath.reset();
            }
            // The center is shifted by this view's offset within its parent and by padding. For
            // example, x=150 with getLeft()=40 and padding 10 places the center at 100.
            int x1 = -getLeft() - padding;
            int y2 = -getTop() - padding;
            clipPath.addCircle(x1 + touchPoint.x, y2 + touchPoint.y, rippleRadius, Path.Direction.CW);
        } else {
            // In NONE_MODE the path is dropped, so switching to XOR later draws without a ripple
            // until the position is set again.
            clipPath = null;
        }
    }
}
