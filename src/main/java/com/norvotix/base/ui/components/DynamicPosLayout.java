/*
 * Linear layout whose children can trade places with a neighbor, either through switchView or
 * through a swipe that onInterceptTouchEvent detects. A swap happens at once or runs a
 * SwapAnimation that slides the two views by translation; when that ends, onAnimationEnd posts the
 * real reorder through swapViews, which reapplies the enabled state and notifies the EventHandler.
 * Only the child at position enabledIndex is enabled, and the order of the children is saved and
 * restored by view id through SavedState. While an animation is pending, further switches are
 * ignored.
 */
package com.norvotix.base.ui.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import unnamed.AndroidUtils;

/**
 * The type Dynamic pos layout.
 */
public class DynamicPosLayout extends LinearLayout {

    private boolean horizontal;
    /**
     * The start point is recorded on ACTION_DOWN; touchSlop is the distance a finger must move
     * before a swipe counts.
     */
    private float touchStartX, touchStartY, touchSlop;
    /**
     * Set once a swipe has fired, so each gesture switches at most once until the next
     * ACTION_DOWN.
     */
    private boolean swiping;
    /**
     * Non-null from the start of an animated switch until the posted cleanup, and acts as the lock
     * that switchView checks.
     */
    private SwapAnimation animation;
    private WeakReference<EventHandler> eventHandler;
    /**
     * A position, not a view: after a swap, whichever child sits at this index is the enabled one.
     */
    private int enabledIndex;

    /**
     * Instantiates a new Dynamic pos layout.
     *
     * @param context the context
     */
    public DynamicPosLayout(Context context) {
        super(context);
        init();
    }

    /**
     * Instantiates a new Dynamic pos layout.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public DynamicPosLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Instantiates a new Dynamic pos layout.
     *
     * @param context  the context
     * @param attrs    the attrs
     * @param defStyle the def style
     */
    public DynamicPosLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    public DynamicPosLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private int indexOfChildView(View view) {
        for (int i = 0; i < getChildCount(); i++) {
            if (view == getChildAt(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first child whose layout bounds contain the point, in this layout's coordinates,
     * or null.
     */
    private View findChildAt(float x, float y) {
        View ret = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            RectF bounds = child == null ? null :
                    new RectF(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            if (bounds.contains(x, y)) {
                ret = child;
                break;
            }
        }
        return ret;
    }

    private void init() {
        touchStartX = touchStartY = 0;
        // A swipe must move twice the platform's scaled touch slop.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop() * 2;
        swiping = false;
        // Orientation is read once here; later orientation changes do not affect how directions
        // are mapped.
        horizontal = getOrientation() == HORIZONTAL;
        animation = null;
        enabledIndex = 0;
        updateEnabledState();
        // Starts as an empty weak reference, so the handler checks always have a reference to call
        // get on.
        eventHandler = new WeakReference<>(null);
    }

    /**
     * Removes both views, then re-inserts the one with the lower target index first, so the second
     * insertion lands in place: with [x, a, b, y], a = 1 and b = 2, the list goes to [x, y], then
     * [x, b, y], then [x, b, a, y].
     */
    private void swapViews(View aView, int aIndex, View bView, int bIndex) {
        removeView(aView);
        removeView(bView);
        if (aIndex < bIndex) {
            addView(bView, aIndex);
            addView(aView, bIndex);
        } else {
            addView(aView, bIndex);
            addView(bView, aIndex);
        }
        // Re-enabling by position disables the moved view and enables the one now at enabledIndex.
        updateEnabledState();
        if ((eventHandler != null) && (eventHandler.get() != null)) {
            eventHandler.get().onSwapFinished();
        }
    }

    private void updateEnabledState() {
        for (int i = 0; i < getChildCount(); i++) {
            // An index outside the child range leaves every child disabled.
            getChildAt(i).setEnabled(i == enabledIndex);
        }
    }

    /**
     * Switch view.
     *
     * @param startView the start view
     * @param dir       the dir
     * @param anim      the anim
     */
    public final void switchView(View startView, Direction dir, boolean anim) {
        // Ignores calls while a swap animation is pending.
        if (animation != null) return;
        Log.i("DPL", "sv >> startView=" + startView + "; dir=" + dir + "; anim=" + anim);
        if (getChildCount() <= 1) {
            Log.e("DPL", "sv >> the layout needs more than one child view to perform the switch");
            return;
        }

        // Children are matched by identity, so a null view or a view from another parent gives -1
        // and the call returns.
        int s = indexOfChildView(startView);
        if (s < 0) {
            Log.e("DPL", "sv >> startView:" + startView + " is not part of this layout");
            return;
        }

        // Maps the direction onto the layout's axis: in a horizontal layout up becomes left and
        // down becomes right; in a vertical one left becomes up and right becomes down.
        switch (dir) {
            case D_DOWN:
                if (horizontal) dir = Direction.D_RIGHT;
                break;
            case D_LEFT:
                if (!horizontal) dir = Direction.D_UP;
                break;
            case D_RIGHT:
                if (!horizontal) dir = Direction.D_DOWN;
                break;
            case D_UP:
                if (horizontal) dir = Direction.D_LEFT;
                break;
        }
        // Picks the neighbor in that direction and falls back to the other neighbor at either end:
        // with 3 children, start 2 moving right gives 3, so 1 is used; start 0 moving left gives
        // -1, so 1 is used.
        int e = (dir == Direction.D_LEFT || dir == Direction.D_UP) ? (s - 1) : (s + 1);
        if (e >= getChildCount()) e = s - 1;
        if (e < 0) e = s + 1;
        if ((e < 0) || (e == s)) {
            Log.w("DPL", "sv >> unable to find view to switch with");
            return;
        }

        View endView = getChildAt(e);
        if (anim) {
            // Both rectangles are taken before any translation is applied; onAnimationEnd later
            // reads the views and indexes from this object.
            animation = new SwapAnimation(this);
            animation.startView = startView;
            animation.startIndex = s;
            animation.endView = endView;
            animation.endIndex = e;
            animation.startRect = SwapAnimation.rectOf(startView);
            animation.endRect = SwapAnimation.rectOf(endView);
            // enable all children while animating
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                if (v != null) {
                    v.setEnabled(true);
                }
            }
            startAnimation(animation);
        } else {
            swapViews(startView, s, endView, e);
            invalidate();
        }
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        // Posting to the current thread's looper runs the reorder after this callback returns
        // instead of inside it.
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public final void run() {
                if (animation != null) {
                    // reset the translations so the views are not left offset
                    animation.startView.setTranslationX(0);
                    animation.endView.setTranslationX(0);
                    swapViews(animation.startView, animation.startIndex,
                            animation.endView, animation.endIndex);
                    // Clearing the field releases the lock for the next switchView.
                    animation = null;
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Stores the start point and clears swiping, then falls through to the parent, so children
        // still receive the down event.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchStartY = event.getY();
            touchStartX = event.getX();
            swiping = false;
        } else if ((event.getAction() == MotionEvent.ACTION_MOVE) && !swiping) {
            Direction dir = null;
            float currentX = event.getX();
            float currentY = event.getY();
            // Horizontal movement of at least the slop picks left or right. Vertical movement
            // replaces it only when there was none or the layout is vertical, so a diagonal drag
            // in a horizontal layout stays horizontal.
            if (Math.abs(currentX - touchStartX) >= touchSlop) {
                if (currentX > touchStartX) dir = Direction.D_RIGHT;
                else dir = Direction.D_LEFT;
            }
            if (Math.abs(currentY - touchStartY) >= touchSlop) {
                // override the horizontal movement if the layout is vertical
                if ((dir == null) || !horizontal) {
                    if (currentY > touchStartY) dir = Direction.D_DOWN;
                    else dir = Direction.D_UP;
                }
            }
            if (dir != null) {
                swiping = true;
                // Looks for the child under the touch-down point first, then under the current
                // point; a null result is passed on and rejected by switchView's index check.
                View startingView = findChildAt(touchStartX, touchStartY);
                if (startingView == null) startingView = findChildAt(currentX, currentY);
                if (startingView == null) {
                    Log.w("DPL", "oite >> can't find child view");
                }
                switchView(startingView, dir, true);
                // Returning true takes the gesture from the children, which then receive
                // ACTION_CANCEL.
                return true;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs again after each layout so children added since the last call get the right enabled
        // state.
        updateEnabledState();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        int cC = getChildCount();
        // With no children only the parent's state is restored, unwrapping a SavedState if one is
        // given.
        if (cC == 0) {
            super.onRestoreInstanceState(state instanceof SavedState
                    ? ((SavedState) state).superState : state);
        } else {
            // Reorders the existing children by saved id. Children sharing an id keep their
            // relative order, and every saved id must belong to a current child.
            SavedState savedState = (SavedState) state;
            // This branch casts directly, so the state must be a SavedState, as
            // onSaveInstanceState produces whenever it has children.
            super.onRestoreInstanceState(savedState.superState);
            // get the saved order
            int[] ids = savedState.childIds;
            // store the views and detach them
            View[] views = new View[cC];
            for (int i = 0; i < cC; i++) {
                // Each view is used once, so views sharing an id are all kept.
                views[i] = getChildAt(i);
            }
            removeAllViews();
            // add the views
            for (int id : ids) {
                for (int i = 0; i < cC; i++) {
                    if (views[i] != null && views[i].getId() == id) {
                        addView(views[i]);
                        views[i] = null;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // save the current order of views by their IDs
        int cC = getChildCount();
        // An empty layout saves only the parent's state, which matches the zero-children branch of
        // the restore.
        if (cC == 0) return super.onSaveInstanceState();
        int[] ids = new int[cC];
        for (int i = 0; i < cC; i++) {
            ids[i] = getChildAt(i).getId();
        }
        return new SavedState(super.onSaveInstanceState(), ids);
    }

    /**
     * Sets enabled view index.
     *
     * @param index the index
     */
    public void setEnabledViewIndex(int index) {
        this.enabledIndex = index;
        updateEnabledState();
    }

    /**
     * Sets event handler.
     *
     * @param handler the handler
     */
    public void setEventHandler(EventHandler handler) {
        // The handler is held weakly; unless the caller keeps its own reference, onSwapFinished
        // stops being called.
        this.eventHandler = new WeakReference<>(handler);
    }

    /**
     * The type Swap animation.
     */
    final static class SwapAnimation extends Animation {
        View startView;
        View endView;
        int startIndex;
        int endIndex;
        RectF startRect;
        RectF endRect;
        /**
         * -1 in RTL layouts, where increasing index runs leftward, so the slide direction is
         * flipped.
         */
        int rtlSign;
        final WeakReference<DynamicPosLayout> layoutRef;

        /**
         * Instantiates a new Swap animation.
         *
         * @param layout the layout
         */
        SwapAnimation(DynamicPosLayout layout) {
            layoutRef = new WeakReference<>(layout);
            setDuration(500);
            setInterpolator(new AccelerateDecelerateInterpolator());
            rtlSign = AndroidUtils.isRtl(layout) ? -1 : 1;
        }

        /**
         * Rect of rect f.
         *
         * @param v the v
         * @return the rect f
         */
        static RectF rectOf(View v) {
            return v == null ? null :
                    new RectF(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        }

        @Override
        protected final void applyTransformation(float interpolatedTime, Transformation t) {
            // For d = 1 the start view moves forward by its own width and the end view moves back
            // by the same amount, so views of equal width exchange slots: width 100 at time 0.5
            // gives +50 and -50. For d = -1 the signs are swapped and the end view's width is
            // used.
            int d = endIndex - startIndex;
            if (d == 1) {
                startView.setTranslationX(rtlSign * interpolatedTime * startView.getWidth());
                endView.setTranslationX(rtlSign * -interpolatedTime * startView.getWidth());
            } else if (d == -1) {
                startView.setTranslationX(rtlSign * -interpolatedTime * endView.getWidth());
                endView.setTranslationX(rtlSign * interpolatedTime * endView.getWidth());
            } else {
                if (interpolatedTime <= 0.5f) {
                    startView.setTranslationX(rtlSign * -interpolatedTime * startView.getWidth());
                    endView.setTranslationX(rtlSign * interpolatedTime * endView.getWidth());
                } else {
                    startView.setX(endView.getRight() - rtlSign * interpolatedTime *
                            endView.getWidth());
                    endView.setX(-startView.getWidth() + rtlSign * interpolatedTime *
                            startView.getWidth());
                }
            }
        }

        @Override
        public final void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }
    }


    /**
     * The enum Direction.
     */
    public enum Direction {
        /**
         * D left direction.
         */
        D_LEFT,
        /**
         * D right direction.
         */
        D_RIGHT,
        /**
         * D up direction.
         */
        D_UP,
        /**
         * D down direction.
         */
        D_DOWN
    }

    /**
     * The type Saved state.
     */
    static class SavedState implements Parcelable {
        /**
         * The constant CREATOR.
         */
        public static final ClassLoaderCreator<SavedState> CREATOR = new ClassLoaderCreator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel, null);
            }

            @Override
            public final SavedState createFromParcel(Parcel parcel, ClassLoader loader) {
                return new SavedState(parcel, loader);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        /**
         * The Super state.
         */
        Parcelable superState;
        /**
         * The Child ids.
         */
        int[] childIds;

        /**
         * Instantiates a new Saved state.
         *
         * @param superState the super state
         * @param childIds   the child ids
         */
        SavedState(Parcelable superState, int[] childIds) {
            this.superState = superState;
            this.childIds = childIds;
        }

        /**
         * Instantiates a new Saved state.
         *
         * @param in     the in
         * @param loader the loader
         */
        SavedState(Parcel in, ClassLoader loader) {
            // Reads in the order writeToParcel writes: super state, then length, then ids; the
            // length sizes the array so readIntArray matches it. A null loader falls back to this
            // class's loader.
            this.superState = in.readParcelable(loader == null ? getClass().getClassLoader() : loader);
            int cC = in.readInt();
            this.childIds = new int[cC];
            in.readIntArray(this.childIds);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // This write order must stay in step with the Parcel constructor.
            parcel.writeParcelable(superState, i);
            parcel.writeInt(childIds.length);
            parcel.writeIntArray(childIds);
        }
    }

    /**
     * The interface Event handler.
     */
    public interface EventHandler {
        /**
         * On swap finished.
         */
        void onSwapFinished();
    }
}
