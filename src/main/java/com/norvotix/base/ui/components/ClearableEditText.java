/*
 * Edit text that shows a clear icon at its right edge only while it holds text, and reports taps
 * on that icon, and back presses, to an OnClearListener. init sets the initial icon and a touch
 * listener, onPreDraw swaps the icon whenever the text turns empty or non-empty, and
 * dispatchKeyEventPreIme takes the back key before the input method sees it when a listener is
 * set.
 */
package com.norvotix.base.ui.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import unnamed.AndroidUtils;
import unnamed.Language;

/**
 * The type Clearable edit text.
 */
public class ClearableEditText extends AppCompatEditText {
    private final Drawable clearIcon;
    private boolean hasText;
    private boolean clearPending = false;
    private OnClearListener clearListener = null;

    /**
     * Instantiates a new Clearable edit text.
     *
     * @param context the context
     */
    public ClearableEditText(Context context) {
        super(context);
        this.clearIcon = AndroidUtils.getDrawable2(getResources(), R.drawable.ic_clear_text);
        init();
    }

    /**
     * Instantiates a new Clearable edit text.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.clearIcon = AndroidUtils.getDrawable2(getResources(), R.drawable.ic_clear_text);
        init();
    }

    /**
     * Instantiates a new Clearable edit text.
     *
     * @param context  the context
     * @param attrs    the attrs
     * @param defStyle the def style
     */
    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.clearIcon = AndroidUtils.getDrawable2(getResources(), R.drawable.ic_clear_text);
        init();
    }

    private void init() {
        // Shows the icon only if the view starts with text, and records that in hasText.
        boolean isEmpty = TextUtils.isEmpty(getText());
        if (!isEmpty) {
            setCompoundDrawablesWithIntrinsicBounds(null, null, clearIcon, null);
        }
        hasText = !isEmpty;
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                if (hasText) {
                    ClearableEditText view = ClearableEditText.this;
                    // Index 2 of getCompoundDrawables is the right drawable; it is null while the
                    // icon is hidden.
                    Drawable clearButton = view.getCompoundDrawables()[2];
                    if (clearButton != null && event.getAction() == MotionEvent.ACTION_UP) {
                        // The hit area is the icon's width inside the right padding: width 400,
                        // padding 16 and an icon 48 wide accept x > 336. A hit only notifies the
                        // listener; erasing the text is left to it.
                        if (event.getX() > view.getWidth() - view.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                            if (clearListener != null) clearListener.onClear();
                            clearPending = true;
                        } else {
                            v.performClick();
                        }
                    }
                }
                // Returns false so the edit text still handles the touch itself, such as focus and
                // cursor placement.
                return false;
            }
        });
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Only with a listener: the first back key down is tracked and consumed, and the matching
        // up calls onBack. Repeats, canceled or untracked events go to the parent.
        if ((clearListener != null) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            KeyEvent.DispatcherState state = getKeyDispatcherState();
            if (state != null) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getRepeatCount() == 0)) {
                    state.startTracking(event, this);
                    return true;
                } else if ((event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled() && state.isTracking(event)) {
                    clearListener.onBack();
                    return true;
                }
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    @Override
    public boolean onPreDraw() {
        boolean pendingBackground = false;
        // The text's emptiness no longer agrees with hasText, so the icon must change.
        boolean changed = (TextUtils.isEmpty(getText()) && hasText) || (!TextUtils.isEmpty(getText()) && !hasText);
        if (changed) {
            hasText = !hasText;
            // Returning false cancels this draw pass after the drawables change, and the parent's
            // onPreDraw is skipped for it.
            setCompoundDrawablesWithIntrinsicBounds(null, null, hasText ? clearIcon : null, null);
        } else {
            pendingBackground = super.onPreDraw();
        }
        return pendingBackground;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Sets languages.
     *
     * @param from the from
     * @param to   the to
     */
    public void setLanguages(Language from, Language to) {
        if (from != null && to != null) {
            // If both languages have the same id, the one-language hint uses from's label;
            // otherwise the hint names both. When either is null, the hint is left as it was.
            String hint = from.id == to.id ? String.format(AndroidUtils.getCurrentLocale(), getResources().getString(R.string.search_hint_one_language), from.label) :
                    String.format(AndroidUtils.getCurrentLocale(), getResources().getString(R.string.search_hint_two_languages), from.label, to.label);
            setHint(hint);
        }
    }

    /**
     * Sets on clear listener.
     *
     * @param listener the listener
     */
    public void setOnClearListener(OnClearListener listener) {
        this.clearListener = listener;
    }


    /**
     * The interface On clear listener.
     */
    public interface OnClearListener {
        /**
         * On clear.
         */
        void onClear();

        /**
         * On back.
         */
        void onBack();
    }
}
