/*
 * Supplies the API 21+ elevation and background behaviour for a floating action button, leaving
 * shadows to the platform view instead of drawing them. applyElevation either sets elevation and
 * translationZ directly (exactly API 21) or installs a StateListAnimator built from the inherited
 * state sets. setBackground builds a tinted shape, optionally layered over a border, inside a
 * RippleDrawable that becomes both rippleDrawable and shadowDrawable. When the host asks for
 * compat padding, getPadding derives insets from the current elevation, and updateInsetBackground
 * wraps the stored ripple in an InsetDrawable.
 */
package unnamed;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.design.widget.VisibilityAwareImageButton;
import android.view.View;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class FloatingActionButtonLollipop extends AnimatedFab {
    /**
     * Holds the InsetDrawable most recently installed by updateInsetBackground; it wraps
     * rippleDrawable with the insets of the rect it was given.
     */
    private InsetDrawable insetShadow;

    public FloatingActionButtonLollipop(VisibilityAwareImageButton view, ShadowHost shadowViewDelegate, AnimatorUtils.Creator checkable) {
        super(view, shadowViewDelegate, checkable);
    }

    @Override
    public final float getElevation() {
        // Reads only the view's base elevation; any translationZ on top of it is not included.
        return view.getElevation();
    }

    @Override
    final void applyElevation(float elevation, float hoverElevation) {
        // The check is an exact match, so only API 21 takes the direct path; API 22 and later get
        // a StateListAnimator.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop we apply the elevation directly if it's enabled, otherwise we just set
            // 0 to avoid any shadow
            if (view.isEnabled()) {
                view.setElevation(elevation);
                // Focus or press lifts the view by hoverElevation through translationZ, so the
                // shadow height is the sum: elevation 6 with hoverElevation 2 gives 8.
                if (view.isFocused() || view.isPressed()) {
                    view.setTranslationZ(hoverElevation);
                } else {
                    view.setTranslationZ(0f);
                }
            } else {
                view.setElevation(0f);
                view.setTranslationZ(0f);
            }
        } else {
            // Else, we'll use StateListAnimator to update the elevation
            StateListAnimator stateListAnimator = new StateListAnimator();

            // Animate elevation and translationZ to our elevation when pressed
            AnimatorSet set = new AnimatorSet();
            // Both animators start together: elevation jumps at once (duration 0) while
            // translationZ eases to hoverElevation over 100 ms.
            set.play(ObjectAnimator.ofFloat(view, "elevation", elevation).setDuration(0))
                    .with(ObjectAnimator.ofFloat(view, View.TRANSLATION_Z, hoverElevation)
                                  .setDuration(100));
            set.setInterpolator(interpolator);
            // StateListAnimator uses the first state set that matches, so pressed and focused must
            // be added before the plain enabled entry, and emptyState last.
            stateListAnimator.addState(pressedEnabledState, set);

            // Same deal for when focused
            set = new AnimatorSet();
            set.play(ObjectAnimator.ofFloat(view, "elevation", elevation).setDuration(0))
                    .with(ObjectAnimator.ofFloat(view, View.TRANSLATION_Z, hoverElevation)
                                  .setDuration(100));
            set.setInterpolator(interpolator);
            stateListAnimator.addState(focusedEnabledState, set);

            // Animate translationZ to 0 if not pressed
            set = new AnimatorSet();
            // Runs in sequence, 100 ms for each translationZ step: elevation set instantly,
            // translationZ to the value it has at the time this method runs, then down to 0.
            set.playSequentially(ObjectAnimator.ofFloat(view, "elevation", elevation).setDuration(0),
                                 ObjectAnimator.ofFloat(view, View.TRANSLATION_Z, view.getTranslationZ()).setDuration(100),
                                 ObjectAnimator.ofFloat(view, View.TRANSLATION_Z, 0f).setDuration(100));
            set.setInterpolator(interpolator);
            stateListAnimator.addState(enabledState, set);

            // Disabled state is remove elevation and translationZ
            set = new AnimatorSet();
            set.play(ObjectAnimator.ofFloat(view, "elevation", 0f).setDuration(0))
                    .with(ObjectAnimator.ofFloat(view, View.TRANSLATION_Z, 0f).setDuration(0));
            set.setInterpolator(interpolator);
            // emptyState matches any state, so as the last entry it catches everything the enabled
            // entries miss, i.e. the disabled button.
            stateListAnimator.addState(emptyState, set);

            view.setStateListAnimator(stateListAnimator);
        }


        // The compat padding depends on elevation, so it is recomputed whenever the elevation
        // values change.
        if (shadowViewDelegate.hasCompatPadding()) {
            updatePadding();
        }
    }

    @Override
    final void setRippleColor(int rippleColor) {
        // rippleDrawable is a RippleDrawable once setBackground here has run; any other drawable
        // falls back to the superclass handling.
        if (rippleDrawable instanceof RippleDrawable) {
            ((RippleDrawable) rippleDrawable).setColor(ColorStateList.valueOf(rippleColor));
        } else {
            super.setRippleColor(rippleColor);
        }
    }

    @Override
    final void setBackground(ColorStateList backgroundTint, PorterDuff.Mode backgroundTintMode, int rippleColor, int borderWidth) {
        // The shape is wrapped by DrawableTints so the tint list and mode below can be applied to
        // it.
        shapeDrawable = DrawableTints.wrap(newShapeDrawable());
        DrawableTints.setTintList(shapeDrawable, backgroundTint);

        // A null mode leaves the wrapped drawable's default tint mode in place.
        if (backgroundTintMode != null) DrawableTints.setTintMode(shapeDrawable, backgroundTintMode);

        Drawable contentBackground = shapeDrawable;
        // The border is the first layer of the LayerDrawable, so it is drawn beneath the shape; a
        // width of 0 or less drops any earlier border.
        if (borderWidth > 0) {
            borderDrawable = createBorderDrawable(borderWidth, backgroundTint);
            contentBackground = new LayerDrawable(new Drawable[]{borderDrawable, shapeDrawable});
        } else {
            borderDrawable = null;
        }

        // With a null mask, RippleDrawable limits the ripple to the composite of its content
        // layers, here the shape and optional border.
        rippleDrawable = new RippleDrawable(ColorStateList.valueOf(rippleColor), contentBackground, null);
        // The platform draws the shadow itself, so shadowDrawable simply points at the same ripple
        // rather than a separate shadow drawable.
        shadowDrawable = rippleDrawable;

        shadowViewDelegate.setBackgroundDrawable(rippleDrawable);
    }

    @Override
    final void getPadding(Rect rect) {
        if (shadowViewDelegate.hasCompatPadding()) {
            final float radius = shadowViewDelegate.getRadius();
            // Adds the inherited translationZ field, not view.getTranslationZ(), to the view's
            // base elevation.
            final float elevation = view.getElevation() + translationZ;
            // Rounded up so fractional shadow sizes never leave the inset too small: 3.2 px
            // becomes 4; left/right share hPadding and top/bottom share vPadding.
            final int hPadding = (int) Math.ceil(ShadowPadding.horizontal(elevation, radius, false));
            final int vPadding = (int) Math.ceil(ShadowPadding.vertical(elevation, radius, false));
            rect.set(hPadding, vPadding, hPadding, vPadding);
        } else {
            rect.set(0, 0, 0, 0);
        }
    }

    /**
     * Elevation per state comes from the values or animator set in applyElevation, so drawable
     * state changes need no extra work here.
     */
    @Override
    final void onStateChanged(int[] state) {
        // no-op
    }

    @Override
    final void onCompatShadowChanged() {
        // no-op
    }

    @Override
    final void updateInsetBackground(final Rect rect) {
        if (shadowViewDelegate.hasCompatPadding()) {
            // A new InsetDrawable is created on each call, with each side of rect used as the
            // inset in pixels.
            insetShadow = new InsetDrawable(rippleDrawable, rect.left, rect.top, rect.right, rect.bottom);
            shadowViewDelegate.setBackgroundDrawable(insetShadow);
        } else {
            shadowViewDelegate.setBackgroundDrawable(rippleDrawable);
        }
    }

    @Override
    final void onAttached() {
        // Attaching recomputes padding so the insets match the elevation current at that moment.
        updatePadding();
    }

    @Override
    final boolean isAnimationSupported() {
        return false;
    }

    @Override
    final ShadowDelegate createShadowDelegate() {
        return new NativeShadowDelegate();
    }

    @Override
    final GradientDrawable createShapeDrawable() {
        // A drawable that reports itself stateful receives the view's state changes, which a
        // ColorStateList tint needs to switch colours.
        return new StatefulShapeDrawable();
    }

    /**
     * Gradient drawable that always reports itself as stateful.
     */
    static final class StatefulShapeDrawable extends GradientDrawable {
        @Override
        public final boolean isStateful() {
            return true;
        }
    }
}
