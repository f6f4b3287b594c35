/*
 * Draws touch ripples for a host view that must pass its touch events and canvas here.
 * onTouchEvent records the touch point; showRipple later starts a RippleAnimation there or at the
 * view's centre, while onLongClick starts a slow 2.5-second ripple that lifting, cancelling or
 * dragging out of the view stops. draw paints whichever ripple is active and can swap in a pending
 * background once the ripple passes its midpoint. Listeners and callbacks are held weakly.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import java.lang.ref.WeakReference;

public final class RippleController implements View.OnLongClickListener, Animation.AnimationListener {
	public interface RippleCallback {
		void onRippleShow();
		void onRippleHide();
	}

	/**
	 * When true the view is cast to CardView and restoreBackground treats the pending resource as
	 * a colour for setCardBackgroundColor.
	 */
	public boolean isCardView;
	public WeakReference<RippleCallback> callback;
	public int longClickColorRes;
	public RippleAnimation longClickRipple;
	public Path clipPath;
	public RippleAnimation ripple;
	private WeakReference<Animation.AnimationListener> animationListenerRef;
	private final int backgroundColor;
	/**
	 * Background resource waiting to be applied mid-ripple; 0 or below means none is pending, and
	 * -1 is written after applying.
	 */
	private int backgroundRes;
	/**
	 * downPoint is the last down or move point and seeds the long-click ripple; hotspot is the
	 * last in-slop move or an up point and is consumed by the next showRipple.
	 */
	private Point downPoint;
	private final boolean enabled;
	private Point hotspot;
	private final float touchSlop;
	private final View view;

	public RippleController(View view, int backgroundColor, int longClickColorRes, boolean enabled) {
		this.view = view;
		this.enabled = enabled;
		this.backgroundColor = backgroundColor;
		this.clipPath = null;
		this.longClickColorRes = longClickColorRes;
		this.touchSlop = (float)ViewConfiguration.get(this.view.getContext()).getScaledTouchSlop();
		if(Build.VERSION.SDK_INT <= 17) {
			AndroidUtils.setHardwareLayer(view, false);
		}

	}

	/**
	 * Acts only while a long-click ripple is running: stops it, redraws without it and tells the
	 * callback the ripple is hidden.
	 */
	private void cancelAnimation() {
		if(this.longClickRipple != null) {
			this.view.clearAnimation();
			this.longClickRipple = null;
			this.view.invalidate();
			if(this.callback != null && this.callback.get() != null) {
				( callback.get()).onRippleHide();
			}
		}

	}

	private void restoreBackground() {
		if(this.backgroundRes > 0) {
			if(!this.isCardView) {
				this.view.setBackgroundResource(this.backgroundRes);
			} else {
				CardView cardView = (CardView)this.view;
				((CardView)this.view).setCardBackgroundColor(AndroidUtils.getCompatColor(cardView.getResources(), this.backgroundRes));
			}

			this.backgroundRes = -1;
		}

	}

	/**
	 * Origin order: a pending hotspot, else the last downPoint, else the view centre, e.g. (100,
	 * 50) for a 200x100 view. The hotspot is then cleared.
	 */
	public final void showRipple(int colorRes, int backgroundRes, int duration, Animation.AnimationListener listener, boolean rippleFlag) {
		if(this.hotspot == null) {
			this.hotspot = this.downPoint;
		}

		float x;
		float y;
		if(this.hotspot != null) {
			x = (float)this.hotspot.x;
			y = (float)this.hotspot.y;
			this.hotspot = null;
		} else {
			x = (float)(this.view.getWidth() / 2);
			y = (float)(this.view.getHeight() / 2);
		}

		// Dropping any long-click ripple makes draw use this one; a colour with alpha under 255 is
		// blended with the view's background colour first.
		this.longClickRipple = null;
		int color = AndroidUtils.getCompatColor(this.view.getResources(), colorRes);
		color = Color.alpha(color) < 255 ? AndroidUtils.blendColors(this.backgroundColor, color):color;
		// Applied by draw once the ripple passes its midpoint, or at the latest by onAnimationEnd.
		this.backgroundRes = backgroundRes;
        animationListenerRef = new WeakReference<>(listener);
		this.ripple = new RippleAnimation(this.view, x, y, color, rippleFlag);
		this.ripple.setAnimationListener(this);
		this.ripple.setInterpolator(new DecelerateInterpolator(1.5F));
		this.ripple.setDuration((long)duration);
		this.view.startAnimation(this.ripple);
	}

	public final void draw(Canvas canvas) {
		if(this.ripple != null || this.longClickRipple != null) {
			int saveCount = canvas.save();
			if(this.clipPath != null) {
				try {
					canvas.clipPath(this.clipPath);
				} catch (UnsupportedOperationException ignored) {
					// some canvases cannot clip to a path; draw unclipped
				}
			}

			if(this.ripple != null) {
				this.ripple.draw(canvas);
				// restoreBackground sets backgroundRes to -1, so a positive resource is applied
				// only once per ripple.
				if(this.backgroundRes != -1 && this.ripple.passedMidpoint) {
					this.restoreBackground();
				}
			} else if(enabled) {
				this.longClickRipple.draw(canvas);
			}
			canvas.restoreToCount(saveCount);

		}
	}

	public final boolean onTouchEvent(MotionEvent event) {
		switch(event.getActionMasked()) {
			// Action codes: 0 down, 2 move, 1 up, 3 cancel. A down clears any earlier hotspot.
			case 0:
				this.downPoint = new Point((int)event.getX(), (int)event.getY());
				this.hotspot = null;
				break;
			case 2:
				float x = event.getX();
				float y = event.getY();
				float slop = this.touchSlop;
				// the pointer still counts as inside while within the touch slop around the view
				boolean inside;
				// With a slop of 8 on a 100-wide view, x from -8 up to but not including 108
				// counts as inside.
				if(x >= -slop && y >= -slop && x < (float)this.view.getWidth() + slop && y < (float)this.view.getHeight() + slop) {
					inside = true;
				} else {
					inside = false;
				}

				if(inside) {
					this.hotspot = new Point((int)event.getX(), (int)event.getY());
					this.downPoint = this.hotspot;
					break;
				} else {
					// Leaving the slop area stops only the long-click ripple; a ripple from
					// showRipple keeps running.
					cancelAnimation();
				}
				break;
			case 1:
				cancelAnimation();
				// An up sets the hotspot only if no move did and the point lies strictly inside
				// the view, ignoring slop.
				if(this.hotspot == null && event.getX() >= 0.0F && event.getX() < (float)this.view.getWidth() && event.getY() >= 0.0F && event.getY() < (float)this.view.getHeight()) {
					this.hotspot = new Point((int)event.getX(), (int)event.getY());
				}
				break;
			case 3:
				cancelAnimation();
				this.hotspot = null;
			default:
				break;
		}

		// Events are reported as consumed only when the controller is enabled.
		return this.enabled;
	}

	/**
	 * Runs for both ripple kinds: the pending background is applied and the long-click ripple
	 * dropped; the listener's end callback fires, and ripple is cleared, only while a showRipple
	 * ripple is set and the listener is still reachable.
	 */
	@Override
	public final void onAnimationEnd(Animation animation) {
		this.restoreBackground();
		this.longClickRipple = null;
		if(this.animationListenerRef != null && this.animationListenerRef.get() != null) {
			if(this.ripple != null) {
				this.ripple = null;
				(animationListenerRef.get()).onAnimationEnd(animation);
			}

		}
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
		if(this.animationListenerRef != null && this.animationListenerRef.get() != null) {
			if(this.ripple != null) {
				(animationListenerRef.get()).onAnimationRepeat(animation);
			}

		}
	}

	@Override
	public final void onAnimationStart(Animation animation) {
		if(this.animationListenerRef != null && this.animationListenerRef.get() != null) {
			if(this.ripple != null) {
				(animationListenerRef.get()).onAnimationStart(animation);
			}

		}
	}

	/**
	 * The long-click ripple starts at the last down or move point, or the view centre, and only
	 * when no showRipple ripple is active, though onRippleShow is still called then. Returning
	 * false leaves the long click unconsumed.
	 */
	@Override
	public final boolean onLongClick(View clickedView) {
		Point point = this.downPoint;
		if(point == null) {
			point = new Point(this.view.getWidth() / 2, this.view.getHeight() / 2);
		}

		if(this.enabled) {
			if(this.longClickRipple == null && this.view.isEnabled()) {
				int color = this.longClickColorRes;
				float x = (float)point.x;
				float y = (float)point.y;
				if(this.ripple == null) {
					this.view.clearAnimation();
					color = AndroidUtils.getCompatColor(this.view.getResources(), color);
					color = Color.alpha(color) < 255 ? AndroidUtils.blendColors(this.backgroundColor, color):color;
					this.longClickRipple = new RippleAnimation(this.view, x, y, color, false);
					this.longClickRipple.setInterpolator(new DecelerateInterpolator(1.5F));
					this.longClickRipple.setDuration(2500L);
					this.view.startAnimation(this.longClickRipple);
				}

				if(this.callback != null && this.callback.get() != null) {
					( callback.get()).onRippleShow();
				}
			}

		}

		return false;
	}
}
