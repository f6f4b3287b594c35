/*
 * onCreateView inflates the board, marks the fragment attached and has MatchWordsView fill both
 * columns. rippleListener runs when a ripple animation ends: it hides the buttons queued in
 * recycledButtons and re-enables the board. Once every slot of game.leftButtons is null, the board
 * is cleared. It is then refilled if words remain, otherwise the game manager is told the game is
 * over. Progress and the end test count matched words as the null entries of game.model.leftWords.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

/**
 * The match-words board: a left and a right column of toggle buttons filled by MatchWordsView.
 * Matched buttons are hidden once their ripple ends; a cleared board is filled with the next
 * words, and the game ends when no word is left.
 */
public final class GameActivityHost extends GameFragment<MatchWordsView> {
    /**
     * True from onCreateView until onDestroyView; outside that span an ending animation changes
     * nothing.
     */
    public boolean attached;
    public View boardView;
    public LinearLayout leftContainer;
    public LinearLayout rightContainer;
    /**
     * Buttons to hide when the current ripple ends. The list is emptied after each ripple and when
     * a new view is built.
     */
    public final List<ToggleButton> recycledButtons = new ArrayList<>();

    public final Animation.AnimationListener rippleListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (!attached) return;
            for (ToggleButton button : recycledButtons) {
                button.setVisibility(View.INVISIBLE);
            }
            recycledButtons.clear();
            AndroidUtils.setViewEnabled(boardView, true);
            for (ToggleButton button : game.leftButtons) {
                // Any left button still present means the board is not cleared yet, so the
                // listener stops here.
                if (button != null) return;
            }
            // The board is cleared.
            if (matchedCount() < game.model.leftCount) {
                leftContainer.removeAllViews();
                rightContainer.removeAllViews();
                game.populateButtons(GameActivityHost.this);
            } else {
                gameManager.notifyGameOver();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * Counts the null entries of model.leftWords. This method is the single count used by both the
     * progress report and the end-of-board test.
     */
    private int matchedCount() {
        int matched = 0;
        for (Word word : game.model.leftWords) {
            if (word == null) matched++;
        }
        return matched;
    }

    /**
     * Reports the matched words as the game's progress.
     */
    public void refresh() {
        notifyGameProgress(matchedCount(), game.model.leftCount);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (gameManager == null || game == null) {
            // Missing state is logged, naming which of the two is null, and no view is returned
            // instead of throwing.
            Analytics.logException(new RuntimeException((gameManager == null ? "leGame_" : "gameController_") + "is null"), false);
            return null;
        }

        View view = inflater.inflate(R.layout.page_match_words, container, false);
        view.setTag(fragmentPosition);

        boardView = view.findViewById(R.id.match_board);
        leftContainer = (LinearLayout) view.findViewById(R.id.match_left_column);
        rightContainer = (LinearLayout) view.findViewById(R.id.match_right_column);
        // Drops buttons queued for a previous view, which the listener would otherwise hide.
        recycledButtons.clear();
        attached = true;
        game.populateButtons(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cleared before super, so a ripple that ends during teardown is ignored.
        attached = false;
        super.onDestroyView();
    }
}
