/*
 * A category list that replaces the normal fling with a smooth scroll to a computed item position
 * and, when a touch ends with the list idle, snaps to the nearest whole item. Saved state is a
 * Bundle that wraps RecyclerView's own state together with the adapter's expanded position,
 * expanded category and position lists; on restore the adapter rebuilds from that Bundle, which is
 * also kept in savedState. Scroll events reach a weakly held SearchCatScrollListener through an
 * inner forwarder. The typed setAdapter and setLayoutManager must be used, because only they fill
 * the adapter and layoutManager fields that the other methods read.
 */
package com.norvotix.base.ui.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import unnamed.SearchCatAdapter;

public class SearchCatRecyclerView extends RecyclerView {
    public SearchCatAdapter adapter;
    /**
     * Exponent base for the fling distance: fling raises a velocity term to rate/(rate-1), which
     * is about 4.84/3.84 ≈ 1.26.
     */
    private static final float FLING_DECELERATION_RATE = (float) (Math.log(0.78) / Math.log(0.95));
    private double decelerationForce;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private SearchCatScrollForwarder scrollForwarder;
    private WeakReference<SearchCatScrollListener> scrollListener;
    private SearchCatLayoutManager layoutManager;
    public Bundle savedState;

    public SearchCatRecyclerView(Context context) {
        super(context);
        init(context);
    }
    public SearchCatRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public SearchCatRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Scaled by screen density, so the same fling velocity gives a pixel distance in
        // proportion to density.
        decelerationForce = 386.0885886511961 * context.getResources().getDisplayMetrics().density * 160.0 * 0.94;
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        // Added through super so the forwarder is registered once per view, whether or not a
        // listener is ever set.
        scrollForwarder=new SearchCatScrollForwarder(this);
        super.addOnScrollListener(scrollForwarder);
        savedState=null;
    }
    /**
     * Returns the first attached child's position, plus one when more than half of that child has
     * scrolled past the leading edge. For example, with a child 200 px tall whose top is -120, 120
     * > 100, so the next position is returned. With no children it returns 0.
     */
    private int getFixScrollPos() {
        int position=0;
        if(getChildCount()==0) return 0;
        View im=getChildAt(0);
        position=getChildLayoutPosition(im);
        if(getLayoutManager().canScrollHorizontally() && Math.abs(im.getLeft()) > im.getMeasuredWidth() / 2) {
            position++;
        }
        else if(getLayoutManager().canScrollVertically() && Math.abs(im.getTop()) > im.getMeasuredHeight() / 2) {
            position++;
        }
        return position;
    }

    /**
     * Returns null when position i is not laid out; layoutManager must already be set through
     * setLayoutManager(SearchCatLayoutManager).
     */
    public final SearchCatAdapter.CategoryViewHolder getViewHolderAt(int i) {
        View view = layoutManager.findViewByPosition(i);
        return view != null ? (SearchCatAdapter.CategoryViewHolder) getChildViewHolder(view) : null;
    }
    @Override
    public boolean fling(int velocityX, int velocityY) {
        // Returning false tells RecyclerView that no fling was handled.
        if (Math.abs(velocityY) < minFlingVelocity) return false;
        // The velocity is halved first, then clamped to ±maxFlingVelocity.
        velocityY = (int) (velocityY * 0.5);
        velocityY = Math.max(-maxFlingVelocity, Math.min(velocityY, maxFlingVelocity));

        final int itemCount;
        int position;
        // With no children the target is simply position 0.
        if(getChildCount() == 0) position=0;
        else {
            View firstChild = getChildAt(0);
            final int offset = firstChild.getTop();
            int itemH = firstChild.getHeight();
            position = getChildLayoutPosition(firstChild);
            // offset / itemH is integer division. For example, a top of -150 with items 100 px
            // tall gives -1, so basePosition = position + 1.
            int basePosition = position - offset / itemH;
            // direction is the sign of velocityY (±1), and speed is its magnitude.
            final int direction = Math.abs(velocityY) / velocityY;
            final int speed = direction * velocityY;
            // Together with the next lines: distance = dFl · (speed·0.35 / dFl)^(rate/(rate-1)),
            // computed through log and exp, with dFl = scroll friction × decelerationForce.
            double dY = (double) speed * 0.35f /(ViewConfiguration.getScrollFriction() * decelerationForce);
            double dL = Math.log(dY);
            double dFl = ViewConfiguration.getScrollFriction() * decelerationForce;
            double tD=dFl * Math.exp(dL * (FLING_DECELERATION_RATE / (FLING_DECELERATION_RATE - 1.0)));
            int targetDistance = (int) Math.round(tD);
            targetDistance = direction * targetDistance;
            // Converts pixels to whole items, rounding half up. For example, 450 px with 100 px
            // items gives 5, while -450 px gives -4.
            targetDistance = (int) Math.round((1. * (targetDistance) / (itemH)));
            // A short downward-velocity fling still advances one item; a short upward one stays at
            // basePosition.
            if(targetDistance==0) {
                if(velocityY>0) targetDistance=1;
            }
            position = basePosition + targetDistance;
            itemCount = getAdapter().getItemCount();
            // Clamps the target to [0, itemCount - 1].
            position = Math.max(0, Math.min(itemCount - 1, position));
        }
        // Delegates to the layout manager's smoothScrollToPosition, so the target snaps to the
        // start of the list.
        super.smoothScrollToPosition(position);
        return true;
    }

    /**
     * Adapter position of the first attached child.
     */
    public int getFirsVisibleChildAdapterPosition() {
        View firstChild = getChildAt(0);
        int position = getChildAdapterPosition(firstChild);
        return position;
    }
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only Bundles made by onSaveInstanceState are unwrapped; the base state is restored
        // first, then the adapter restores from the same bundle. The bundle is kept in savedState
        // even when there is no adapter yet.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
            if(adapter!=null) {
                adapter.restoreState(bundle);
            }
            savedState=bundle;
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable state = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState",state);
        if(adapter != null) {
            // The casts require visiblePositions and categoryPositions to be ArrayLists at
            // runtime.
            bundle.putInt("scais1", adapter.expandedPosition);
            bundle.putInt("scais4", adapter.expandedCategory);
            bundle.putIntegerArrayList("scais2", (ArrayList<Integer>) adapter.visiblePositions);
            bundle.putIntegerArrayList("scais3", (ArrayList<Integer>) adapter.categoryPositions);
        }
        // A Bundle is returned even without an adapter, so a restore of this view's saved state
        // always takes the Bundle branch.
        return bundle;
    }
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent e) {
        final boolean flag = super.onTouchEvent(e);
            // Snapping happens only when the lifted or cancelled touch left the list idle, meaning
            // fling did not start a scroll.
            if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
                if (getScrollState() == SCROLL_STATE_IDLE) {
                    smoothScrollToPosition(getFixScrollPos());
                }
            }
        return flag;
    }
    /**
     * This is an overload, not an override: adapters set through RecyclerView.setAdapter leave the
     * adapter field unset.
     */
    public void setAdapter(SearchCatAdapter mAdapter) {
        super.setAdapter(mAdapter);
        adapter = mAdapter;
    }
    public void setCanScroll(boolean canScroll) {
        // Has no effect until a SearchCatLayoutManager has been set through setLayoutManager.
        if (layoutManager != null) layoutManager.scrollEnabled = canScroll;
    }
    public void setLayoutManager(SearchCatLayoutManager layout) {
        super.setLayoutManager(layout);
        layoutManager = layout;
    }
    /**
     * Held weakly, so this view does not keep the listener alive.
     */
    public void setSCScrollListener(SearchCatScrollListener scrollListener) {
        this.scrollListener = new WeakReference<>(scrollListener);
    }

    /**
     * Holds the view weakly and forwards each scroll callback only while both the view and its
     * listener are still reachable.
     */
    static final class SearchCatScrollForwarder extends RecyclerView.OnScrollListener {
        private final WeakReference<SearchCatRecyclerView> recyclerView;
        public SearchCatScrollForwarder(SearchCatRecyclerView recyclerView) {
            this.recyclerView= new WeakReference<>(recyclerView);
        }
        @Override
        public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (this.recyclerView.get() != null) {
                SearchCatRecyclerView searchCatRecyclerView = this.recyclerView.get();
                if (searchCatRecyclerView.scrollListener != null && searchCatRecyclerView.scrollListener.get() != null) {
                    searchCatRecyclerView.scrollListener.get().onSCScrollStateChanged(newState);
                }
            }
        }
        @Override
        public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (this.recyclerView.get() != null) {
                SearchCatRecyclerView searchCatRecyclerView = this.recyclerView.get();
                if (searchCatRecyclerView.scrollListener != null && searchCatRecyclerView.scrollListener.get() != null) {
                    searchCatRecyclerView.scrollListener.get().onSCScrolled(dx, dy);
                }
            }
        }
    }

    public interface SearchCatScrollListener {
        void onSCScrollStateChanged(int scrollState);
        void onSCScrolled(int dx, int dy);
    }
}
