/*
 * Adds a touch ripple to a card view and reports ripple progress to listeners. It reads the corner
 * radius and ripple color from the CardView attributes, then the button color and ripple flag from
 * the button attributes. It builds a RippleController that treats the view as a card and calls
 * back into this view through a weak reference. Show and hide notifications are forwarded to an
 * optional touchAnimListener. Touch events reach the controller both from interception and from
 * the card's own touch handling. After each draw, the active ripple's center, radius and alpha go
 * to an optional TouchRippleListener, which is held weakly.
 */
package com.norvotix.base.ui.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

import unnamed.AndroidUtils;
import unnamed.RippleController;

public class RippleCardView extends ARCardView implements RippleController.RippleCallback {
    public RippleController rippleHelper;
    private float cornerRadius;
    private RectF bounds;
    public WeakReference<TouchRippleListener> rippleListener;
    private RippleController.RippleCallback touchAnimListener;

    public RippleCardView(Context context) {
        super(context);
        initialize(context, null, 0);
    }

    public RippleCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs, 0);
    }

    public RippleCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs, defStyleAttr);
    }

    private void initialize(Context context, AttributeSet attrs, int defStyle) {
        // Index 3 is the corner radius and index 2 the ripple color of the CardView attribute set.
        // The first array is recycled before the second set is obtained.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CardView, defStyle, R.style.RippleCardViewStyle);
        cornerRadius = ta.getDimensionPixelSize(3, getResources().getDimensionPixelSize(R.dimen.material_corner_radius));
        int rippleColor = ta.getColor(2, AndroidUtils.getCompatColor(context, R.color.ripple_default));
        ta.recycle();
        // In this set, index 2 is the button color resource and index 3 the ripple flag,
        // defaulting to transparent and false.
        ta = context.obtainStyledAttributes(attrs, R.styleable.CSiriusMaterialButton, defStyle, R.style.RippleCardViewStyle);
        int btnColor = ta.getResourceId(2, android.R.color.transparent);
        boolean ripple = ta.getBoolean(3, false);
        ta.recycle();

        AndroidUtils.setHardwareLayer(this, true);

        rippleHelper = new RippleController(this, rippleColor, btnColor, ripple);
        rippleHelper.isCardView = true;
        // The controller holds this view only weakly, so its callback reference does not keep the
        // card alive.
        rippleHelper.callback = new WeakReference<>((RippleController.RippleCallback) this);
        if (ripple) {
            setOnLongClickListener(rippleHelper);
        }
    }

    public void setTouchAnimListener(RippleController.RippleCallback listener) {
        this.touchAnimListener = listener;
    }

    /**
     * The resource is stored on the controller as the color for long-click ripples.
     */
    public void setTouchColorRes(int resBgId) {
        rippleHelper.longClickColorRes = resBgId;
    }

    @Override
    public final void onRippleShow() {
        // With no listener set, show and hide events are silently dropped.
        if (touchAnimListener != null) {
            touchAnimListener.onRippleShow();
        }
    }

    @Override
    public final void onRippleHide() {
        if (touchAnimListener != null) {
            touchAnimListener.onRippleHide();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ripple is drawn after the card's own drawing, so it lies on top of it.
        rippleHelper.draw(canvas);

        // The tap ripple takes precedence. The long-click ripple is reported only when there is no
        // tap ripple, and nothing is reported when neither exists or the listener has been
        // collected.
        if (rippleListener != null && rippleListener.get() != null) {
            if (rippleHelper.ripple != null) {
                rippleListener.get().onRipple(rippleHelper.ripple != null ? rippleHelper.ripple.getCenterXPixels() : 0, rippleHelper.ripple != null ? rippleHelper.ripple.getCenterYPixels() : 0, rippleHelper.ripple != null ? rippleHelper.ripple.getRadiusPixels() : 0, rippleHelper.ripple != null ? rippleHelper.ripple.alpha : 255);
            } else if (rippleHelper.longClickRipple != null) {
                rippleListener.get().onRipple(rippleHelper.longClickRipple != null ? rippleHelper.longClickRipple.getCenterXPixels() : 0, rippleHelper.longClickRipple != null ? rippleHelper.longClickRipple.getCenterYPixels() : 0, rippleHelper.longClickRipple != null ? rippleHelper.longClickRipple.getRadiusPixels() : 0, rippleHelper.longClickRipple != null ? rippleHelper.longClickRipple.alpha : 255);
            }
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Interception sees events on their way to children, so the ripple reacts even when a
        // child consumes the touch.
        rippleHelper.onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        if (oldW != w || oldH != h) {
            Path clipPath = new Path();
            // The clip follows the card's padding. With w=300, h=120 and 8 px padding all round,
            // bounds are (8, 8, 292, 112), rounded by cornerRadius.
            bounds = new RectF(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
            clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
            rippleHelper.clipPath = clipPath;
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        rippleHelper.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    public void setTouchRippleListener(TouchRippleListener listener) {
        // The listener is held only weakly, so the caller must keep a strong reference or reports
        // stop once it is collected.
        this.rippleListener = new WeakReference<TouchRippleListener>(listener);
    }

    public interface TouchRippleListener extends Animation.AnimationListener {
        /**
         * Coordinates and radius are in pixels. Alpha is 255 when the reported value is not
         * available.
         */
        void onRipple(int x, int y, int radius, int alpha);
    }
}
