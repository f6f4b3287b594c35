/*
 * Insets a wrapped drawable by the given margins and lets a ShadowPainter paint a shadow in the
 * space around it, passing bounds changes on to the painter.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

public final class ShadowInsetDrawable extends InsetDrawable {
    private final Drawable drawable;
    private final ShadowPainter painter;

    public ShadowInsetDrawable(Drawable drawable, ShadowPainter painter, Rect insets) {
        super(drawable, insets.left, insets.top, insets.right, insets.bottom);
        this.painter = painter;
        this.drawable = drawable;
    }

    @Override
    public final void draw(Canvas canvas) {
        // Shadow first, so the content is drawn over it.
        painter.draw(canvas);
        super.draw(canvas);
    }

    @Override
    public final int getOpacity() {
        return super.getOpacity();
    }

    @Override
    protected final void onBoundsChange(Rect rect) {
        super.onBoundsChange(rect);
        // The painter receives the full outer bounds, including the inset margins.
        painter.onBoundsChanged(rect);
    }

    @Override
    protected final boolean onStateChange(int[] state) {
        boolean changed;
        // State goes straight to the wrapped drawable, with a redraw when it reports a change; the
        // superclass handles it only if no drawable was given.
        if (drawable != null) {
            changed = drawable.setState(state);
            if (changed) {
                invalidateSelf();
            }
        } else {
            changed = super.onStateChange(state);
        }
        return changed;
    }

    @Override
    public final void setAlpha(int alpha) {
        super.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter filter) {
        super.setColorFilter(filter);
    }
}
