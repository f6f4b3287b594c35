/*
 * Runs one page of the write-word game: it builds the page's views, lets game fill them, and turns
 * letter and hint taps into guesses on the page's HiddenWord. Every guess goes through onLetter. A
 * wrong letter is recorded. A right one refreshes the title and buttons. Once the word is
 * complete, it is recorded as right, the position is marked answered, progress is reported, and a
 * move to the next page is posted a second later. The Handler made in onCreate carries that
 * delayed move, and onDestroyView drops it so it cannot run after the page's view is gone.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Write-word page: the word's image and translation, the word with hidden letters, and letter
 * buttons that fill the hidden letters in order. The hint button reveals the next letter.
 */
public final class MatchViewHolder extends GameFragment<WriteWordView> {
    /**
     * Ten letter buttons, and letterButtons holds them in this same order.
     */
    private static final int[] BUTTON_IDS = {R.id.write_word_letter_1, R.id.write_word_letter_2,
            R.id.write_word_letter_3, R.id.write_word_letter_4, R.id.write_word_letter_5,
            R.id.write_word_letter_6, R.id.write_word_letter_7, R.id.write_word_letter_8,
            R.id.write_word_letter_9, R.id.write_word_letter_10};

    /**
     * Copy of fragmentPosition taken in onCreate; it is the key into questionsByPosition and
     * answeredPositions.
     */
    public int position;
    public ImageView imageView;
    public TextView titleView;
    public TextView subtitleView;
    public List<Button> letterButtons;
    private Handler handler;

    public static void setButtonEnabled(Button button, boolean enabled) {
        AndroidUtils.setViewEnabled(button, enabled);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        position = fragmentPosition;
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (gameManager == null || game == null) {
            Analytics.logException(new RuntimeException((gameManager == null ? "leGame_" : "gameController_") + "is null"), false);
            return null;
        }

        View view = inflater.inflate(R.layout.page_write_word, container, false);
        view.setTag(fragmentPosition);

        imageView = (ImageView) view.findViewById(R.id.write_word_image);
        titleView = (TextView) view.findViewById(R.id.write_word_title);
        subtitleView = (TextView) view.findViewById(R.id.write_word_subtitle);
        letterButtons = new ArrayList<>(BUTTON_IDS.length);
        View.OnClickListener letterClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on a button that maps to no letter is ignored.
                Character letter = HiddenWord.letterForButton((Button) v);
                if (letter != null) {
                    onLetter((Button) v, letter);
                }
            }
        };
        for (int id : BUTTON_IDS) {
            Button button = (Button) view.findViewById(id);
            button.setOnClickListener(letterClick);
            letterButtons.add(button);
        }
        view.findViewById(R.id.write_word_hint_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The revealed letter counts the word as wrong (takeHint records it).
                Character letter = game.takeHint(MatchViewHolder.this);
                if (letter != null) {
                    onLetter(null, letter);
                }
            }
        });

        game.fillQuestion(this);
        // answeredPositions lives on game and outlasts this view, so a page rebuilt after its word
        // was finished comes back with every letter button disabled.
        if (game.answeredPositions.contains(position)) {
            setButtonsEnabled(false);
        }
        return view;
    }

    /**
     * A right letter is revealed, a wrong one is recorded and its button disabled until the next
     * right letter. The word counts as right once every hidden letter is filled.
     */
    private void onLetter(Button button, char letter) {
        HiddenWord question = game.questionsByPosition.get(position);
        // A missing or finished word ignores further taps, so the right answer is recorded at most
        // once per word.
        if (question == null || question.isComplete()) {
            return;
        }
        if (!question.guessLetter(letter)) {
            game.recordAnswer(question.dataSource.wordId, false);
            setButtonEnabled(button, false);
            return;
        }
        game.refreshTitle(this);
        if (!question.isComplete()) {
            game.refreshButtons(this);
            return;
        }
        game.recordAnswer(question.dataSource.wordId, true);
        game.answeredPositions.add(position);
        setButtonsEnabled(false);
        // Progress counts pages from one: finishing the page at position 2 of a 5-page game
        // reports 3 of 5.
        notifyGameProgress(position + 1, game.getCount());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // goNext returning false means no page follows, so game over is announced instead.
                if (!gameManager.goNext()) gameManager.notifyGameOver();
            }
        }, 1000);
    }

    private void setButtonsEnabled(boolean enabled) {
        for (Button button : letterButtons) {
            setButtonEnabled(button, enabled);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the pending move to the next page when the view is destroyed within that second.
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }
}
