package com.norvotix.base.ui.components;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Text view whose text size shrinks, down to half the size it was created with, until its text
 * fits the size given to resize.
 */
public class AutoScaleTextView extends AppCompatTextView {
    private float maxTextSize;

    public AutoScaleTextView(Context context) {
        super(context);
        maxTextSize = getTextSize();
    }

    public AutoScaleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    public AutoScaleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maxTextSize = getTextSize();
    }

    /**
     * width and height are the space for the text, without padding. A size not laid out yet does
     * nothing; onSizeChanged fits the text again once it is known.
     */
    public void resize(int width, int height) {
        CharSequence text = getText();
        if (maxTextSize <= 0 || width <= 0 || height <= 0 || text == null) return;

        float size = fittingSize(text, getPaint(), maxTextSize, width, height);
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    /**
     * The largest text size, from maxTextSize down to half of it, at which no word is broken and
     * the text fits the width and height. AutoScaleToggleButton scales its text the same way.
     */
    static float fittingSize(CharSequence text, TextPaint textPaint, float maxTextSize, int width, int height) {
        TextPaint paint = new TextPaint(textPaint);
        float size = maxTextSize;
        float minSize = maxTextSize / 2;
        while (size > minSize && !fits(text, paint, size, width, height)) {
            size -= 1;
        }
        return size;
    }

    private static boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
        paint.setTextSize(size);
        for (String word : text.toString().split("\\s+")) {
            if (paint.measureText(word) > width) return false;
        }
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        return layout.getHeight() <= height;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        if (w != oldW || h != oldH) {
            resize(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        }
    }
}
