package com.norvotix.base.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scrolling to a listener: onPreBottomReached on every scroll change,
 * followed by onBottomReached when the end of its content has come into view.
 */
public class InteractiveScrollView extends ScrollView {
    public interface OnBottomReachedListener {
        void onPreBottomReached();

        void onBottomReached();
    }

    private OnBottomReachedListener listener;

    public InteractiveScrollView(Context context) {
        super(context);
    }

    public InteractiveScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InteractiveScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnBottomReachedListener(OnBottomReachedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            listener.onPreBottomReached();
            View content = getChildAt(getChildCount() - 1);
            // The bottom is reached when the content ends within the visible height.
            if (content != null && content.getBottom() - (getHeight() + getScrollY()) <= 0) {
                listener.onBottomReached();
            }
        }
    }
}
