/*
 * Base for shadow painters: draw and getPadding are required, onBoundsChanged does nothing unless
 * overridden.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Rect;

public abstract class ShadowPainter {
    ShadowPainter() {
    }

    public abstract void draw(Canvas canvas);

    public void onBoundsChanged(Rect bounds) {
    }

    public abstract void getPadding(Rect padding);
}
