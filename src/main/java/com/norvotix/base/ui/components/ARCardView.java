package com.norvotix.base.ui.components;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

/**
 * Card view with a layout mode for its aspect ratio. In the DEFAULT mode it lays out as a plain
 * CardView.
 */
public class ARCardView extends CardView {

    public enum ARLayoutMode {
        DEFAULT
    }

    private ARLayoutMode arLayoutMode = ARLayoutMode.DEFAULT;

    public ARCardView(Context context) {
        super(context);
    }

    public ARCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ARCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setARLayoutMode(ARLayoutMode mode) {
        if (arLayoutMode != mode) {
            arLayoutMode = mode;
            requestLayout();
        }
    }
}
