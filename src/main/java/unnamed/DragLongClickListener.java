/*
 * Long-press handler that moves the pressed view to the right within the fragment's drag layout
 * and then hides the hint overlay.
 */
package unnamed;

import android.view.View;

import com.norvotix.base.ui.components.DynamicPosLayout;

final class DragLongClickListener implements View.OnLongClickListener {
    final PhonemeGameFragment fragment;

    DragLongClickListener(final PhonemeGameFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onLongClick(final View v) {
        fragment.dragLayout.switchView(v, DynamicPosLayout.Direction.D_RIGHT,true);
        fragment.hideHintLayout();
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
