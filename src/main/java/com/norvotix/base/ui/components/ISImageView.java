/*
 * Shows one of two images for a checked flag and switches between them through a
 * TransitionDrawable. checked holds the logical state and drawableChecked holds what is displayed.
 * The two image setters build a new transition once both images exist, and setChecked runs the
 * transition only when the display is out of step with the flag.
 */
package com.norvotix.base.ui.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class ISImageView extends AppCompatImageView {

	private boolean checked;

	public Drawable normalDrawable;
	public Drawable checkedDrawable;
	private TransitionDrawable transition;
	private boolean drawableChecked;

	public ISImageView(Context context) {
		super(context);
		init();
	}

	public ISImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ISImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		checked = false;
		normalDrawable = null;
		checkedDrawable = null;
		transition = null;
		drawableChecked = false;
		setWillNotDraw(false);
	}

	private void setupTransition(boolean state) {
		transition = new TransitionDrawable(new Drawable[] { normalDrawable, checkedDrawable });
		// With cross-fade off, the first layer stays fully drawn and the second fades in over it.
		transition.setCrossFadeEnabled(false);
		setImageDrawable(transition);
		if (state) {
			// A zero-length transition jumps straight to the checked image.
			transition.startTransition(0);
			drawableChecked = true;
		}
	}

	public final void transitionTo(boolean reverse, boolean animated) {
		if (transition != null) {
			// reverse goes back to the normal image; animated switches take 150 ms and the others
			// are immediate.
			if (reverse)
				transition.reverseTransition(!animated ? 0 : 150);
			else
				transition.startTransition(!animated ? 0 : 150);
			drawableChecked = !reverse;
		}
	}

	public boolean getChecked() {
		return checked;
	}

	public boolean getDrawableChecked() {
		return drawableChecked;
	}

	public void setChecked(boolean state) {
		setChecked(state, true);
	}

	public void setChecked(boolean state, boolean animated) {
		if (state != checked) {
			checked = state;
			// Without a transition only the flag changes; the displayed image follows once the
			// missing drawable is supplied.
			if (state != drawableChecked && transition != null)
				transitionTo(!state, animated);
		}
	}

	public void setCheckedImageDrawable(Drawable checkedDrawable) {
		if (this.checkedDrawable != checkedDrawable) {
			this.checkedDrawable = checkedDrawable;
			// Once both images exist, a new transition is built that shows the current checked
			// state.
			if (normalDrawable != null)
				setupTransition(checked);
			else
				// normal drawable is null, just set this image if stored state is checked
				if (checked) {
					drawableChecked = true;
					setImageDrawable(checkedDrawable);
				}
		}
	}

	public void setNormalImageDrawable(Drawable normalDrawable) {
		if (this.normalDrawable != normalDrawable) {
			this.normalDrawable = normalDrawable;
			if (checkedDrawable != null)
				setupTransition(checked);
			else
				// checked drawable is null, just set this image if stored state is not checked
				if (!checked) {
					drawableChecked = false;
					setImageDrawable(normalDrawable);
				}
		}
	}

}
