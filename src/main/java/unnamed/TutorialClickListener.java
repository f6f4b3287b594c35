/*
 * Forwards taps on the tutorial overlay or its OK button to TutorialManager.advance. Taps are
 * ignored while the layout's spotlightAnimation is non-null.
 */
package unnamed;

import android.view.View;

import com.norvotix.base.ui.components.TutorialLayout;

final class TutorialClickListener implements View.OnClickListener {
    final TutorialManager owner;
    final TutorialLayout layout;

    TutorialClickListener(TutorialManager manager, TutorialLayout layout) {
        this.owner = manager;
        this.layout = layout;
    }

    @Override
    public final void onClick(View v) {
        if (!(layout.spotlightAnimation != null)) {
            owner.advance();
        }
    }
}
