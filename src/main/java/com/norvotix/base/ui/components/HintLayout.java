/*
 * Positions a text hint inside this frame so that it sits just above an anchor view and leans to
 * one side of it, mirrored for right-to-left layouts. showHint looks up the hint TextView, stores
 * the anchor rectangle and hides the hint. A layout-change listener then calls updateHintPosition,
 * which sets margins from the hint's measured size and makes it visible. Saved state wraps the
 * parent's state in a Bundle and unwraps it again on restore.
 */
package com.norvotix.base.ui.components;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import unnamed.AndroidUtils;
import unnamed.TutorialManager;

public class HintLayout extends FrameLayout {

	private static int offsetDp = 50;

	private Rect anchorRect;
	private TextView hintText;
	private int offsetPx;

	public HintLayout(Context context) {
		super(context);
		init();
	}
	public HintLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public HintLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	@TargetApi(21)
	public HintLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		AndroidUtils.setHardwareLayer(this, true);
		// The 50 dp offset is converted once here; on a 3x density screen it becomes 150 px.
		offsetPx =(int) AndroidUtils.dpToPx(getContext(), offsetDp);
	}

	/**
	 * Does nothing until the hint has a measured height, since the margins depend on its size;
	 * anchorRect must already have been set by showHint.
	 */
	private void updateHintPosition() {
		if (hintText != null && hintText.getHeight() > 0) {
			FrameLayout.LayoutParams lp = (LayoutParams) hintText.getLayoutParams();
			// The hint's bottom edge is placed on the anchor's top edge.
			lp.topMargin = anchorRect.top - hintText.getHeight();
			// Example, left to right: anchor left 100 and width 80, hint width 200 and offset 150
			// give leftMargin 100 - 200 + 40 + 150 = 90, so the hint's right edge lands at 290,
			// which is 150 px past the anchor centre at 140; the right-to-left branch mirrors this
			// through rightMargin.
			if (AndroidUtils.isRtl(this))
				lp.rightMargin = getWidth() - anchorRect.right - hintText.getWidth() + anchorRect.width() / 2 + offsetPx;
			else
				lp.leftMargin = anchorRect.left - hintText.getWidth() + anchorRect.width() / 2 + offsetPx;
			hintText.setLayoutParams(lp);
			hintText.setVisibility(VISIBLE);
		}
	}

	public final void showHint(View hintAnchor, View hintContainer, String text) {
		hintText = (TextView) this.findViewById(R.id.vHintTextTop);
		hintText.setText(text);
		anchorRect = TutorialManager.ViewGeometry.getRelativeRect(hintAnchor, hintContainer);
		updateHintPosition();
		// Hidden here even if updateHintPosition just showed it, so the hint is not shown at its
		// old size; the listener shows it once the new text has been laid out.
		hintText.setVisibility(INVISIBLE);

		// reposition the hint after text has been rendered
		hintText.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			@Override public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				updateHintPosition();
			}
		});
		hintText.requestLayout();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (hintText == null) return;
	}

	@SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

	// required by the state saving process
	private static final String ENCAPSULATED_SAVED_STATE_ID = "si0";

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable encapsulatedState = super.onSaveInstanceState();
		Bundle bundle = new Bundle();
		bundle.putParcelable(ENCAPSULATED_SAVED_STATE_ID, encapsulatedState);
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The state arrives as the Bundle built in onSaveInstanceState, and the parent must get
		// back its own state from inside it.
		if (state instanceof Bundle)
			state = ((Bundle) state).getParcelable(ENCAPSULATED_SAVED_STATE_ID);
		super.onRestoreInstanceState(state);
	}


}
