/*
 * Turns RecyclerView into a snapping carousel that keeps its centred item selected in a
 * LevelCarouselAdapter whose positions wrap over the data. The adapter's offset converts public
 * positions to adapter positions, and centerOffset, half the layout manager's visibleCount,
 * converts the first visible position to the centre. A word id or checked state requested before
 * the adapter and layout manager exist is parked and applied in setLayoutManager, which acts only
 * if setAdapter ran first. An internal WeakScrollListener re-centres the list near its ends and
 * selects the centred item when scrolling stops, then forwards events to the callback and listener
 * stored by the two setOnScrollListener overloads. fling turns velocity into a whole number of
 * items and scrolls to that item.
 */
package com.norvotix.base.ui;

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

import unnamed.LevelCarouselAdapter;
import unnamed.SnapLayoutManager;
import unnamed.Word;

public class ISRecyclerView extends RecyclerView {
    /**
     * Ratio of two logarithms, used in fling() as the exponent term that turns velocity into
     * distance.
     */
    private static final float flingDecayRatio = (float) (Math.log(0.78) / Math.log(0.9));

    private SnapLayoutManager snapLayoutManager;
    private LevelCarouselAdapter snapAdapter;
    private RecyclerView.OnScrollListener userScrollListener;
    private ScrollCallback centralScrollCallback;
    private WeakScrollListener scrollListener;

    /**
     * Word id of the item last centred by setCurrentCentralItem. It is saved in instance state so
     * a restore can find the same word even if positions change.
     */
    private int centralItemId;
    /**
     * Adapter position, offset included, last centred. It is -1 until the first centring and is
     * returned when no item is visible.
     */
    private int centralItem;
    /**
     * Holds a word id rather than a position, or -1 when nothing is waiting.
     */
    private int pendingPosition;
    private int pendingCentralPosition;
    private int centerOffset;
    /**
     * When set, the scroll shift becomes 1 instead of minus centerOffset, and findPositionOfWordId
     * negates its result.
     */
    private boolean reversed;
    /**
     * Checked state waiting for the adapter and layout manager; null when nothing is waiting.
     */
    private Boolean pendingChecked;

    private double flingDeceleration;
    private int minFlingVelocity;
    private int maxFlingVelocity;

    private String tag = "isrv";

    /**
     * Bit flags: BOTH is 3, with both bits set, so it matches both the backward and forward
     * checks.
     */
    public final static class Direction {
        public static final int BACKWARD = 1;
        public static final int FORWARD = 2;
        public static final int BOTH = BACKWARD | FORWARD;
        private static final int[] VALUES = {BACKWARD, FORWARD, BOTH};

        protected Direction() {
        }
    }

    /**
     * Reaches its owner through a WeakReference and does nothing once the owner has been
     * collected.
     */
    static final class WeakScrollListener extends RecyclerView.OnScrollListener {
        private final WeakReference<ISRecyclerView> ownerRef;

        public WeakScrollListener(ISRecyclerView owner) {
            ownerRef = new WeakReference<>(owner);
        }

        /**
         * Passes only the scroll amount (par2) to the ScrollCallback and the full event to the
         * user listener.
         */
        @Override
        public final void onScrolled(RecyclerView par1, int par2, int par3) {
            super.onScrolled(par1, par2, par3);

            final ISRecyclerView recyclerView = ownerRef.get();
            if (recyclerView != null) {
                if (recyclerView.centralScrollCallback != null) {
                    recyclerView.centralScrollCallback.onScrolled(par2);
                }
                if (recyclerView.userScrollListener != null) {
                    recyclerView.userScrollListener.onScrolled(par1, par2, par3);
                }
            }
        }

        @Override
        public final void onScrollStateChanged(RecyclerView par1, int par2) {
            super.onScrollStateChanged(par1, par2);

            final ISRecyclerView view = ownerRef.get();
            if (view != null) {
                // Re-centre the looping list when it gets close to either end
                if (par2 == SCROLL_STATE_IDLE) {
                    if (view.snapAdapter != null) {
                        int pos = view.getCurrentCentralItemInternal();
                        int itemCount = view.snapAdapter.getItemCount();
                        int dataSize = view.snapAdapter.dataSize;
                        final int ep = itemCount / 10;
                        if (pos < ep || pos > itemCount - ep) {
                            int nePos = pos % dataSize;
                            view.setCurrentCentralItem(nePos, false);
                        }
                    }
                }

                // When scrolling stops, the centred item is selected. In cache mode the adapter
                // first swaps in pendingItems and leaves cache mode. The word that was centred is
                // then looked up in the new items and centred again; if it is gone, the item at
                // the same position is selected.
                if (view.snapAdapter != null && view.snapLayoutManager != null && par2 == SCROLL_STATE_IDLE) {
                    int newItem = view.getCurrentCentralItemInternal();
                    View v = view.snapLayoutManager.findViewByPosition(newItem);

                    if (view.snapAdapter.cacheEnabled) {
                        // The word is read before setItems replaces the list, so the lookup below
                        // searches for the word that was actually on screen.
                        Word w = view.snapAdapter.getItem(newItem);

                        LevelCarouselAdapter adapter = view.snapAdapter;
                        if (adapter.cacheEnabled) {
                            adapter.cacheEnabled = false;
                            if (adapter.pendingItems != null) {
                                adapter.setItems(adapter.pendingItems);
                                adapter.pendingItems = null;
                                adapter.highlightPosition = -1;
                            }
                        }

                        // Ищем его по идентификатору слова.
                        int correctPos = view.findPositionOfWordId(w.wordId);

                        if (correctPos != Integer.MIN_VALUE) {
                            view.setCurrentCentralItem(correctPos, false);
                        } else {
                            LevelCarouselAdapter.LevelViewHolder holder = (LevelCarouselAdapter.LevelViewHolder) view.getChildViewHolder(v);
                            view.snapAdapter.selectPosition(newItem, holder, true);
                        }
                    } else {
                        LevelCarouselAdapter.LevelViewHolder holder = (LevelCarouselAdapter.LevelViewHolder) view.getChildViewHolder(v);
                        view.snapAdapter.selectPosition(newItem, holder, true);
                    }

                    // Each visible child other than the selected position whose check box shows
                    // checked has setChecked(true, false) called on it.
                    for (int i = 0; i < view.snapLayoutManager.getChildCount(); i++) {
                        LevelCarouselAdapter.LevelViewHolder holder = (LevelCarouselAdapter.LevelViewHolder) view.getChildViewHolder(view.snapLayoutManager.getChildAt(i));
                        if ((holder.getAdapterPosition() != view.snapAdapter.selectedPosition) && holder != null && holder.checkBox.getDrawableChecked()) {
                            holder.checkBox.setChecked(true, false);
                        }
                    }
                }
                // The callbacks run after the selection is updated, so they see the new central
                // item.
                if (view.centralScrollCallback != null) {
                    view.centralScrollCallback.onScrollStateChanged(par2);
                }
                if (view.userScrollListener != null) {
                    view.userScrollListener.onScrollStateChanged(par1, par2);
                }
            }
        }
    }

    public interface ScrollCallback {
        void onScrolled(int x);

        void onScrollStateChanged(int state);
    }

    public ISRecyclerView(Context context) {
        super(context);
        init(context);
    }

    public ISRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ISRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Every constructor comes here. The internal listener is added with super.addOnScrollListener,
     * because this class's setOnScrollListener overloads only store references. flingDeceleration
     * scales with display density, and the fling velocity limits are the device's scaled
     * ViewConfiguration values.
     */
    private void init(Context context) {
        // Initialize fling logic.
        flingDeceleration = 386.0885886511961 * context.getResources().getDisplayMetrics().density * 160.0 * 0.84;

        ViewConfiguration vc = ViewConfiguration.get(context);
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();

        pendingPosition = -1;
        pendingCentralPosition = -1;
        scrollListener = new WeakScrollListener(this);
        super.addOnScrollListener(scrollListener);
        userScrollListener = null;
        centralScrollCallback = null;
        pendingChecked = null;
        centralItem = -1;
        reversed = false;
    }

    /**
     * Returns the first child's position, or the next one when more than half of the first child
     * is scrolled off. Example: width 200 and left -120 give 120 > 100, so the next position is
     * returned.
     */
    private int getFixScrollPos() {
        if (getChildCount() == 0) {
            return 0;
        }

        View firstChild = getChildAt(0);
        int firstChildLayoutPosition = getChildLayoutPosition(firstChild);

        if (getLayoutManager().canScrollHorizontally() && Math.abs(firstChild.getLeft()) > (firstChild.getMeasuredWidth() / 2)) {
            return firstChildLayoutPosition + 1;
        } else if (getLayoutManager().canScrollVertically() && Math.abs(firstChild.getTop()) > (firstChild.getMeasuredWidth() / 2)) {
            return firstChildLayoutPosition + 1;
        } else {
            return firstChildLayoutPosition;
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent e) {
        final boolean res = super.onTouchEvent(e);

        // Snap to the nearest item when the touch ends.
        if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
            if (getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                smoothScrollToPosition(getFixScrollPos());
            }
        }

        return res;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        // Any adapter other than null must be a LevelCarouselAdapter or the cast throws. The tag
        // gets the adapter's mode appended.
        snapAdapter = (LevelCarouselAdapter) adapter;

        if (adapter != null) {
            tag = "isrv" + snapAdapter.mode;
        }
    }

    /**
     * Stores the callback that receives each scroll amount and state change from
     * WeakScrollListener.
     */
    public void setOnScrollListener(ScrollCallback callback) {
        centralScrollCallback = callback;
    }

    private void applyCentralItemChecked(boolean checked) {
        if (snapAdapter != null) {
            snapAdapter.setSelected(checked);
        }
    }

    /**
     * Centres the word at once when the layout manager is set and the word is found. Otherwise the
     * id is kept for setLayoutManager to apply.
     */
    public void setPendingPositionWordId(int wid) {
        if (snapLayoutManager != null) {
            int idx = findPositionOfWordId(wid);
            if (idx != Integer.MIN_VALUE) {
                setCurrentCentralItem(idx, false);
            } else {
                pendingPosition = wid;
            }
        } else {
            pendingPosition = wid;
        }
    }

    /**
     * Rebinds each attached holder that still has an adapter position. Holders with NO_POSITION
     * (-1), such as ones being removed, are skipped.
     */
    public final void refreshVisibleItems() {
        if (snapLayoutManager != null && snapAdapter != null) {
            for (int i = 0; i < snapLayoutManager.getChildCount(); i++) {
                View child = snapLayoutManager.getChildAt(i);
                if (child != null) {
                    LevelCarouselAdapter.LevelViewHolder holder = (LevelCarouselAdapter.LevelViewHolder) getChildViewHolder(child);
                    if (holder != null) {
                        int adapterPosition = holder.getAdapterPosition();
                        if (adapterPosition >= 0) {
                            snapAdapter.bindPage(holder, adapterPosition);
                        }
                    }
                }
            }
        }
    }

    /**
     * Searches outward from the current centre, checking one step back, then one step forward, up
     * to dataSize steps, so the match nearest the centre wins and ties go backward. Example:
     * firstVisible 103, centerOffset 2, offset 100 give start 5; with the word at 3 and 8, step 2
     * returns 3. The result is relative to the offset, as setCurrentCentralItem expects.
     * Integer.MIN_VALUE means not found or not ready.
     */
    public final int findPositionOfWordId(int wid) {
        int ret = Integer.MIN_VALUE;
        if (snapAdapter != null && snapLayoutManager != null) {
            int keysize = snapAdapter.dataSize;
            int dir = ISRecyclerView.Direction.BOTH;
            int item;
            int firstVisible = snapLayoutManager.findFirstVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                item = (snapAdapter.dataSize / 2);
            else
                item = firstVisible + (centerOffset - snapAdapter.offset);
            actLoop:
            {
                for (int j = 0; j < keysize; j++) {
                    if (dir == ISRecyclerView.Direction.BACKWARD || dir == ISRecyclerView.Direction.BOTH) {
                        Word w = snapAdapter.getItem(item - j);
                        if (w.wordId == wid) {
                            ret = item - j - keysize * 0;
                            break actLoop;
                        }
                    }
                    if (dir == ISRecyclerView.Direction.FORWARD || dir == ISRecyclerView.Direction.BOTH) {
                        Word w = snapAdapter.getItem(item + j);
                        if (w.wordId == wid) {
                            ret = item + j + keysize * 0;
                            break actLoop;
                        }
                    }
                }
            }
            int mult = 1;
            if (reversed) {
                mult = -1;
            }
            ret = (mult * ret);
        }
        return ret;
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        // The layout manager must be a SnapLayoutManager. With an adapter present, this applies
        // the parked checked state and then centres on the parked word or on item 0. A parked word
        // that is not found, giving a negative result, is dropped. Example: visibleCount 5 gives
        // centerOffset 2.
        this.snapLayoutManager = (SnapLayoutManager) layout;

        if (snapLayoutManager != null && snapAdapter != null) {
            centerOffset = snapLayoutManager.visibleCount / 2;

            if (pendingChecked != null) {
                applyCentralItemChecked(pendingChecked.booleanValue());
                pendingChecked = null;
            }

            if (pendingCentralPosition >= 0) {
                pendingCentralPosition = -1;
            }

            if (pendingPosition == -1) {
                setCurrentCentralItem(0, false);
            } else {
                int pos = findPositionOfWordId(pendingPosition);
                if (pos >= 0) {
                    setCurrentCentralItem(pos, false);
                }
                pendingPosition = -1;
            }
        }
    }

    public int getCurrentCentralItem() {
        // Converts the internal adapter position to an offset-relative one. It needs both the
        // adapter and the layout manager set.
        return getCurrentCentralItemInternal() - snapAdapter.offset;
    }

    /**
     * Centre is first visible plus centerOffset; with nothing visible it falls back to the last
     * centralItem, -1 before any centring.
     */
    private int getCurrentCentralItemInternal() {
        int firstVisible = snapLayoutManager.findFirstVisibleItemPosition();

        if (firstVisible == RecyclerView.NO_POSITION) {
            return centralItem;
        }

        return firstVisible + centerOffset;
    }

    /**
     * item is relative to the adapter offset, and results below 0 are ignored, as is any item
     * while the adapter has no data. With offset 100, item 5 and centerOffset 2, centralItem is 105
     * and the scroll target is 103, which puts 105 in the centre.
     */
    public void setCurrentCentralItem(int item, boolean smooth) {
        item += snapAdapter.offset;

        if (item >= 0 && snapAdapter.dataSize > 0) {
            centralItem = item;
            centralItemId = snapAdapter.getItem(centralItem).wordId;

            int shift;
            if (reversed) {
                shift = 1;
            } else {
                shift = centerOffset * -1;
            }

            int index = centralItem + shift;

            // A smooth scroll is used only when it is requested and the current centre is above 0.
            // Otherwise the item is selected at once, using its holder if it is laid out, and the
            // list jumps.
            if (smooth && getCurrentCentralItemInternal() > 0) {
                smoothScrollToPosition(index);
            } else {
                View v = snapLayoutManager.findViewByPosition(centralItem);
                if (v != null) {
                    LevelCarouselAdapter.LevelViewHolder holder = (LevelCarouselAdapter.LevelViewHolder) getChildViewHolder(v);
                    snapAdapter.selectPosition(centralItem, holder, false);
                } else {
                    snapAdapter.selectPosition(centralItem, null, false);
                }

                // An offset of 0 puts index at the leading edge, which leaves centralItem
                // centerOffset items later, in the middle.
                if (snapLayoutManager != null) {
                    snapLayoutManager.scrollToPositionWithOffset(index, 0);
                } else {
                    scrollToPosition(index);
                }
            }
        }
    }

    public void setCentralItemChecked(boolean checked) {
        if (snapAdapter == null || snapLayoutManager == null) {
            // The value is kept until both the adapter and the layout manager exist;
            // setLayoutManager then applies it.
            pendingChecked = checked;
        } else {
            applyCentralItemChecked(checked);
        }
    }

    @Override
    public void setOnScrollListener(RecyclerView.OnScrollListener listener) {
        // Replaces rather than adds. The listener gets events forwarded by WeakScrollListener,
        // which stays registered.
        userScrollListener = listener;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // Below the minimum velocity, false is returned and no fling happens. Otherwise the
        // velocity is halved and clamped; example: 3000 with a maximum of 8000 becomes 1500.
        if (Math.abs(velocityX) < minFlingVelocity) {
            return false;
        }

        velocityX = Math.max(-maxFlingVelocity, Math.min(velocityX / 2, maxFlingVelocity));

        int childCount = getChildCount();
        final int position;
        if (childCount == 0) {
            position = 0;
        } else {
            final View v = getChildAt(0);
            final int dx = v.getLeft();
            final int width = v.getWidth();
            final int childPosition = getChildLayoutPosition(v);

            // Integer division of left by width gives how many whole item widths the first child
            // is scrolled.
            final int delta = childPosition - (dx / width);
            final int startView = childPosition == delta ? childPosition : delta;

            // Fling distance from the decay curve, converted to a number of items
            int sign = Math.abs(velocityX) / velocityX;
            double decayLog = Math.log(Math.abs((double) (sign * velocityX)) * 0.3499999940395355
                    / (ViewConfiguration.getScrollFriction() * flingDeceleration));
            double decayRatioMinusOne = flingDecayRatio - 1.0;
            double frictionDeceleration = ViewConfiguration.getScrollFriction() * flingDeceleration;
            int dist = (int) Math.round(Math.exp(decayLog * (flingDecayRatio / decayRatioMinusOne)) * frictionDeceleration);
            int moved = (int) Math.round(sign * dist * 1.0 / width);
            int moveItems = moved == 0 && velocityX > 0 ? 1 : moved;

            // The target is clamped to the adapter's range, 0 to itemCount - 1.
            position = Math.max(0, Math.min(getAdapter().getItemCount() - 1, startView + moveItems));
        }
        // The list scrolls to the computed item instead of flinging freely, and true tells
        // RecyclerView the fling was handled.
        super.smoothScrollToPosition(position);

        return true;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();

        Bundle state = new Bundle();
        state.putParcelable("instanceState", parcelable);
        if (snapLayoutManager != null && snapAdapter != null) {
            int item = centralItem - snapAdapter.offset;
            state.putInt("si1", item);
            state.putInt("si2", centralItemId);
        }

        if (snapAdapter != null) {
            state.putInt("isra_is1", snapAdapter.selectedPosition);
            state.putBoolean("isra_is2", snapAdapter.singleSelect);
        }
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The selection is restored only if the adapter is already set. The centre is restored by
        // word id through setPendingPositionWordId; an id of 0 or below, or a missing id, is
        // ignored. A state that is not a Bundle goes straight to the superclass.
        if (state instanceof Bundle) {
            Bundle s = (Bundle) state;
            Parcelable istate = s.getParcelable("instanceState");
            super.onRestoreInstanceState(istate);

            if (snapAdapter != null) {
                snapAdapter.selectedPosition = s.getInt("isra_is1", -1);
                snapAdapter.singleSelect = s.getBoolean("isra_is2");
            }
            int swid = s.getInt("si2");

            if (swid > 0) {
                setPendingPositionWordId(swid);
            }
        } else {
            super.onRestoreInstanceState(state);
        }
    }
}
