/*
 * Drives the hide and show animations and rotation handling for the view held in n. The hide
 * method, a, fades and scales n to zero over 200 ms. The show method, b, grows n back to full
 * scale and alpha. Both record an animation state in c_3 (1 while hiding, 2 while showing, 0 when
 * done) and jump straight to the end state when l() rules out animating. e reacts to rotation
 * changes by switching layer type on API 19 and passing the negated rotation to the drawables in
 * a_4 and f.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.os.Build;
import android.support.design.widget.VisibilityAwareImageButton;

@TargetApi(14)
public class p extends o {
    /**
     * Field initializers run after the superclass constructor, so this reads n as that constructor
     * left it.
     */
    private float r = n.getRotation();

    public p(VisibilityAwareImageButton button, u shadowViewDelegate, y.d shadowHelper) {
        super(button, shadowViewDelegate, shadowHelper);
    }

    private boolean l() {
        // isInEditMode is true in the layout editor, where animations are skipped.
        return gw.B(this.n) && !this.n.isInEditMode();
    }

    @Override
    final void a(q.a fromUser) {
        if (k()) {
            return;
        }
        // Cancels any running animation first, so a hide that interrupts a show starts from the
        // current scale and alpha.
        this.n.animate().cancel();
        if (l()) {
            c_3 = 1;
            this.n.animate().scaleX(0.0f).scaleY(0.0f).alpha(0.0f).setDuration(200L).setInterpolator(i.c).setListener(new AnimatorListenerAdapter() {
                // Set when the animation is cancelled, so a hide cut short by a new show does not
                // make n invisible at its end.
                private boolean d;

                @Override
                public void onAnimationCancel(Animator animation) {
                    this.d = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    c_3 = 0;
                    if (!this.d) {
                        n.setVisibilityInternal(false ? 8 : 4, false);
                    }
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    n.setVisibilityInternal(0, false);
                    this.d = false;
                }
            });
            return;
        }
        // Without animation, visibility is set to 4 (INVISIBLE) at once.
        this.n.setVisibilityInternal(4, false);
    }

    @Override
    final void b(q.a fromUser) {
        if (j()) {
            return;
        }
        this.n.animate().cancel();
        if (l()) {
            c_3 = 2;
            // A view not currently VISIBLE (0) starts from zero scale and alpha, so it grows from
            // nothing instead of jumping.
            if (this.n.getVisibility() != 0) {
                this.n.setAlpha(0.0f);
                this.n.setScaleY(0.0f);
                this.n.setScaleX(0.0f);
            }
            this.n.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(200L).setInterpolator(i.d).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    c_3 = 0;
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    n.setVisibilityInternal(0, false);
                }
            });
            return;
        }
        this.n.setVisibilityInternal(0, false);
        this.n.setAlpha(1.0f);
        this.n.setScaleY(1.0f);
        this.n.setScaleX(1.0f);
    }

    @Override
    boolean d() {
        return true;
    }

    @Override
    final void e() {
        float rotation = this.n.getRotation();
        if (this.r != rotation) {
            this.r = rotation;
            // on API 19 a software layer is used while rotated off a right angle
            if (Build.VERSION.SDK_INT == 19) {
                if (this.r % 90.0f != 0.0f) {
                    // Layer type 1 is LAYER_TYPE_SOFTWARE and 0 is LAYER_TYPE_NONE; each is set
                    // only when it differs from the current type.
                    if (this.n.getLayerType() != 1) {
                        this.n.setLayerType(1, null);
                    }
                } else if (this.n.getLayerType() != 0) {
                    this.n.setLayerType(0, null);
                }
            }
            if (this.a_4 != null) {
                t shadowDrawable = this.a_4;
                float rotation2 = -this.r;
                // The drawable is invalidated only when its stored rotation actually changes,
                // which avoids needless redraws.
                if (shadowDrawable.l != rotation2) {
                    shadowDrawable.l = rotation2;
                    shadowDrawable.invalidateSelf();
                }
            }
            if (this.f != null) {
                j borderDrawable = this.f;
                float rotation3 = -this.r;
                if (rotation3 != borderDrawable.j) {
                    borderDrawable.j = rotation3;
                    borderDrawable.invalidateSelf();
                }
            }
        }
    }
}
