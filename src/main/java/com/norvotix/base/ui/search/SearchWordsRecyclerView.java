/*
 * A search-results word list that damps flings to 90% of their velocity and saves the first
 * visible adapter position and the selected word ids in a Bundle wrapping RecyclerView's own
 * state. On restore, the adapter state is applied at once if an adapter is set; otherwise the
 * bundle waits in pendingState until setAdapter. The restored position is exposed in
 * restoredPosition. Scroll events reach a weakly held SearchWordsScrollListener through an inner
 * forwarder.
 */
package com.norvotix.base.ui.search;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import unnamed.SearchResultsAdapter;
import unnamed.Word;

public class SearchWordsRecyclerView extends RecyclerView {
    /**
     * Read from key "si1" on restore; -1 means none.
     */
    public int restoredPosition;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    SearchResultsAdapter adapter;
    public SearchWordsLayoutManager layoutManager;
    private SearchWordsScrollForwarder scrollForwarder;
    private WeakReference<SearchWordsScrollListener> scrollListener;
    /**
     * Non-null only while a restored bundle is waiting for an adapter.
     */
    private Bundle pendingState;

    public SearchWordsRecyclerView(Context context) {
        super(context);
        init(context);
    }
    public SearchWordsRecyclerView(Context context,AttributeSet attrs) {
        super(context,attrs);
        init(context);
    }
    public SearchWordsRecyclerView(Context context,AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        init(context);
    }

    private void init(Context context) {
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        scrollForwarder =new SearchWordsScrollForwarder(this);
        super.addOnScrollListener(scrollForwarder);
        restoredPosition = -1;
        pendingState = null;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // Compound assignment truncates back to int; for example, 1005 becomes 904 (from 904.5).
        // Horizontal velocity passes through unchanged.
        velocityY *= 0.9;
        return super.fling(velocityX, velocityY);
    }
    /**
     * Returns null when no child is attached or when the first child's holder has no item.
     */
    public Word getFirstVisibleWord(){
        View view=getChildAt(0);
        if(view == null) return null;
        SearchResultsAdapter.WordViewHolder viewHolder = (SearchResultsAdapter.WordViewHolder) getChildViewHolder(view);
        return viewHolder == null ? null : viewHolder.item;
    }
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if(state instanceof Bundle) {
            Bundle bundle = (Bundle)  state;
            super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
            if(adapter != null) {
                // Clearing pendingState keeps an older waiting bundle from being applied on a
                // later setAdapter.
                pendingState=null;
                adapter.restoreState(bundle);
            } else {
                pendingState=bundle;
            }
            restoredPosition=bundle.getInt("si1", -1);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable state=super.onSaveInstanceState();
        Bundle bundle=new Bundle();
        bundle.putParcelable("instanceState",state);
        // Saves the adapter position of the first attached child as "si1".
        bundle.putInt("si1",getChildAdapterPosition(getChildAt(0)));
        if(adapter!=null) {
            // Copying into a new ArrayList works whatever collection selectedIds is, provided it
            // holds Integers.
            bundle.putIntegerArrayList("siEW", new ArrayList<>(adapter.selectedIds));
        }
        return bundle;
    }
    @Override
    public void setAdapter(RecyclerView.Adapter mAdapter) {
        super.setAdapter(mAdapter);
        adapter = (SearchResultsAdapter) mAdapter;
        if(pendingState != null && adapter != null) {
            adapter.restoreState(pendingState);
            pendingState = null;
        }
    }

    @Override
    public void setLayoutManager(RecyclerView.LayoutManager layout) {
        super.setLayoutManager(layout);
        // The cast requires a SearchWordsLayoutManager.
        layoutManager = (SearchWordsLayoutManager) layout;
    }

    /**
     * Held weakly, so this view does not keep the listener alive.
     */
    public void setSWScrollListener(SearchWordsScrollListener scrollListener) {
        this.scrollListener = new WeakReference<>(scrollListener);
    }

    /**
     * Holds the view weakly and forwards each scroll callback only while both the view and its
     * listener are still reachable.
     */
    static final class SearchWordsScrollForwarder extends RecyclerView.OnScrollListener {
        private final WeakReference<SearchWordsRecyclerView> recyclerView;
        public SearchWordsScrollForwarder(SearchWordsRecyclerView recyclerView){
            this.recyclerView= new WeakReference<>(recyclerView);
        }
        @Override
        public final void onScrollStateChanged(RecyclerView view,int newState) {
            super.onScrollStateChanged(view,newState);
            if(recyclerView.get()!=null) {
                SearchWordsRecyclerView searchWordsRecyclerView = recyclerView.get();
                if(searchWordsRecyclerView.scrollListener != null && searchWordsRecyclerView.scrollListener.get() != null) {
                    searchWordsRecyclerView.scrollListener.get().onSWScrollStateChanged(newState);
                }
            }
        }
        @Override
        public final void onScrolled(RecyclerView view,int dx,int dy) {
            super.onScrolled(view,dx,dy);
            if(recyclerView.get()!=null) {
                SearchWordsRecyclerView searchWordsRecyclerView = recyclerView.get();
                if(searchWordsRecyclerView.scrollListener != null && searchWordsRecyclerView.scrollListener.get() != null) {
                    searchWordsRecyclerView.scrollListener.get().onSWScrolled(dx,dy);
                }
            }
        }
    }

    public interface SearchWordsScrollListener {
        void onSWScrollStateChanged(int newState);
        void onSWScrolled(int dx,int dy);
    }
}
