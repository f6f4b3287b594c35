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

    private MotionEvent adjustTouchEvent(MotionEvent ev) {
        // pin the Y of move events to the damped touch position
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            ev.setLocation(ev.getX(), lastTouchY);
        }
        // return the event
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
        // A disabled pager takes every touch, so its children get none.
        if (!isEnabled()) {
            return true;
        }

        // With paging off, touches pass through untouched to the children.
        if (!pagingEnabled) {
            return false;
        }

        // ACTION_DOWN remembers the touch Y
        // ACTION_MOVE moves the remembered Y a sixth of the way towards the new touch Y
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Example: remembered 120 and touch 180 gives 130. Vertical drift reaches the pager
            // only gradually.
            lastTouchY += (ev.getY() - lastTouchY) / 6;
        }

        try {
            return super.onInterceptTouchEvent(adjustTouchEvent(ev));
        } catch (IllegalArgumentException ex) {
            return false;
        } catch (ArrayIndexOutOfBoundsException aiodbe) {
            return false;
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

        try {
            return super.onTouchEvent(adjustTouchEvent(ev));
        }
        catch (Exception exception){
            return false;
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
