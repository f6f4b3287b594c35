/*
 * Paints a soft rectangular drop shadow around a drawable's content with gradient shaders, but
 * only on API levels below 21. onBoundsChanged records new bounds and marks the shaders stale;
 * draw rebuilds all six paints' shaders only when stale, then paints the top, bottom, left and
 * right bands by rotating and translating the canvas so each side lies along negative y.
 * getPadding reports how far the shadow reaches.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;

public final class RectShadowPainter extends ShadowPainter {
    private final int endColor;
    private final Paint edgePaint;
    private final Paint sidePaint;
    private final float shadowSize;
    private final Paint topCornerPaint;
    private final Paint bottomCornerPaint;
    private final Paint centerCornerPaint;
    private final Paint bottomEdgePaint;
    private final int startColor;
    private final RectF bounds;
    private final int transparentColor;
    private Rect boundsRect;
    /**
     * True until the shaders are first built and again after each bounds change; draw clears it
     * once the gradients are rebuilt.
     */
    private boolean dirty = true;

    public RectShadowPainter(Resources resources, float shadowSize) {
        startColor = AndroidUtils.getCompatColor(resources, 0x7F0E0021);
        endColor = AndroidUtils.getCompatColor(resources, 0x7F0E0020);
        transparentColor = AndroidUtils.getCompatColor(resources, android.R.color.transparent);
        // Stored as 1.5 times the argument; the corner and top-edge gradients divide it back out,
        // while the side bands and bottom edge use the enlarged size. For an argument of 5: stored
        // 7.5, corner gradient radius 5.
        this.shadowSize = shadowSize * 1.5F;
        // anti-alias and dither flags
        edgePaint = new Paint(5);
        edgePaint.setStyle(Paint.Style.FILL);
        edgePaint.setDither(true);
        sidePaint = new Paint(edgePaint);
        topCornerPaint = new Paint(edgePaint);
        bottomCornerPaint = new Paint(edgePaint);
        centerCornerPaint = new Paint(edgePaint);
        bottomEdgePaint = new Paint(edgePaint);
        bounds = new RectF();
        boundsRect = new Rect(0, 0, 0, 0);
    }

    @Override
    public final void draw(Canvas canvas) {
        // Nothing is drawn on API 21 and above or when the shadow size is zero.
        if (Build.VERSION.SDK_INT < 21) {
            if (shadowSize != 0.0F) {
                if (dirty) {
                    Rect boundsRect = this.boundsRect;
                    Rect padding = new Rect();
                    getPadding(padding);
                    // The shadow is laid out around the bounds shrunk by the padding on all four
                    // sides, i.e. the content area.
                    this.bounds.set(boundsRect.left + padding.left, boundsRect.top + padding.top, boundsRect.right - padding.right, boundsRect.bottom - padding.bottom);
                    topCornerPaint.setShader(new RadialGradient(0.0F, 0.0F, shadowSize / 1.5F, new int[]{startColor, startColor, endColor}, new float[]{0.0F, 0.05F, 1.0F}, Shader.TileMode.CLAMP));
                    bottomCornerPaint.setShader(new RadialGradient(0.0F, 0.0F, shadowSize / 1.5F, new int[]{startColor, startColor, endColor}, new float[]{0.0F, 0.05F, 1.0F}, Shader.TileMode.CLAMP));
                    edgePaint.setShader(new LinearGradient(0.0F, shadowSize / 1.5F, 0.0F, -shadowSize / 1.5F, new int[]{startColor, startColor, endColor}, new float[]{0.0F, 0.5F, 1.0F}, Shader.TileMode.CLAMP));
                    bottomEdgePaint.setShader(new LinearGradient(0.0F, shadowSize / 1.0F, 0.0F, -shadowSize / 1.0F, new int[]{startColor, startColor, endColor}, new float[]{0.0F, 0.5F, 1.0F}, Shader.TileMode.CLAMP));
                    // Mid colour for the bands that fade to transparent: endColor's RGB with alpha
                    // (startAlpha + endAlpha) / 2.5, truncated, so alphas 100 and 0 give 40.
                    int argb = Color.argb((int) ((float) (Color.alpha(startColor) + Color.alpha(endColor)) / 2.5F), Color.red(endColor), Color.green(endColor), Color.blue(endColor));
                    centerCornerPaint.setShader(new RadialGradient(0.0F, 0.0F, shadowSize, new int[]{argb, argb, transparentColor}, new float[]{0.0F, 0.05F, 1.0F}, Shader.TileMode.CLAMP));
                    sidePaint.setShader(new LinearGradient(0.0F, shadowSize, 0.0F, -shadowSize, new int[]{argb, argb, transparentColor}, new float[]{0.0F, 0.5F, 1.0F}, Shader.TileMode.CLAMP));
                    dirty = false;
                }
                int save = canvas.save();
                // cornerSize is the argument size rounded up and bottomSize the stored size
                // rounded up; a stored 7.5 gives 5 and 8.
                float cornerSize = (float) Math.ceil(shadowSize / 1.5);
                float bottomSize = (float) Math.ceil(shadowSize);
                RectF boundsCopy = new RectF(this.bounds);
                float width = this.bounds.width();
                float height = this.bounds.height();
                // Origin at the content's top-left corner; negative y now points outward from the
                // top edge.
                canvas.translate(this.bounds.left, this.bounds.top);
                canvas.drawRect(0.0F, -this.bounds.top / 2.0F, this.bounds.width(), 0.0F, sidePaint);
                canvas.drawRect(-this.bounds.left, -this.bounds.top / 2.0F, 0.0F, 0.0F, centerCornerPaint);
                canvas.translate(0.0F, cornerSize);
                canvas.drawRect(-cornerSize, -cornerSize, 0.0F, 0.0F, topCornerPaint);
                canvas.translate(0.0F, -cornerSize);
                // Rotating 180 degrees and moving by (-width, -height) puts the origin at the
                // bottom-right corner with negative y pointing down, so the same band shapes cover
                // the bottom edge.
                canvas.rotate(180.0F);
                canvas.translate(-width, -height);
                canvas.drawRect(0.0F, -this.bounds.bottom, this.bounds.width(), 0.0F, sidePaint);
                canvas.drawRect(-this.bounds.right, -this.bounds.bottom, 0.0F, 0.0F, centerCornerPaint);
                canvas.drawRect(0.0F, -bottomSize, this.bounds.width(), 0.0F, bottomEdgePaint);
                canvas.drawRect(-cornerSize, -bottomSize, 0.0F, 0.0F, bottomCornerPaint);
                // Total rotation is now 270 degrees; the translate lands the origin on the
                // bottom-left corner, with local x running up the left side and negative y
                // pointing left.
                canvas.rotate(90.0F);
                canvas.translate(0.0F, -width);
                canvas.drawRect(0.0F, -this.bounds.left, this.bounds.height(), 0.0F, sidePaint);
                canvas.drawRect(-this.bounds.left, -this.bounds.bottom, 0.0F, 0.0F, centerCornerPaint);
                canvas.drawRect(0.0F, -cornerSize, boundsCopy.height() - cornerSize, 0.0F, edgePaint);
                canvas.drawRect(-bottomSize, -cornerSize, 0.0F, 0.0F, bottomCornerPaint);
                // Total rotation is now 90 degrees; the origin moves to the top-right corner,
                // local x runs down the right side and negative y points right.
                canvas.rotate(180.0F);
                canvas.translate(-height, -width);
                canvas.drawRect(0.0F, -this.bounds.right, this.bounds.height(), 0.0F, sidePaint);
                canvas.drawRect(-this.bounds.top / 2.0F, -this.bounds.right, 0.0F, 0.0F, centerCornerPaint);
                canvas.drawRect(cornerSize, -cornerSize, boundsCopy.height(), 0.0F, edgePaint);
                canvas.translate(cornerSize, 0.0F);
                canvas.drawRect(-cornerSize, -cornerSize, 0.0F, 0.0F, topCornerPaint);
                canvas.restoreToCount(save);
            }
        }
    }

    /**
     * Only a Rect unequal to the current one replaces it and marks the shaders stale, so repeated
     * identical bounds cause no rebuild.
     */
    @Override
    public final void onBoundsChanged(Rect srcBounds) {
        if (boundsRect != null) {
            if (!boundsRect.equals(srcBounds)) {
                boundsRect = srcBounds;
                dirty = true;
            }
        }
    }

    @Override
    public final void getPadding(Rect padding) {
        // Same inset on every side: the stored size rounded up, 8 for a stored 7.5.
        int size = (int) Math.ceil(shadowSize);
        padding.set(size, size, size, size);
    }
}
