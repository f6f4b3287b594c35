/*
 * Paints a rounded-rectangle drop shadow on API levels below 21: a shaded quarter ring at each
 * corner and a gradient strip along each edge. onBoundsChanged stores the drawable bounds in the
 * field named padding and marks the shaders stale; draw rebuilds the ring path and both shaders
 * only when stale, then reuses the same path and strip at all four corners by rotating the canvas.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;

public final class RoundRectShadowPainter extends ShadowPainter {
    private final int endColor;
    private final Paint edgePaint;
    private final float shadowSize;
    private final RectF bounds;
    private final Paint cornerPaint;
    private final int startColor;
    private float cornerRadius;
    private boolean dirty = true;
    private Path path;
    /**
     * Holds the drawable bounds last passed to onBoundsChanged, not padding; draw sizes the edge
     * strips from it.
     */
    private Rect padding;

    public RoundRectShadowPainter(Resources resources, float cornerRadius, float shadowSize) {
        startColor = AndroidUtils.getCompatColor(resources, 0x7F0E0021);
        endColor = AndroidUtils.getCompatColor(resources, 0x7F0E0020);
        // Stored as 1.5 times the argument; all gradients and insets use this enlarged size.
        this.shadowSize = shadowSize * 1.5F;
        // anti-alias and dither flags
        cornerPaint = new Paint(5);
        cornerPaint.setStyle(Paint.Style.FILL);
        cornerPaint.setDither(true);
        this.cornerRadius = cornerRadius;
        bounds = new RectF();
        edgePaint = new Paint(cornerPaint);
        padding = new Rect(0, 0, 0, 0);
    }

    @Override
    public final void draw(Canvas canvas) {
        if (Build.VERSION.SDK_INT < 21 && shadowSize != 0.0F) {
            if (dirty) {
                Rect rect = padding;
                // Only left and top of these inset bounds are read, to place the first corner.
                this.bounds.set(rect.left + shadowSize, rect.top + shadowSize, rect.right - shadowSize, rect.bottom - shadowSize);
                RectF innerRect = new RectF(-cornerRadius, -cornerRadius, cornerRadius, cornerRadius);
                RectF outerRect = new RectF(innerRect);
                outerRect.inset(-shadowSize, -shadowSize);
                if (path == null) {
                    path = new Path();
                } else {
                    path.reset();
                }
                // quarter ring between the corner arc and the outer shadow arc
                path.setFillType(Path.FillType.EVEN_ODD);
                path.moveTo(-cornerRadius, 0.0F);
                path.rLineTo(-shadowSize, 0.0F);
                path.arcTo(outerRect, 180.0F, 90.0F, false);
                path.arcTo(innerRect, 270.0F, -90.0F, false);
                path.close();
                float edgeEnd = -cornerRadius - shadowSize;
                // Fraction of the gradient radius where fading begins, at the corner arc; radius 4
                // and stored size 6 give 0.4.
                float innerStop = cornerRadius / (cornerRadius + shadowSize);
                cornerPaint.setShader(new RadialGradient(0.0F, 0.0F, cornerRadius + shadowSize, new int[]{startColor, startColor, endColor}, new float[]{0.0F, innerStop, 1.0F}, Shader.TileMode.CLAMP));
                edgePaint.setShader(new LinearGradient(0.0F, -cornerRadius + shadowSize, 0.0F, edgeEnd, new int[]{startColor, startColor, endColor}, new float[]{0.0F, 0.5F, 1.0F}, Shader.TileMode.CLAMP));
                dirty = false;
            }
            Rect holder = padding;
            int save = canvas.save();
            // cornerExtent is the full ring width of two corners, so each strip spans the side
            // minus it; radius 4 and size 6 give 20, and bounds from 0 to 100 leave an 80-long
            // strip.
            float cornerExtent = 2.0F * (cornerRadius + shadowSize);
            float edgeTop = -cornerRadius - shadowSize;
            // Origin at the centre of the top-left corner arc; the ring lies up and to the left of
            // it, the strip above and to the right.
            canvas.translate(bounds.left + cornerRadius, bounds.top + cornerRadius);
            canvas.drawPath(path, cornerPaint);
            canvas.drawRect(0.0F, edgeTop, holder.right - cornerExtent, -cornerRadius, edgePaint);
            // Each rotate and translate that follows moves the origin to another corner with
            // outward mapped to negative y, so the same path and strip draw all four corners and
            // sides.
            canvas.rotate(180.0F);
            canvas.translate(-holder.width() + cornerExtent, -holder.height() + cornerExtent);
            canvas.drawPath(path, cornerPaint);
            canvas.drawRect(0.0F, edgeTop, holder.right - cornerExtent, -cornerRadius, edgePaint);
            canvas.rotate(90.0F);
            canvas.translate(0.0F, -holder.width() + cornerExtent);
            canvas.drawPath(path, cornerPaint);
            canvas.drawRect(0.0F, edgeTop, holder.bottom - cornerExtent, -cornerRadius, edgePaint);
            canvas.rotate(180.0F);
            canvas.translate(-holder.height() + cornerExtent, -holder.width() + cornerExtent);
            canvas.drawPath(path, cornerPaint);
            canvas.drawRect(0.0F, edgeTop, holder.bottom - cornerExtent, -cornerRadius, edgePaint);
            canvas.restoreToCount(save);
        }
    }

    @Override
    public final void onBoundsChanged(Rect padding) {
        if (this.padding != null) {
            if (!this.padding.equals(padding)) {
                this.padding = padding;
                dirty = true;
            }
        }
    }

    @Override
    public final void getPadding(Rect rect) {
        // Top is a third of the stored size rounded up, the sides the remainder rounded up, the
        // bottom the stored size truncated: 7.5 gives top 3, sides 5, bottom 7.
        int top = (int) Math.ceil(shadowSize * 0.33333334F);
        int horizontal = (int) Math.ceil(shadowSize - top);
        rect.set(horizontal, top, horizontal, (int) shadowSize);
    }
}
