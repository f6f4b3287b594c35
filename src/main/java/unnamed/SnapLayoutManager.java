package unnamed;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Horizontal layout manager of ISRecyclerView: each item takes 1/visibleCount of the width, and a
 * smooth scroll puts its target position at the start, so that ISRecyclerView's centre item (first
 * visible + visibleCount / 2) is the one it aimed at.
 */
public final class SnapLayoutManager extends LinearLayoutManager {
    public final int visibleCount;

    public SnapLayoutManager(Context context, int visibleCount) {
        super(context, LinearLayoutManager.HORIZONTAL, false);
        this.visibleCount = visibleCount;
    }

    @Override
    public void measureChildWithMargins(View child, int widthUsed, int heightUsed) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        int width = (getWidth() - getPaddingLeft() - getPaddingRight()) / visibleCount - lp.leftMargin - lp.rightMargin;
        if (width > 0) {
            lp.width = width;
        }
        super.measureChildWithMargins(child, widthUsed, heightUsed);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected int getHorizontalSnapPreference() {
                return SNAP_TO_START;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
