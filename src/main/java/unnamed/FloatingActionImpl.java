/*
 * Abstract base for the logic behind a floating action button. Subclasses supply tinting, ripple,
 * elevation, shadow, padding and pre-draw handling, while this class builds the border and oval
 * drawables and answers show and hide queries. setElevation forwards only real changes, passing
 * the current translationZ, so onElevationsChanged always sees both values. updatePadding fills
 * one reused Rect from getPadding and lets onPaddingChanged adjust it. It then pushes the result
 * to the shadow delegate. animState is read with view visibility to decide whether the button is,
 * or soon will be, shown or hidden.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.CircularBorderDrawable;
import android.support.design.widget.ShadowViewDelegate;
import android.support.design.widget.VisibilityAwareImageButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;

public abstract class FloatingActionImpl {
    static final int[] PRESSED_ENABLED_STATE_SET =
            {android.R.attr.state_pressed, android.R.attr.state_enabled};
    static final int[] FOCUSED_ENABLED_STATE_SET =
            {android.R.attr.state_focused, android.R.attr.state_enabled};
    static final int[] ENABLED_STATE_SET =
            {android.R.attr.state_enabled};
    static final int[] EMPTY_STATE_SET = new int[0];
    static final Interpolator interpolator = new FastOutLinearInInterpolator();
    final Animators.Creator shadowHelper;
    public final VisibilityAwareImageButton view;
    final ShadowViewDelegate shadowViewDelegate;
    public Drawable shadowDrawable;
    Drawable shapeDrawable;
    Drawable rippleDrawable;
    CircularBorderDrawable borderDrawable;
    /**
     * As the isOrWillBe checks read it, 1 marks a hide in progress and 2 a show in progress; any
     * other value means neither.
     */
    int animState = 0;
    public float elevation;
    public float translationZ;
    public ViewTreeObserver.OnPreDrawListener preDrawListener;
    /**
     * Reused by updatePadding so no Rect is allocated per call; its contents are only good until
     * the next call.
     */
    private final Rect tempRect = new Rect();

    FloatingActionImpl(VisibilityAwareImageButton view, ShadowViewDelegate shadowViewDelegate, Animators.Creator shadowHelper) {
        this.view = view;
        this.shadowViewDelegate = shadowViewDelegate;
        this.shadowHelper = shadowHelper;
    }

    public abstract void setBackgroundTintList(ColorStateList tint);

    public abstract void setBackgroundTintMode(PorterDuff.Mode tintMode);

    public abstract void setRippleColor(int rippleColor);

    public final void setElevation(float elevation) {
        // An unchanged elevation triggers no callback.
        if (this.elevation != elevation) {
            this.elevation = elevation;
            this.onElevationsChanged(elevation, this.translationZ);
        }
    }

    public abstract void onElevationsChanged(float elevation, float translationZ);

    public abstract void refreshShadow();

    public abstract float getShadowSize();

    public abstract void setStateList(int[] state);

    public abstract void addListener(ShadowListener listener);

    public abstract void removeListener(ShadowListener listener);

    /**
     * Off by default; subclasses may override to report a compat shadow.
     */
    public boolean isCompatShadowEnabled() {
        return false;
    }

    public abstract void onPreDraw();

    abstract void getPadding(Rect padding);

    /**
     * Empty hook for subclasses.
     */
    void initializeOnPreDraw() {
    }

    /**
     * Empty hook that subclasses can use to change the padding before it reaches the shadow
     * delegate.
     */
    void onPaddingChanged(Rect padding) {
    }

    public abstract void updateBackground(ColorStateList backgroundTint, PorterDuff.Mode tintMode, int rippleColor, int borderWidth);

    public final void updatePadding() {
        Rect padding = this.tempRect;
        // getPadding runs first so onPaddingChanged and the delegate both see the computed values.
        this.getPadding(padding);
        this.onPaddingChanged(padding);
        this.shadowViewDelegate.setShadowPadding(padding.left, padding.top, padding.right, padding.bottom);
    }

    CircularBorderDrawable createShadowDrawable() {
        return new CircularBorderDrawable();
    }

    final CircularBorderDrawable createBorderDrawable(int borderWidth, ColorStateList backgroundTint) {
        Context context = this.view.getContext();
        // Goes through the overridable factory, so a subclass can supply its own
        // CircularBorderDrawable.
        CircularBorderDrawable borderDrawable = this.createShadowDrawable();
        int color1 = ContextCompat.getColor(context, R.color.design_fab_stroke_top_outer_color);
        int color2 = ContextCompat.getColor(context, R.color.design_fab_stroke_top_inner_color);
        int color3 = ContextCompat.getColor(context, R.color.design_fab_stroke_end_inner_color);
        int color4 = ContextCompat.getColor(context, R.color.design_fab_stroke_end_outer_color);
        // The support drawable names the end colours bottom and takes the outer one first.
        borderDrawable.setGradientColors(color1, color2, color4, color3);
        float width = (float) borderWidth;
        borderDrawable.setBorderWidth(width);
        // The border takes the same tint list as the background.
        borderDrawable.setBorderTint(backgroundTint);
        return borderDrawable;
    }

    final GradientDrawable createOvalDrawable() {
        GradientDrawable shape = this.newGradientDrawable();
        // 1 is GradientDrawable.OVAL and -1 is opaque white (0xFFFFFFFF).
        shape.setShape(1);
        shape.setColor(-1);
        return shape;
    }

    /**
     * Overridable so subclasses can provide their own GradientDrawable.
     */
    GradientDrawable newGradientDrawable() {
        return new GradientDrawable();
    }

    final boolean isOrWillBeShown() {
        // For example, a visible button with animState 0 counts as shown, a visible one at 1 does
        // not, and a hidden one at 2 does.
        if (this.view.getVisibility() != View.VISIBLE) {
            return this.animState == 2;
        } else {
            return this.animState != 1;
        }
    }

    final boolean isOrWillBeHidden() {
        // Mirror of isOrWillBeShown: a visible button counts as hidden only while hiding, and a
        // hidden one counts unless it is showing.
        if (this.view.getVisibility() == View.VISIBLE) {
            return this.animState == 1;
        } else {
            return this.animState != 2;
        }
    }

    /**
     * Marker type with no methods.
     */
    public interface ShadowListener {

    }
}
