/*
 * One-shot layout callback that shows the hint once the hint layout has been laid out. It anchors
 * the hint between the drag layout's first child and the given anchor view, marks the hint shown,
 * increments the stored counter and then unregisters itself.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

final class HintLayoutListener implements  ViewTreeObserver.OnGlobalLayoutListener {
    final PhonemeGameFragment fragment;
    final View anchor;
    final String text;

    HintLayoutListener(final PhonemeGameFragment fragment, final View anchor, final String text) {
        this.fragment = fragment;
        this.anchor = anchor;
        this.text = text;
    }

    @Override
    public final void onGlobalLayout() {
        // Removing the listener at the end means the hint is shown once per registration, not on
        // every later layout pass.
        final ViewTreeObserver vto = fragment.hintLayout.getViewTreeObserver();
        fragment.hintLayout.showHint(fragment.dragLayout.getChildAt(0), anchor, text);

        fragment.hintShown = true;
        AppGlobal.getInstance().preferences.incrementUshs();
        // removeOnGlobalLayoutListener exists only from API 16; older releases need the deprecated
        // removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            vto.removeOnGlobalLayoutListener(this);
        } else {
            vto.removeGlobalOnLayoutListener(this);
        }
    }
}
