/*
 * Runs one page of the listen-and-write game, where a word is split into chunks, each a
 * HiddenWord, held per page position in itemsByPosition. Letter and hint taps go through onLetter,
 * which guesses on whichever chunk WriteView.findUnanswered returns. A wrong letter is recorded; a
 * right one refreshes the text and, while a chunk remains open, the buttons. When no chunk is left
 * open, the word is recorded as right, the buttons are disabled, progress is reported, and a move
 * to the next page is posted a second later. onDestroyView cancels that move along with the view.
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
 * Listen-and-write page: the word's image, its text with hidden letters, and letter buttons that
 * fill the hidden letters of the current chunk in order. The hint button reveals the next letter.
 */
public final class WriteFragment extends GameFragment<WriteView> {
    /**
     * Ten letter buttons, and buttons holds them in this same order.
     */
    private static final int[] BUTTON_IDS = {R.id.write_letter_1, R.id.write_letter_2, R.id.write_letter_3,
            R.id.write_letter_4, R.id.write_letter_5, R.id.write_letter_6, R.id.write_letter_7,
            R.id.write_letter_8, R.id.write_letter_9, R.id.write_letter_10};

    public TextView text;
    public ImageView image;
    public List<Button> buttons;
    private Handler handler;

    public static void setButtonEnabled(Button button, boolean enabled) {
        AndroidUtils.setViewEnabled(button, enabled);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Carries the delayed move to the next page posted by onLetter.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (gameManager == null || game == null) {
            Analytics.logException(new RuntimeException((gameManager == null ? "leGame_" : "gameController_") + "is null"), false);
            return null;
        }

        View view = inflater.inflate(R.layout.page_listen_write, container, false);
        view.setTag(fragmentPosition);

        image = (ImageView) view.findViewById(R.id.write_image);
        text = (TextView) view.findViewById(R.id.write_text);
        buttons = new ArrayList<>(BUTTON_IDS.length);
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
            buttons.add(button);
        }
        view.findViewById(R.id.write_hint_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The revealed letter counts the word as wrong (takeCharacter records it).
                Character letter = game.takeCharacter(WriteFragment.this);
                if (letter != null) {
                    onLetter(null, letter);
                }
            }
        });
        view.findViewById(R.id.write_play_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                game.loadAnswer(WriteFragment.this, true, false);
            }
        });

        game.loadItems(this);
        return view;
    }

    /**
     * A right letter is revealed, a wrong one is recorded and its button disabled until the next
     * right letter. The word counts as right once its last chunk is complete.
     */
    private void onLetter(Button button, char letter) {
        List<HiddenWord> items = game.itemsByPosition.get(fragmentPosition);
        HiddenWord item = WriteView.findUnanswered(items);
        // With no open chunk the word is already done, so later taps do nothing and the right
        // answer is recorded only once.
        if (item == null) {
            return;
        }
        // The guess always goes to the open chunk found above, never to a later one.
        if (!item.guessLetter(letter)) {
            game.recordAnswer(item.dataSource.wordId, false);
            setButtonEnabled(button, false);
            return;
        }
        game.refreshText(this);
        // If another chunk is still open, the word goes on. For a word of two chunks, finishing
        // the first returns here and finishing the second falls through.
        if (WriteView.findUnanswered(items) != null) {
            game.refreshButtons(this);
            return;
        }
        // Recorded with the id of the chunk just finished, which is the word's last one.
        game.recordAnswer(item.dataSource.wordId, true);
        setButtonsEnabled(false);
        // Pages count from one: finishing position 0 of a 4-page game reports 1 of 4.
        notifyGameProgress(fragmentPosition + 1, game.getCount());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // goNext returning false means no page follows, so game over is announced instead.
                if (!gameManager.goNext()) gameManager.notifyGameOver();
            }
        }, 1000);
    }

    private void setButtonsEnabled(boolean enabled) {
        for (Button button : buttons) {
            setButtonEnabled(button, enabled);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Keeps the delayed move from running once this page's view is gone.
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }
}
