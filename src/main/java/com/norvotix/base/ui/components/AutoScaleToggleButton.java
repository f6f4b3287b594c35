package com.norvotix.base.ui.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ToggleButton;

/**
 * Toggle button that shrinks its text size, down to half the size it was created with, until the
 * label fits inside the button.
 */
public class AutoScaleToggleButton extends ToggleButton {
    private float maxTextSize;

    public AutoScaleToggleButton(Context context) {
        super(context);
        maxTextSize = getTextSize();
    }

    public AutoScaleToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    public AutoScaleToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maxTextSize = getTextSize();
    }

    @TargetApi(21)
    public AutoScaleToggleButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        maxTextSize = getTextSize();
    }

    private void scaleText(int width, int height) {
        // The super constructor sets the text before maxTextSize is known.
        if (maxTextSize <= 0) return;
        int availWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int availHeight = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
        CharSequence text = getText();
        if (availWidth <= 0 || availHeight <= 0 || text == null) return;

        float size = AutoScaleTextView.fittingSize(text, getPaint(), maxTextSize, availWidth, availHeight);
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        if (w != oldW || h != oldH) {
            scaleText(w, h);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        scaleText(getWidth(), getHeight());
    }
}
