/*
 * Gives a toggle button a rounded shadow inset and a touch ripple. Corner radius, shadow size, a
 * button color resource and a ripple flag come from styled attributes. Every background the button
 * receives after setup is wrapped in a ShadowInsetDrawable built from a RoundRectShadowPainter, so
 * the shadow padding surrounds the content. A RippleController gets touch events while the view is
 * enabled and draws beneath the button's own content. It is clipped to a rounded rectangle that is
 * rebuilt whenever the size changes. The ready flag decides whether background setters wrap the
 * drawable or pass it through unchanged.
 */
package com.norvotix.base.ui.components;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;

import unnamed.AndroidUtils;
import unnamed.RippleController;
import unnamed.RoundRectShadowPainter;
import unnamed.ShadowInsetDrawable;
import unnamed.ShadowPainter;

public class MaterialToggleButton extends AutoScaleToggleButton {
    private ShadowPainter shadowInsets;
    private float cornerRadius;
    private RippleController rippleHelper;
    private int strokeWidth;
    /**
     * False until initialize runs, so any background setter called earlier, including from the
     * superclass constructor, passes the drawable through without touching the still-null painter.
     */
    private boolean ready;

    public MaterialToggleButton(Context context) {
        super(context);
        initialize(context, null, 0);
    }

    public MaterialToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs, 0);
    }

    public MaterialToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public MaterialToggleButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context, attrs, defStyleAttr);
    }

    private void initialize(Context context, AttributeSet attrs, int defStyle) {
        ready = true;

        // Attributes are read by index: 0 is the shadow stroke width, 1 the corner radius, 2 the
        // button color resource and 3 the ripple flag. Missing values fall back to the dimension
        // resources, transparent and false.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CSiriusMaterialButton, defStyle, R.style.MaterialToggleButtonStyle);
        cornerRadius = ta.getDimensionPixelSize(1, getResources().getDimensionPixelSize(R.dimen.material_corner_radius));
        strokeWidth = ta.getDimensionPixelSize(0, getResources().getDimensionPixelSize(R.dimen.material_shadow_size));
        int btnColor = ta.getResourceId(2, android.R.color.transparent);
        boolean ripple = ta.getBoolean(3, false);


        // The TypedArray must not be read after recycling, so every value is copied out first.
        ta.recycle();

        AndroidUtils.setHardwareLayer(this, true);

        // The painter must exist before applyBackground, otherwise wrapBackground would see a null
        // painter and leave the background set by the superclass unwrapped.
        shadowInsets = new RoundRectShadowPainter(getResources(), cornerRadius, strokeWidth);
        Drawable background = getBackground();
        applyBackground(background);

        int rippleColor = AndroidUtils.getCompatColor(context, R.color.ripple_default);

        rippleHelper = new RippleController(this, rippleColor, btnColor, ripple);
        // Long clicks go to the ripple controller only when ripples are enabled. Otherwise no
        // long-click listener is installed here.
        if (ripple) {
            setOnLongClickListener(rippleHelper);
        }
    }

    @SuppressLint("NewApi")
    private void applyBackground(Drawable background) {
        Drawable wrapped = wrapBackground(background);
        // setBackground exists from API 16, and older devices use the deprecated setter. Both are
        // overridden below and wrap again, but the instanceof check in wrapBackground keeps the
        // drawable from being nested twice.
        if (Build.VERSION.SDK_INT >= 16) {
            setBackground(wrapped);
        } else {
            setBackgroundDrawable(wrapped);
        }
    }

    private Drawable wrapBackground(Drawable drawable) {
        // A drawable that is already a ShadowInsetDrawable is returned as is, so repeated setter
        // calls never stack insets. The insets come from the painter's padding.
        if (shadowInsets != null && !(drawable instanceof ShadowInsetDrawable)) {
            Rect insets = new Rect();
            shadowInsets.getPadding(insets);
            drawable = new ShadowInsetDrawable(drawable, shadowInsets, insets);
        }
        return drawable;
    }

    /**
     * Delegates directly to the controller. The color resource, listener and long-click flag are
     * passed through unchanged.
     */
    public final void animateRipple(int screenX, int screenY, int rippleColorRes, Animation.AnimationListener listener, boolean longClick) {
        rippleHelper.showRipple(screenX, screenY, rippleColorRes, listener, longClick);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ripple is painted before the superclass draws the text, so it appears behind the
        // label.
        rippleHelper.draw(canvas);
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // The clip path is rebuilt only when a dimension actually changes. For example, w=200 and
        // h=80 with 4 px shadow padding on every side give the rounded rect (4, 4, 196, 76).
        if (oldW != w || oldH != h) {
            Path clipPath = new Path();
            Rect pad = new Rect(0, 0, 0, 0);
            if (shadowInsets != null) {
                shadowInsets.getPadding(pad);
            }
            RectF rect = new RectF(pad.left, pad.top, w - pad.right, h - pad.bottom);
            clipPath.addRoundRect(rect, cornerRadius, cornerRadius,
                    Path.Direction.CW);
            rippleHelper.clipPath = clipPath;
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled button shows no ripple, but the event still reaches the superclass so normal
        // toggle handling stays intact.
        if (isEnabled()) {
            rippleHelper.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    @TargetApi(16)
    public void setBackground(Drawable background) {
        if (ready) {
            super.setBackground(wrapBackground(background));
        } else {
            super.setBackground(background);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        // The color becomes a drawable so it can be wrapped like any other background. Before
        // setup it goes to the plain superclass setter.
        Drawable save = new ColorDrawable(color);
        if (ready) {
            applyBackground(save);
        } else {
            super.setBackgroundColor(color);
        }
    }

    @Override
    @Deprecated
    public void setBackgroundDrawable(Drawable background) {
        if (ready) {
            super.setBackgroundDrawable(wrapBackground(background));
        } else {
            super.setBackgroundDrawable(background);
        }
    }

    @Override
    public void setBackgroundResource(int resid) {
        // The resource is resolved to a drawable for wrapping. Before setup the superclass loads
        // the resource id itself.
        Drawable save = AndroidUtils.getDrawable2(getResources(), resid);
        if (ready) {
            applyBackground(save);
        } else {
            super.setBackgroundResource(resid);
        }
    }
}
