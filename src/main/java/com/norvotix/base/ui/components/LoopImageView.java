/*
 * Image view that keeps, beside its image, an empty ARGB_8888 bitmap of the same size with a
 * Canvas for drawing into it, along with a horizontal offset that can be snapped to column
 * boundaries. Each of the four image setters calls updateBitmap after the parent has stored the
 * new image.
 */
package com.norvotix.base.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

public class LoopImageView extends android.support.v7.widget.AppCompatImageView  {

    public int offset;
    public boolean drawableLocked; // if drawable is locked, it doesn't update the loop image anymore
    public BitmapDrawable drawable;
    public Canvas loopCanvas;
    public Bitmap loopBitmap;


    public LoopImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoopImageView(Context context) {
        super(context);
        init();
    }

    public LoopImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        offset = 0;
        setWillNotDraw(false);
        drawableLocked = false;
    }

    /**
     * Only BitmapDrawable images are used; any other drawable, or drawableLocked being set, leaves
     * the previous drawable, bitmap and canvas in place.
     */
    private void updateBitmap() {
        if (!drawableLocked) {
            Drawable d = getDrawable();
            if (d != null && d instanceof BitmapDrawable) {
                drawable = (BitmapDrawable) d;
                // The previous loop bitmap is recycled before a new one replaces it.
                if (loopBitmap != null)
                    loopBitmap.recycle();
                loopBitmap = Bitmap.createBitmap(drawable.getBitmap().getWidth(), drawable.getBitmap().getHeight(), Bitmap.Config.ARGB_8888);
                loopCanvas = new Canvas(loopBitmap);
            }
        }
    }

    /**
     * Rounds offset to the nearest multiple of the column width, with halves rounding up. For
     * width 300 and 3 columns the column is 100 wide: offset 160 leaves 60 and becomes 200, while
     * offset 140 leaves 40 and becomes 100. A view of width 0 resets offset to 0.
     */
    public final void alignToColumn(int columns) {
        int viewWidth = this.getWidth();
        if (viewWidth == 0)
            offset = 0;
        else {
            int columnWidth = viewWidth / columns;
            int remains = offset % columnWidth;
            if (remains >= columnWidth / 2)
                offset= columnWidth - remains + offset;
            else
                offset -= remains;
        }
    }


    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        updateBitmap();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateBitmap();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateBitmap();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        updateBitmap();
    }


}
