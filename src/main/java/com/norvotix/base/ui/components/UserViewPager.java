/*
 * Pages like its RtlViewPager parent, but pins the Y of each move event to a damped touch
 * position, so vertical finger drift barely reaches the pager. onInterceptTouchEvent updates that
 * position, and both touch handlers pass a recycled copy of move events to the parent. A disabled
 * view consumes every touch, and paging can be turned off separately. Some exceptions from the
 * parent's drawing and touch handling are dropped.
 */
package com.norvotix.base.ui.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.norvotix.base.ui.components.RtlVP.RtlViewPager;

public class UserViewPager extends RtlViewPager {
    private float lastTouchY;
    private boolean pagingEnabled;

    public UserViewPager(Context context) {
        super(context);
        setup();
    }

    public UserViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    /**
     * A copy made here is obtained from the pool, so the caller must recycle it once the parent is
     * done with it.
     */
    private MotionEvent adjustTouchEvent(MotionEvent ev) {
        // pin the Y of move events to the damped touch position
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            MotionEvent copy = MotionEvent.obtain(ev);
            copy.setLocation(copy.getX(), lastTouchY);
            return copy;
        }
        // return the original event when no adjustment is needed
        return ev;
    }

    private void setup() {
        this.pagingEnabled = true;
        setClipToPadding(false);
        setMotionEventSplittingEnabled(true);

        this.lastTouchY = 0;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // A NullPointerException thrown while drawing children is dropped, and that frame's
        // drawing ends quietly.
        try {
            super.dispatchDraw(canvas);
        } catch (NullPointerException ignored) {
        }
    }

    public boolean getPagingEnabled() {
        return this.pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A disabled view intercepts every touch, so its children get nothing.
        if (!isEnabled()) {
            return true;
        }

        // With paging off, touches are neither intercepted nor handled and go to the children.
        if (!pagingEnabled) {
            return false;
        }

        // ACTION_DOWN remembers the touch Y
        // ACTION_MOVE moves the remembered Y a sixth of the way towards the new touch Y
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Example: a down at Y 600 followed by a move to Y 660 sets lastTouchY to 600 + 60 / 6
            // = 610.
            lastTouchY += (ev.getY() - lastTouchY) / 6;
        }

        MotionEvent adjusted = adjustTouchEvent(ev);
        try {
            return super.onInterceptTouchEvent(adjusted);
        } catch (IllegalArgumentException ex) {
            return false;
        } catch (ArrayIndexOutOfBoundsException aiodbe) {
            return false;
        } finally {
            if (adjusted != ev) {
                adjusted.recycle();
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return true;
        }

        if (!pagingEnabled) {
            return false;
        }

        // Uses the lastTouchY last set in onInterceptTouchEvent. This method does not update it.
        MotionEvent adjusted = adjustTouchEvent(ev);
        try {
            return super.onTouchEvent(adjusted);
        }
        catch (Exception exception){
            return false;
        } finally {
            if (adjusted != ev) {
                adjusted.recycle();
            }
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }


    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
