/*
 * A vertical, non-reversed LinearLayoutManager whose only change is in its layout params:
 * whichever generate method builds them, the width becomes match-parent and the height
 * wrap-content.
 */
package com.norvotix.base.ui.search;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class SearchWordsLayoutManager extends LinearLayoutManager {
    private final Context context;
    public SearchWordsLayoutManager(Context context) {
        super(context, VERTICAL, false);
        this.context = context;
    }
    /**
     * Called by all three generate overrides.
     */
    private static void applyMatchWidthWrapHeight(RecyclerView.LayoutParams lp) {
        lp.width = RecyclerView.LayoutParams.MATCH_PARENT;
        lp.height = RecyclerView.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        RecyclerView.LayoutParams lp = super.generateDefaultLayoutParams();
        applyMatchWidthWrapHeight(lp);
        return lp;
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        RecyclerView.LayoutParams lp = super.generateLayoutParams(c, attrs);
        applyMatchWidthWrapHeight(lp);
        return lp;
    }

    /**
     * Converting params from another ViewGroup goes through the same width and height override.
     */
    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        RecyclerView.LayoutParams llp = super.generateLayoutParams(lp);
        applyMatchWidthWrapHeight(llp);
        return llp;
    }
}
