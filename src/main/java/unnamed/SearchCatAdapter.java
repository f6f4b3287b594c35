/*
 * Shows word categories as an accordion list in which at most one category is open and at most one
 * word row is checked. items is a flat list with each category followed by its words,
 * categoryPositions holds each category's index in items plus a final end marker, and
 * visiblePositions maps each adapter position to an index in items. rebuildItems fills these lists
 * from the full or filtered data that setItems passes. The shared click listener opens or closes
 * categories by editing visiblePositions and posting matching notifications, or toggles the check
 * on a word row, then tells the weakly held SearchCatListener which word is checked.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norvotix.base.ui.components.AutoScaleTextView;
import com.norvotix.base.ui.components.ISImageView;
import com.norvotix.base.ui.components.ItemSeparator;
import com.norvotix.base.ui.search.SearchCatRecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SearchCatAdapter extends RecyclerView.Adapter {
    private final Context context;
    /**
     * Category k's words are the items from categoryPositions[k]+1 up to categoryPositions[k+1]-1;
     * the end marker lets the last category use the same rule.
     */
    public List<Integer> categoryPositions;
    public List<Word> items;
    /**
     * Holds every category and only the open category's words, so getItemCount is its size.
     */
    public List<Integer> visiblePositions;
    final WeakReference<SearchCatListener> listenerRef;
    private final View.OnClickListener clickListener;
    /**
     * Adapter position of the checked row, or -1; right after a category opens it is the position
     * of that category's first word.
     */
    public int expandedPosition;
    /**
     * Index into categoryPositions of the open category, or -1.
     */
    public int expandedCategory;
    public SearchCatRecyclerView recyclerView;
    /**
     * True until the first category has been built; with assignDataItems set, that category starts
     * open with its first word checked.
     */
    private boolean initialLayout;
    /**
     * allItems keeps a copy of the categories argument, and allCategories a copy of the dataItems
     * argument, from the last rebuildItems call with assignDataItems set; setItems reads both back
     * to restore the unfiltered list.
     */
    private List<Word> allItems;
    private List<Word> allCategories;

    public SearchCatAdapter(Context context, SearchCatListener listener, boolean initialLayout) {
        this.context = context;
        this.listenerRef = new WeakReference<>(listener);
        this.items = new ArrayList<>();
        this.categoryPositions = new ArrayList<>();
        this.visiblePositions = new ArrayList<>();
        this.clickListener = new View.OnClickListener() {
            public final void onClick(View view) {
                // Clicks are ignored unless a recycler view is attached, idle (scroll state 0) and
                // not animating, so visiblePositions is never edited while rows are moving.
                if (recyclerView != null && recyclerView.getScrollState() == 0
                        && !recyclerView.getItemAnimator().isRunning()) {
                    // The holder is recovered from the weak reference that each row view stores in
                    // its tag.
                    final CategoryViewHolder holder = CategoryViewHolder.fromView(view);
                    if (holder != null) {
                        int position = holder.getAdapterPosition();
                        final int itemId = visiblePositions.get(position);
                        // A row whose items index is in categoryPositions is a category header; -1
                        // means a word row.
                        int category = categoryPositions.indexOf(itemId);
                        if (category >= 0) {
                            final Handler handler = new Handler();
                            // Scrolling stays off until the delayed task below turns it back on.
                            if (recyclerView != null) recyclerView.setCanScroll(false);
                            if (expandedCategory >= 0) {
                                final int idx = expandedCategory;
                                // Closing the open category: superPos is the adapter position of
                                // its first word, and each of its words still in visiblePositions
                                // is removed and counted.
                                final int superPos = visiblePositions.indexOf(categoryPositions.get(idx) + 1);
                                int sub = 0;
                                int subPos = categoryPositions.get(idx) + 1;
                                while (subPos < categoryPositions.get(idx + 1)) {
                                    int pos = visiblePositions.indexOf(subPos);
                                    if (pos >= 0) {
                                        visiblePositions.remove(pos);
                                        ++sub;
                                    }
                                    ++subPos;
                                }

                                final int count = sub;
                                // Notifications are posted rather than sent at once; they run in
                                // posting order, so the removal is reported before the insertion
                                // whose position was computed after it.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (count > 0) {
                                            notifyItemRangeRemoved(superPos, count);
                                        }
                                    }
                                });
                            }

                            if (expandedCategory != category) {
                                // superPos is computed after the close above. Example: with
                                // categoryPositions [0,3,7,10] and category 1 open as
                                // [0,3,4,5,6,7], clicking category 2 removes 4, 5 and 6 at
                                // position 2, its header then sits at position 2, and items 8 and
                                // 9 are inserted at 3, giving [0,3,7,8,9].
                                final int superPos = visiblePositions.indexOf(categoryPositions.get(category)) + 1;
                                // The first word of the opened category becomes the checked row.
                                expandedPosition = superPos;
                                int sub = 0;
                                int subPos = categoryPositions.get(category) + 1;
                                while (subPos < categoryPositions.get(category + 1)) {
                                    visiblePositions.add(superPos + sub++, subPos);
                                    ++subPos;
                                }

                                final int count = sub;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyItemRangeInserted(superPos, count);
                                    }
                                });
                                expandedCategory = category;
                            } else {
                                // Clicking the open category only closes it, leaving nothing open
                                // or checked.
                                expandedCategory = -1;
                                expandedPosition = -1;
                            }

                            // Rebinds the clicked header so its separator matches the new open
                            // state.
                            bindItem(holder, itemId);
                            // checkPos is the position just after the clicked header, where its
                            // first word now sits if the category opened.
                            final int checkPos = visiblePositions.indexOf(itemId) + 1;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // After 500 ms the first word's row is checked if its holder
                                    // is bound, scrolling is re-enabled, and the list scrolls to
                                    // expandedCategory; every category above the open one shows as
                                    // a single row, so index k is also the adapter position of its
                                    // header.
                                    if (expandedCategory >= 0) {
                                        if (checkPos < visiblePositions.size()) {
                                            int newItemId = visiblePositions.get(checkPos);
                                            int newCategory = categoryPositions.indexOf(newItemId);
                                            if (expandedPosition >= 0 && newCategory < 0) {
                                                CategoryViewHolder holder1 = recyclerView.getViewHolderAt(checkPos);
                                                if (holder1 != null)
                                                    holder1.setChecked(true);
                                            }
                                        }
                                        recyclerView.setCanScroll(true);
                                        recyclerView.smoothScrollToPosition(expandedCategory);
                                    } else {
                                        recyclerView.setCanScroll(true);
                                    }
                                }
                            }, 500);
                        } else {
                            // Word rows are single-select: checking one unchecks the row at the
                            // previous expandedPosition if its holder is still bound, and tapping
                            // the checked row clears the selection.
                            if (!holder.isChecked()) {
                                if (expandedPosition >= 0) {
                                    CategoryViewHolder holder1 = recyclerView.getViewHolderAt(expandedPosition);
                                    if (holder1 != null)
                                        holder1.setChecked(false);
                                }
                                expandedPosition = position;
                            } else {
                                expandedPosition = -1;
                            }
                            holder.setChecked(!holder.isChecked());
                        }

                        if (listenerRef != null && listenerRef.get() != null) {
                            // The listener gets the word at expandedPosition with true, or null
                            // with false when nothing is checked; after a category opens this is
                            // its first word.
                            Word wordItem = expandedPosition >= 0 ? items.get(visiblePositions.get(expandedPosition)) : null;
                            listenerRef.get().onISItemChecked(wordItem, expandedPosition >= 0);
                        }
                    }
                }
            }
        };
        this.expandedPosition = -1;
        this.expandedCategory = -1;
        this.recyclerView = null;
        this.allItems = null;
        this.allCategories = null;
        this.initialLayout = initialLayout;
    }

    /**
     * Clears only the check and expandedPosition; the open category and visiblePositions stay as
     * they are.
     */
    public final void collapseExpanded() {
        if (this.expandedPosition >= 0) {
            CategoryViewHolder holder = recyclerView.getViewHolderAt(this.expandedPosition);
            if (holder != null)
                holder.setChecked(false);
            this.expandedPosition = -1;
        }
    }

    public final void restoreState(Bundle savedInstanceState) {
        this.expandedPosition = savedInstanceState.getInt("scais1", -1);
        this.expandedCategory = savedInstanceState.getInt("scais4");
        ArrayList<Integer> vp = savedInstanceState.getIntegerArrayList("scais2");
        // Lists are copied out of the bundle; a missing list leaves the current one in place.
        if (vp != null) visiblePositions = new ArrayList<>(vp);
        vp = savedInstanceState.getIntegerArrayList("scais3");
        if (vp != null) categoryPositions = new ArrayList<>(vp);

        // Scrolls now and again from a posted message, so the position is applied again after the
        // work queued ahead of it has run.
        if (expandedCategory >= 0 && recyclerView != null) {
            recyclerView.scrollToPosition(expandedCategory);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(expandedCategory);
                }
            });
        }
    }

    public final void setItems(List<Word> dataItems) {
        // A null list, or one as long as the stored word list, restores the full data, which
        // rebuildItems rebuilds only when items is not already that size. This needs an earlier
        // rebuildItems call with assignDataItems set.
        if (dataItems == null || dataItems.size() == allCategories.size()) {
            rebuildItems(allItems, allCategories, false);
        } else {
            collapseExpanded();

            // Filtering: each distinct category id among the given words is looked up in the
            // stored categories.
            Set<Integer> itemCategories = new HashSet<>();
            for (int i = 0; i < dataItems.size(); ++i)
                itemCategories.add(dataItems.get(i).category);

            List<Word> categories = new ArrayList<>(itemCategories.size());
            for (int categoryId : itemCategories) {
                Word category = Word.WordListUtils.findById(allItems, categoryId);
                categories.add(category);
            }

            // Both lists are sorted by ascending wordId; dataItems is sorted in place, so the
            // caller's list is reordered.
            Comparator<Word> c = new Comparator<Word>() {
                @Override
                public int compare(Word lhs, Word rhs) {
                    return lhs.wordId - rhs.wordId;
                }
            };

            Collections.sort(categories, c);
            Collections.sort(dataItems, c);

            // The filtered list is always rebuilt, because its categories list is a new object,
            // and it starts with nothing open.
            expandedCategory = -1;
            rebuildItems(categories, dataItems, false);

            SearchCatRecyclerView recycler = recyclerView;
            // A state bundle kept by the recycler view is applied to its adapter once and then
            // dropped.
            if (recycler.adapter != null && recycler.savedState != null)
                recycler.adapter.restoreState(recycler.savedState);

            recycler.savedState = null;
        }
    }

    public final void rebuildItems(List<Word> categories, List<Word> dataItems, boolean assignDataItems) {
        // With assignDataItems set, the arguments become the stored full data, copied so that
        // later changes to the caller's lists do not reach them.
        if (assignDataItems) {
            allItems = new ArrayList<>(categories);
            allCategories = new ArrayList<>(dataItems);
        }

        // The full list is not rebuilt when items already holds categories.size() +
        // dataItems.size() entries; a filter result always is. A rebuilt list starts collapsed.
        if (categories != allItems || items.size() != categories.size() + dataItems.size()) {
            collapseExpanded();
            expandedCategory = -1;
            items = new ArrayList<>();
            categoryPositions = new ArrayList<>();
            visiblePositions = new ArrayList<>();

            // Categories and words whose wordId isCompoundId accepts are left out of items.
            for (Word category : categories) {
                if (Word.WordListUtils.isCompoundId(category.wordId))
                    continue;

                items.add(category);
                // Example: categories A and B with words a1, a2 and b1 give items [A,a1,a2,B,b1]
                // and categoryPositions [0,3,5] after the end marker; visiblePositions is [0,3]
                // when collapsed, or [0,1,2,3] on an initial layout.
                categoryPositions.add(items.size() - 1);
                visiblePositions.add(items.size() - 1);

                List<Word> catItems = Word.WordListUtils.filterByCategory(dataItems, category.wordId);
                for (Word wordItem : catItems) {
                    if (Word.WordListUtils.isCompoundId(wordItem.wordId))
                        continue;

                    items.add(wordItem);
                    // Words start visible only for the first category of an initial layout built
                    // from newly assigned data.
                    if (initialLayout && assignDataItems) {
                        visiblePositions.add(items.size() - 1);
                    }
                }

                // Cleared after the first category, so only that one opens; expandedPosition 1 is
                // the row of its first word.
                if (initialLayout) {
                    initialLayout = false;
                    expandedCategory = 0;
                    expandedPosition = 1;
                }
            }

            categoryPositions.add(items.size()); // End of items

            SearchCatRecyclerView recycler = recyclerView;
            // Scrolling is re-enabled in case a category click had turned it off.
            if (recycler != null) recycler.setCanScroll(true);

            notifyDataSetChanged();
        }
    }

    /**
     * position is an index into items, not an adapter position; nothing is bound when the listener
     * is gone or the index is past the end.
     */
    final void bindItem(CategoryViewHolder holder, int position) {
        if (listenerRef != null && listenerRef.get() != null) {
            if (position < items.size()) {
                Word wordItem = items.get(position);

                listenerRef.get().setCBImage(holder.logoView, wordItem.wordId);
                holder.titleView.setText(wordItem.translation);

                // Category headers hide both dividers; the open category's header gets a PEAK
                // separator, and every other row gets LINE.
                boolean isCategory = categoryPositions.contains(position);
                int visible = isCategory ? View.GONE : View.VISIBLE;

                holder.topDivider.setVisibility(visible);
                holder.bottomDivider.setVisibility(visible);

                int separatorType = ItemSeparator.SeparatorType.LINE;
                if (isCategory) {
                    int categoryIdx = categoryPositions.indexOf(position);
                    if (expandedCategory == categoryIdx) {
                        separatorType = ItemSeparator.SeparatorType.PEAK;
                    }
                }

                holder.separatorView.setSeparatorType(separatorType);

                // This only sets the check; onBindViewHolder clears it first, so a recycled row
                // does not keep an old check.
                if (visiblePositions.indexOf(position) == expandedPosition) {
                    holder.setChecked(true);
                }
            }
        }
    }

    @Override
    public final int getItemCount() {
        return visiblePositions.size();
    }

    @Override
    public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The cast means this adapter must only be attached to a SearchCatRecyclerView.
        this.recyclerView = (SearchCatRecyclerView) recyclerView;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
        categoryHolder.setChecked(false);
        // Adapter positions are mapped to items indexes through visiblePositions.
        bindItem(categoryHolder, visiblePositions.get(position));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_search_category, parent, false);
        CategoryViewHolder holder = new CategoryViewHolder(itemView, this);
        // All rows share the one click listener, which finds its holder through the row's tag.
        holder.rowView.setOnClickListener(clickListener);
        holder.setChecked(false);
        return holder;
    }

    @Override
    public final void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // With the field cleared, the click listener ignores clicks.
        this.recyclerView = null;
    }

    public interface SearchCatListener {
        /**
         * setCBImage loads the logo for a word id; onISItemChecked gets the checked word, or null
         * with false when the check is cleared.
         */
        void setCBImage(ISImageView logoView, int wordId);

        void onISItemChecked(Word wordItem, boolean selected);
    }

    /**
     * Row holder that keeps its checked state in a tag on rowView and dims the title after a long
     * press until the touch ends or leaves the row.
     */
    public static final class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener, View.OnTouchListener {
        final AutoScaleTextView titleView;
        final ISImageView logoView;
        final ItemSeparator separatorView;
        final View rowView;
        final LinearLayout contentLayout;
        final View topDivider;
        final View bottomDivider;
        final float touchSlop;
        final SearchCatAdapter adapter;
        final View itemView;

        public CategoryViewHolder(View itemView, SearchCatAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            this.itemView = itemView;

            titleView = (AutoScaleTextView) itemView.findViewById(R.id.title);
            logoView = (ISImageView) itemView.findViewById(R.id.logo);
            separatorView = (ItemSeparator) itemView.findViewById(R.id.separator);
            contentLayout = (LinearLayout) itemView.findViewById(R.id.content_layout);
            topDivider = itemView.findViewById(R.id.top_divider);
            bottomDivider = itemView.findViewById(R.id.bottom_divider);
            rowView = itemView.findViewById(R.id.content_layout_parent);
            rowView.setOnTouchListener(this);
            rowView.setOnLongClickListener(this);
            // A weak self-reference in the tag lets fromView find this holder from the clicked
            // view without the view keeping the holder reachable.
            rowView.setTag(R.id.content_layout_parent, new WeakReference<>(this));
            // Sets the tag before any isChecked call can happen, since isChecked unboxes it and
            // needs it present.
            setChecked(false);

            // Touch slop in pixels; it lets a finger stray slightly outside the row before the
            // dimmed title is restored.
            touchSlop = ViewConfiguration.get(itemView.getContext()).getScaledTouchSlop();
        }

        public static CategoryViewHolder fromView(View view) {
            WeakReference<CategoryViewHolder> weakRef = (WeakReference<CategoryViewHolder>) view.getTag(R.id.content_layout_parent);
            return weakRef != null ? weakRef.get() : null;
        }

        private void resetAlpha() {
            titleView.setAlpha(1.0f);
        }

        public final void setChecked(boolean checked) {
            rowView.setTag(R.id.tagKey, checked);
            // The second argument tells the logo whether its drawable's checked state differs from
            // the requested one.
            boolean stateChanged = logoView.getDrawableChecked() != checked;
            logoView.setChecked(checked, stateChanged);
        }

        public final boolean isChecked() {
            return (boolean) rowView.getTag(R.id.tagKey);
        }

        @Override
        public final boolean onLongClick(View v) {
            titleView.setAlpha(0.5f);
            // Returns false, so the long press is not consumed.
            return false;
        }

        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                    resetAlpha();
                    break;
                case MotionEvent.ACTION_MOVE: {
                    // still inside the view (with touch slop): keep the pressed look
                    if (AndroidUtils.isPointInView(v, event.getX(), event.getY(), touchSlop))
                        return false;
                }
                // A move beyond the view plus its slop falls through from the case above and also
                // restores the title.
                case MotionEvent.ACTION_CANCEL:
                    resetAlpha();
                    break;
            }
            // Never consumes the touch, so the row's own click and long-click handling still runs.
            return false;
        }
    }
}
