/*
 * Drives the ripple overlay of one card. The constructor registers the controller as the card's
 * touch animation listener. The other methods set the ripple view's mode, color and alpha for the
 * selected state, for a ripple appearing, and for each of two laps of the press animation. The
 * card, ripple view and finish listener are held through weak references, so each method that uses
 * them first checks they are still alive.
 */
package unnamed;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;

import com.norvotix.base.ui.components.RippleCardView;
import com.norvotix.base.ui.components.RippleImageView;

import java.lang.ref.WeakReference;

/**
 * Controls the ripple effect of a card
 */
public final class RippleCardController implements RippleCardView.TouchRippleListener, RippleController.RippleCallback {
	/**
	 * Ripple alphas on a 0-255 scale: 255 × 0.6 rounds to 153, 255 × 0.5 = 127.5 rounds to 128,
	 * and 255 × 0.2 rounds to 51.
	 */
	private static final int alphaHigh = Math.round(255.0f * 0.6f),
			alphaMid = Math.round(255.0f * 0.5f), alphaLow = Math.round(255.0f * 0.2f);
	private final WeakReference<AnimationFinishedListener> callbackRef;
	private final WeakReference<RippleCardView> cardRef;
	private final WeakReference<RippleImageView> rippleRef;
	private final boolean primary;
	/**
	 * False until set from outside; onAnimationEnd notifies the finish listener only while it is
	 * true.
	 */
	boolean callbackEnabled;

	/**
	 * Create a new <code>RippleCardController</code>
	 *
	 * @param callback
	 * animation finished callback
	 * @param cardView
	 * the card on which to control the ripple effect
	 * @param rippleView
	 * the image view which has the ripple drawing implementation
	 * @param primaryLayout
	 * true for the primary ripple behaviour, false for the secondary one
	 */
	public RippleCardController(AnimationFinishedListener callback, RippleCardView cardView, RippleImageView rippleView, boolean primaryLayout) {
		this.callbackRef = new WeakReference<>(callback);
		this.cardRef = new WeakReference<>(cardView);
		this.rippleRef = new WeakReference<>(rippleView);
		cardView.setTouchAnimListener(this);
		cardView.setTouchColorRes(R.color.striped_table_middle);
		this.primary = primaryLayout;
		final int mode = this.primary? RippleImageView.RippleMode.XOR_MODE
		: RippleImageView.RippleMode.NONE_MODE;
		rippleView.setRippleMode(mode);
	}

	public final int getRippleViewId() {
		// Returns 0 once the ripple view has been collected.
		return rippleRef.get() != null? rippleRef.get().getId() : 0;
	}

	@Override
	public final void onRipple(int px, int py, int radius, int outAlpha) {
		RippleImageView ripple = rippleRef.get();
		if (ripple != null) {
			// The radius is kept at least 1, so a reported radius of 0 is drawn as 1.
			ripple.setRipplePos(px, py, Math.max(1, radius));
			ripple.setRippleOutAlpha(outAlpha);
			ripple.invalidate();
		}
	}

	public final void setSelectedState(boolean isSelectedState) {
		final RippleCardView card = cardRef.get();
		final RippleImageView ripple = rippleRef.get();
		if (card == null || ripple == null) {
			// nothing to do if the weak refs connecting to objects are dead
			return;
		}

		// Selected cards get a golden XOR ripple at alpha 128, placed at the origin with radius 0.
		// Both branches give the card the same background.
		if (isSelectedState) {
			ripple.setRippleMode(RippleImageView.RippleMode.XOR_MODE);
			ripple.setRippleInAlpha(alphaMid);
			ripple.setRippleColorRes(R.color.body_golden);
			ripple.setRipplePos(0, 0, 0);
			card.setCardBackgroundColor(AndroidUtils
					.getCompatColor(card.getContext(), R.color.ripple_gray_begin));
			ripple.invalidate();
		} else {
			// regular card state
			ripple.setRippleMode(RippleImageView.RippleMode.CLIP_MODE);
			card.setCardBackgroundColor(AndroidUtils
					.getCompatColor(card.getContext(), R.color.ripple_gray_begin));
		}
	}

	@Override
	public final void onRippleShow() {
		RippleImageView ripple = rippleRef.get();
		RippleCardView card = cardRef.get();
		if (ripple != null && card != null) {
			// When a ripple appears, the view switches to XOR with a faint gray at alpha 51.
			ripple.setRippleMode(RippleImageView.RippleMode.XOR_MODE);
			ripple.setRippleColorRes(R.color.ripple_gray_end);
			ripple.setRippleInAlpha(alphaLow);
			card.setTouchRippleListener(this);
		}
	}

	public final void startRippleAnimation(boolean secondLap) {
		final RippleCardView card = cardRef.get();
		final RippleImageView ripple = rippleRef.get();
		if (card == null || ripple == null) {
			// we cannot start the animation if the weak refs connecting to objects are dead
			return;
		}

		RippleCardController rippleCallback;
		final int colorStart, colorEnd;
		// Primary cards use XOR: the first lap is golden at alpha 128 and the second uses the
		// press color at alpha 153. Secondary cards clip the ripple, and their first lap passes no
		// callback.
		if (primary) {
			ripple.setRippleMode(RippleImageView.RippleMode.XOR_MODE);

			if (secondLap) {
				ripple.setRippleInAlpha(alphaHigh);
				ripple.setRippleColorRes(R.color.ripple_center_press);
				rippleCallback = this;
				colorStart = R.color.ripple_center_release;
				colorEnd = R.color.ripple_center_release;
			} else {
				ripple.setRippleInAlpha(alphaMid);
				ripple.setRippleColorRes(R.color.body_golden);
				rippleCallback = this;
				colorStart = R.color.ripple_gray_begin;
				colorEnd = R.color.ripple_gray_begin;
			}
		} else {
			ripple.setRippleMode(RippleImageView.RippleMode.CLIP_MODE);
			if (secondLap) {
				rippleCallback = this;
				colorStart = android.R.color.transparent;
				colorEnd = -1;
			} else {
				rippleCallback = null;
				colorStart = R.color.ripple_gray_begin;
				colorEnd = R.color.ripple_gray_begin;
			}
		}
		int duration = 1000;
		// The card listener and the helper callback are the same object, which is null in the
		// secondary first lap; each lap runs for 1000 ms.
		card.rippleListener = new WeakReference<RippleCardView.TouchRippleListener>(rippleCallback);
		card.rippleHelper.showRipple(colorStart, colorEnd, duration, rippleCallback, false);
	}

	@Override
	public final void onRippleHide() {
		RippleImageView ripple = rippleRef.get();
		if (ripple != null) {
			ripple.setRippleMode(RippleImageView.RippleMode.NONE_MODE);
			ripple.invalidate();
		}
	}

	@Override
	public final void onAnimationStart(Animation animation) {
		RippleImageView ripple = rippleRef.get();
		if (ripple != null) {
			ripple.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		if (callbackEnabled) {
			// The Handler uses the calling thread's looper, so onFinished runs only after the
			// current animation callback has returned. It is skipped if the listener has been
			// collected.
			Handler hnd = new Handler();
			hnd.post(new Runnable() {
				@Override
				public void run() {
					if (callbackRef.get() != null) callbackRef.get().onFinished();
				}
			});
		}
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {

	}

	public interface AnimationFinishedListener {
		public void onFinished();
	}

}
