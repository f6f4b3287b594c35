/*
 * A vertical linear layout manager that lets its owner switch vertical scrolling on and off, gives
 * every child full width and wrap-content height, and logs and drops an IndexOutOfBoundsException
 * thrown while laying out children. Its smooth scroll moves the target item so that it lines up
 * with the start of the list.
 */
package com.norvotix.base.ui.search;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;

import android.support.v7.widget.LinearSmoothScroller;

public class SearchCatLayoutManager extends LinearLayoutManager {
    private final Context context;
    /**
     * Package-visible so SearchCatRecyclerView.setCanScroll can flip it; while false,
     * canScrollVertically reports false and the list does not scroll vertically.
     */
    boolean scrollEnabled;

    public SearchCatLayoutManager(Context context) {
        super(context, VERTICAL, false);
        this.context = context;
        scrollEnabled = true;
    }

    /**
     * Shared by all three generate overrides, so layout params built from defaults, from XML
     * attributes or from other params all end up as match-parent by wrap-content.
     */
    private static void applyMatchWidthWrapHeight(RecyclerView.LayoutParams lp) {
        lp.width = RecyclerView.LayoutParams.MATCH_PARENT;
        lp.height = RecyclerView.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public boolean canScrollVertically() { return scrollEnabled && super.canScrollVertically(); }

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

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        RecyclerView.LayoutParams llp = super.generateLayoutParams(lp);
        applyMatchWidthWrapHeight(llp);
        return llp;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // The exception is caught and logged here rather than passed up to RecyclerView's layout
        // pass.
        try { super.onLayoutChildren(recycler, state); }
        catch (IndexOutOfBoundsException e) { Log.e("sclm", " olc >> IOOBE in RecyclerView"); }
    }
    @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, final RecyclerView.State state, final int position) {
            // The scroller takes its direction from this manager's computeScrollVectorForPosition,
            // so it follows the manager's orientation.
            LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
                @Override
                public final PointF computeScrollVectorForPosition(int targetPosition) {
                    return SearchCatLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                }

                @Override
                protected final int getHorizontalSnapPreference() { return -1; }
                @Override
                protected final int getVerticalSnapPreference() { return -1; }
            };
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
    }
}
