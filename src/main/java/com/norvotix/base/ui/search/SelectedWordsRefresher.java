/*
 * A task that switches the words adapter into selection mode and asks it to rebind only the rows
 * on screen whose word id is selected. It reads the adapter from the given list but walks the
 * children of the adapter's own recyclerView, so both must be set before run.
 */
package com.norvotix.base.ui.search;

import unnamed.SearchResultsAdapter;

public final class SelectedWordsRefresher implements Runnable {
    final SearchWordsRecyclerView recyclerView;

    public SelectedWordsRefresher(SearchWordsRecyclerView searchWordsRecyclerView) {
        recyclerView = searchWordsRecyclerView;
    }

    @Override
    public final void run() {
        SearchResultsAdapter adapter= recyclerView.adapter;
        // Set before any rebind, so every row redrawn below is bound in selection mode.
        adapter.selectionMode=true;
        for(int i=0;i< adapter.recyclerView.getChildCount();i++) {
            if(adapter.recyclerView.getChildAt(i)!=null) {
                SearchResultsAdapter.WordViewHolder viewHolder = (SearchResultsAdapter.WordViewHolder) adapter.recyclerView.getChildViewHolder(adapter.recyclerView.getChildAt(i));
                if(viewHolder!=null && viewHolder.item!=null) {
                    if(adapter.selectedIds.contains(viewHolder.item.wordId)) {
                        // Only attached, selected rows are refreshed; rows off screen pick up the
                        // mode when they are next bound.
                        adapter.notifyItemChanged(adapter.recyclerView.getChildAdapterPosition(adapter.recyclerView.getChildAt(i)));
                    }
                }
            }
        }
    }
}
