package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norvotix.base.AppDriver;
import com.norvotix.base.GameActivity;
import com.norvotix.base.GameLSActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The six games of issues 8 and 9, each started as a session starts it (GameLSActivity builds the
 * game with GameSession.createGame, loads it and starts GameActivity) on a shipped word list (four
 * words at level 1): the first question takes a wrong answer and then the right one, the others a
 * right one each, the game ends, and the answers are in the statistics and the word stats.
 */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {
    private GameActivity activity;
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void loaded() throws Exception {
        AppDriver.firstRun();
        // the word sounds (0.3 s tones) as the media player stand-in plays them, known by their offset in the pack
        DataSource.setFileDescriptorTransform((fd, offset) -> "sound at " + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
    }

    /** Starts a game of the type on word list 10 with a fixed seed, as the main screen's session does. */
    private void start(Game.GameType type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameLSActivity.class);
        intent.putExtra("gType", type.ordinal());
        intent.putExtra("scID", 10);
        intent.putExtra("cID", AppGlobal.getInstance().gameSettings.dataManager.wordStore.categoryOf(10));
        intent.putExtra("randSeed", 1);
        GameLSActivity session = AppDriver.start(GameLSActivity.class, intent);
        assertTrue(AppDriver.runUntil(() -> shadowOf(session).peekNextStartedActivityForResult() != null, 10000));
        activity = AppDriver.start(GameActivity.class, shadowOf(session).getNextStartedActivityForResult().intent);
    }

    private static GamePager<?> game() {
        return AppGlobal.getInstance().gameSettings.currentGame;
    }

    @SuppressWarnings("unchecked")
    private static <T> T page(int position) {
        return (T) game().getPage(position);
    }

    private static StatisticsManager.SessionStats answers() {
        return AppGlobal.getInstance().trackingManager.sessionStatsField;
    }

    /** The word's state for the game type in the stored word stats. */
    private static WordStat.StatState stored(int wordId, Game.GameType type) {
        WordStat stat = AppGlobal.getInstance().contentManager.getSparseData().get(wordId);
        return stat == null ? null : stat.getStat(type);
    }

    /** Lets the time pass frame by frame, drawing the window so that view animations run. */
    private void pass(long millis) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.draw(canvas);
        }
    }

    /** Whether the word's sound was played. */
    private boolean playedSound(int wordId) throws IOException {
        ResourcePack.ResourceEntry entry = AppGlobal.getInstance().gameResources.getSource(Game.CategoryType.SOUND).getDescriptor(wordId);
        entry.close();
        return played.contains(DataSource.toDataSource("sound at " + entry.offset));
    }

    /** The shown question's word is heard, not the word of the page made ready next to it. */
    private void assertPlaysOnly(Word shown, Word next) throws IOException {
        pass(600);
        assertTrue(playedSound(shown.wordId));
        assertFalse(playedSound(next.wordId));
    }

    /** Answers the questions after the first one right, moving on after each, to the end. */
    private void playToEnd(Game.GameType type, int first, int right, Runnable answerRight) {
        int count = game().game.getCount();
        for (int position = 1; position < count; position++) {
            pass(1500);
            assertEquals(position, game().currentPage);
            answerRight.run();
        }
        pass(1500);
        List<Integer> others = new ArrayList<>();
        for (int position = 1; position < count; position++) others.add(game().game.getItem(position).wordId);
        assertRecorded(type, first, others, right);
    }

    /**
     * The end screen shows; the words after the first count as right; the word stats hold the first
     * word wrong and the others right; the list's result for the type is the share of words not
     * missed (on the 0..1000 scale).
     */
    private void assertRecorded(Game.GameType type, int first, List<Integer> others, int right) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.game_end_view).getVisibility());
        assertEquals(right + others.size(), answers().rightAnswers);
        assertEquals(WordStat.StatState.WSL_WRONG, stored(first, type));
        for (int wordId : others) assertEquals(WordStat.StatState.WSL_CORRECT, stored(wordId, type));
        assertEquals(1000 * others.size() / (others.size() + 1), AppGlobal.getInstance().lessonManager.userStats.get(10).getCount(1, type));
    }

    private static Button chooseButton(GameFragment2 page, boolean right) {
        for (Button button : page.buttons) if ((Boolean) button.getTag() == right) return button;
        return null;
    }

    private static View card(List<View> cards, int wordId, boolean right) {
        for (View card : cards) if ((card.getId() == wordId) == right) return card;
        return null;
    }

    @Test
    public void chooseWord() {
        start(Game.GameType.GAMETYPE_CHOOSE_WORD);
        GameFragment2 page = page(0);
        Word word = game().game.getItem(0);
        assertEquals(word.translation, page.textView.getText().toString());
        int right = answers().rightAnswers, wrong = answers().wrongAnswers;
        Button wrongButton = chooseButton(page, false);
        wrongButton.performClick();
        assertFalse(wrongButton.isEnabled());
        assertEquals(wrong + 1, answers().wrongAnswers);
        chooseButton(page, true).performClick();
        // a word missed first does not count as right
        assertEquals(right, answers().rightAnswers);
        // a drag let go on the answered page before it moves on leaves its buttons off
        game().onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        assertFalse(chooseButton(page, true).isEnabled());
        playToEnd(Game.GameType.GAMETYPE_CHOOSE_WORD, word.wordId, right,
                () -> chooseButton(this.<GameFragment2>page(game().currentPage), true).performClick());
    }

    @Test
    public void listenAndChoose() throws IOException {
        start(Game.GameType.GAMETYPE_LISTEN_CHOOSE);
        TextChoiceFragment page = page(0);
        // a long press let go while the tap's ripple runs, then a new long press: the card's image
        // still draws (the ripple's position came while the card showed no ripple)
        RippleCardController card = page.cardControllers.get(0);
        card.onRippleHide();
        card.onRipple(10, 10, 5, 255);
        card.onRippleShow();
        page.imageViews.get(0).draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        // the replay and slow play buttons show an image
        assertNotNull(page.skipButton.getDrawable());
        assertNotNull(((ImageButton) page.getView().findViewById(R.id.nav_skip_btn)).getDrawable());
        Word word = game().game.getItem(0);
        assertEquals(word.wordId, ((Integer) page.skipButton.getTag()).intValue());
        assertPlaysOnly(word, game().game.getItem(1));
        int right = answers().rightAnswers, wrong = answers().wrongAnswers;
        View wrongCard = card(page.cardViews, word.wordId, false);
        wrongCard.performClick();
        assertFalse(wrongCard.isEnabled());
        assertEquals(wrong + 1, answers().wrongAnswers);
        card(page.cardViews, word.wordId, true).performClick();
        playToEnd(Game.GameType.GAMETYPE_LISTEN_CHOOSE, word.wordId, right, () -> {
            TextChoiceFragment next = page(game().currentPage);
            card(next.cardViews, (Integer) next.skipButton.getTag(), true).performClick();
        });
    }

    @Test
    public void findImage() {
        start(Game.GameType.GAMETYPE_FIND_IMAGE);
        ImageChoiceFragment page = page(0);
        Word word = game().game.getItem(0);
        assertEquals(word.word, page.titleView.getText().toString());
        int right = answers().rightAnswers, wrong = answers().wrongAnswers;
        View wrongCard = card(page.cardViews, word.wordId, false);
        wrongCard.performClick();
        assertFalse(wrongCard.isEnabled());
        assertEquals(wrong + 1, answers().wrongAnswers);
        // the page moves on when the right card's ripple has run (pass draws the frames)
        card(page.cardViews, word.wordId, true).performClick();
        playToEnd(Game.GameType.GAMETYPE_FIND_IMAGE, word.wordId, right, () -> {
            ImageChoiceFragment next = page(game().currentPage);
            card(next.cardViews, next.titleView.getId(), true).performClick();
        });

        // the end screen's repeat button: the game starts over and its cards answer again
        activity.findViewById(R.id.close_button).performClick();
        pass(1500);
        page = page(0);
        right = answers().rightAnswers;
        card(page.cardViews, page.titleView.getId(), true).performClick();
        assertEquals(right + 1, answers().rightAnswers);
        // played worse this time (two words missed first: 500): the lower count shows the best score,
        // the first game's 750
        for (int position = 1; position < game().game.getCount(); position++) {
            pass(1500);
            ImageChoiceFragment next = page(position);
            if (position < 3) card(next.cardViews, next.titleView.getId(), false).performClick();
            card(next.cardViews, next.titleView.getId(), true).performClick();
        }
        pass(1500);
        assertEquals("500", ((TextView) activity.findViewById(R.id.hits_count_label)).getText().toString());
        assertEquals("750", ((TextView) activity.findViewById(R.id.miss_count_label)).getText().toString());
    }

    private static ToggleButton pairOf(List<ToggleButton> buttons, ToggleButton left, boolean right) {
        for (ToggleButton button : buttons) {
            if (button != null && button.getTag().equals(left.getTag()) == right) return button;
        }
        return null;
    }

    @Test
    public void matchWords() {
        start(Game.GameType.GAMETYPE_MATCH_WORDS);
        MatchWordsView game = (MatchWordsView) game().game;
        ToggleButton left = game.leftButtons.get(0), other = pairOf(game.rightButtons, left, false);
        int right = answers().rightAnswers, wrong = answers().wrongAnswers;
        left.performClick();
        other.performClick();
        pass(100);
        assertFalse(left.isChecked() || other.isChecked());
        assertEquals(wrong + 1, answers().wrongAnswers);
        // a matched pair leaves the board when its ripple has run; the last one ends the game
        List<Integer> matched = new ArrayList<>();
        for (int row = 0; row < game.leftButtons.size(); row++) {
            ToggleButton button = game.leftButtons.get(row);
            matched.add((Integer) button.getTag());
            button.performClick();
            pairOf(game.rightButtons, button, true).performClick();
            pass(1000);
            assertEquals(View.INVISIBLE, button.getVisibility());
        }
        assertRecorded(Game.GameType.GAMETYPE_MATCH_WORDS, matched.get(0), matched.subList(1, matched.size()), right);
    }

    /** Taps the enabled letter button that shows the letter (or, with right false, another letter). */
    private static Button letter(List<Button> buttons, char letter, boolean right) {
        for (Button button : buttons) {
            Character shown = HiddenWord.letterForButton(button);
            if (button.isEnabled() && shown != null && (Character.toLowerCase(shown) == Character.toLowerCase(letter)) == right) {
                button.performClick();
                return button;
            }
        }
        throw new AssertionError("no button for " + letter);
    }

    private static void write(HiddenWord word, List<Button> buttons) {
        for (Character next; (next = word.nextLetter()) != null; ) letter(buttons, next, true);
    }

    @Test
    public void listenAndWrite() throws IOException {
        start(Game.GameType.GAMETYPE_LISTEN_WRITE);
        WriteView game = (WriteView) game().game;
        WriteFragment page = page(0);
        Word word = game.getItem(0);
        assertEquals(word.word.replaceAll(".", "_"), page.text.getText().toString());
        assertPlaysOnly(word, game.getItem(1));
        HiddenWord hidden = WriteView.findUnanswered(game.itemsByPosition.get(0));
        int right = answers().rightAnswers, wrong = answers().wrongAnswers;
        assertFalse(letter(page.buttons, hidden.nextLetter(), false).isEnabled());
        assertEquals(wrong + 1, answers().wrongAnswers);
        // a right letter, then the page leaves the pager and comes back: the letter keeps its colour
        letter(page.buttons, hidden.nextLetter(), true);
        game().getPager().setCurrentItem(2, false);
        game().getPager().setCurrentItem(0, false);
        AppDriver.idle();
        page = page(0);
        CharSequence shown = page.text.getText();
        assertEquals(1, new SpannableString(shown).getSpans(0, shown.length(), ForegroundColorSpan.class).length);
        write(hidden, page.buttons);
        assertEquals(word.word, page.text.getText().toString());
        playToEnd(Game.GameType.GAMETYPE_LISTEN_WRITE, word.wordId, right, () -> {
            int position = game().currentPage;
            write(WriteView.findUnanswered(game.itemsByPosition.get(position)), this.<WriteFragment>page(position).buttons);
        });
    }

    @Test
    public void writeWord() {
        start(Game.GameType.GAMETYPE_WRITE_WORD);
        WriteWordView game = (WriteWordView) game().game;
        MatchViewHolder page = page(0);
        Word word = game.getItem(0);
        HiddenWord hidden = game.questionsByPosition.get(0);
        assertEquals(word.translation, page.subtitleView.getText().toString());
        assertTrue(page.titleView.getText().toString().contains("_"));
        int right = answers().rightAnswers, wrong = answers().wrongAnswers;
        assertFalse(letter(page.letterButtons, hidden.nextLetter(), false).isEnabled());
        assertEquals(wrong + 1, answers().wrongAnswers);
        write(hidden, page.letterButtons);
        assertEquals(word.word, page.titleView.getText().toString());
        playToEnd(Game.GameType.GAMETYPE_WRITE_WORD, word.wordId, right, () -> {
            int position = game().currentPage;
            write(game.questionsByPosition.get(position), this.<MatchViewHolder>page(position).letterButtons);
        });
    }
}
