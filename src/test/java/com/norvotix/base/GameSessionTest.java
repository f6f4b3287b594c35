package com.norvotix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AppGlobal;
import unnamed.Game;
import unnamed.GamePager;
import unnamed.HtmlExpandableAdapter;
import unnamed.PhonemeGameFragment;
import unnamed.R;
import unnamed.ResourcePack;
import unnamed.StatisticsManager;
import unnamed.VocabularyView;
import unnamed.Word;

/**
 * A game session: the main screen's start button opens GameLSActivity (request 1), which builds each
 * game with GameSession and shows it in GameActivity (request 4) until a result ends the session.
 */
@RunWith(RobolectricTestRunner.class)
public class GameSessionTest {
    private ActivityController<GameLSActivity> session;
    private ShadowActivity.IntentForResult gameRequest;
    /** Word sounds handed to the media player, and the last one. */
    private int sounds;
    private DataSource played;

    @Before
    public void sounds() {
        // the shipped sounds are 0.3 s long, known by their offset in the pack
        DataSource.setFileDescriptorTransform((fd, offset) -> "sound at " + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds++;
            played = source;
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
    }

    /** A device's media player hands out its playback params (for slow play); Robolectric's gives null. */
    @Implements(MediaPlayer.class)
    public static class ShadowSpeedMediaPlayer extends ShadowMediaPlayer {
        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return new PlaybackParams();
        }
    }

    @Test
    @Config(shadows = ShadowSpeedMediaPlayer.class)
    public void sessionFromTheMainScreenPlaysTheVocabularyGameAndMovesOn() throws Exception {
        MainActivity main = AppDriver.firstRun();
        // the shuffle button first folds the carousels (id 2), then starts the selected game (id 1)
        if (main.findViewById(1) == null) {
            main.findViewById(2).performClick();
            step(1000);
        }
        main.findViewById(1).performClick();
        step(100);
        ShadowActivity.IntentForResult start = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, start.requestCode);
        int listId = start.intent.getIntExtra("scID", -1);
        session = Robolectric.buildActivity(GameLSActivity.class, start.intent).setup();

        GameActivity game = nextGame();
        GamePager<?> page = currentGame();
        assertEquals(Game.GameType.GAMETYPE_VOCABULARY, page.getGameType());
        assertEquals(listId, page.dataSource.wordId);
        // the list's shipped words of the new install's difficulty 1, the first one shown
        assertEquals(4, page.game.session.words.size());
        for (Word w : page.game.session.words) {
            assertEquals(listId, w.category);
            assertEquals(1, w.level);
        }
        PhonemeGameFragment words = (PhonemeGameFragment) page.getPage(0);
        Word shown = ((VocabularyView) page.game).model.getWord(0);
        assertEquals(shown.word, words.pageText.getText().toString());
        // a new install's replay (its first tap shows the hint) and slow play play the word
        for (int id : new int[]{R.id.imageButton_scroll_back, R.id.imageButton_scroll_forward}) {
            int before = sounds;
            words.getView().findViewById(id).performClick();
            step(1000);
            assertEquals(before + 1, sounds);
            assertEquals(sound(shown.wordId), played);
        }
        // each phoneme group of the word's help plays its phoneme's own sound, none of the words'
        words.getView().findViewById(R.id.textView_show_phonemes).performClick();
        step(1000);
        ExpandableListView groups = words.getFragmentAt(0).getView().findViewById(R.id.base_fragment_list2);
        HtmlExpandableAdapter help = (HtmlExpandableAdapter) groups.getExpandableListAdapter();
        int shownGroups = 0;
        for (int g = 0; g < help.groups.size(); g++) {
            if (groups.findViewWithTag(help.groups.get(g).id) == null) continue; // off the screen: no tap reaches it
            groups.expandGroup(g);
            assertEquals(sound(help.groups.get(g).id), played);
            for (Word w : page.game.session.words) assertNotEquals(sound(w.wordId), played);
            shownGroups++;
        }
        assertTrue(shownGroups > 0);

        playVocabulary();
        assertEquals(View.VISIBLE, game.findViewById(R.id.game_end_view).getVisibility());
        // every word seen: 1000 hits, three stars (the reached image of the unlocked level)
        List<Integer> stars = new ArrayList<>();
        for (int id : new int[]{R.id.first_star_image, R.id.second_star_image, R.id.third_star_image}) {
            stars.add(shadowOf(((ImageView) game.findViewById(id)).getDrawable()).getCreatedFromResId());
        }
        assertEquals(stars.get(0), stars.get(2));
        assertEquals(stars.get(0), stars.get(1));
        assertTrue(stars.toString(), Arrays.asList(R.drawable.star_level_1_silver, R.drawable.star_level_2_silver,
                R.drawable.star_level_3_silver).contains(stars.get(0)));

        game.findViewById(R.id.next_button).performClick();
        assertEquals(3, back(game));
        nextGame();
        assertEquals(Game.GameType.GAMETYPE_CHOOSE_WORD, currentGame().getGameType());
        assertEquals(listId, currentGame().dataSource.wordId);
    }

    @Test
    public void nextWalksTheGameTypesInOrderThenTheNextListThenEndsTheSession() throws Exception {
        AppDriver.firstRun();
        // the first category's lists, in id order: 10 and 11
        openSession(10);
        List<String> played = new ArrayList<>();
        List<Integer> results = new ArrayList<>();
        while (!session.get().isFinishing() && played.size() < 20) {
            GameActivity game = nextGame();
            played.add(currentGame().getGameType().ordinal() + "/" + currentGame().dataSource.wordId);
            game.findViewById(R.id.next_button).performClick();
            results.add(back(game));
        }
        List<String> expected = new ArrayList<>();
        for (int list : new int[]{10, 11}) {
            for (int type = 1; type < Game.GameType.values().length; type++) expected.add(type + "/" + list);
        }
        assertEquals(expected, played);
        // 3: next type; 4: next list, once the types ran out; OK: nothing left
        assertEquals("[3, 3, 3, 3, 3, 3, 4, 3, 3, 3, 3, 3, 3, " + Activity.RESULT_OK + "]", results.toString());
        assertEquals(Activity.RESULT_OK, shadowOf(session.get()).getResultCode());
    }

    @Test
    public void pauseResumeHintRestartAndQuitDoWhatTheirButtonsSay() throws Exception {
        AppDriver.firstRun();
        openSession(10);
        GameActivity game = nextGame();
        View pager = game.findViewById(R.id.vp);
        View overlay = game.findViewById(R.id.offer_app);
        View pausePanel = game.findViewById(R.id.game_results_view);
        PhonemeGameFragment words = (PhonemeGameFragment) currentGame().getPage(0);
        words.getView().findViewById(R.id.b_nav_next).performClick();
        step(1000);
        assertEquals(1, words.getCurrentPosition());

        // back pauses
        game.onBackPressed();
        step(1000);
        assertFalse(game.isFinishing());
        assertEquals(View.VISIBLE, pausePanel.getVisibility());
        assertFalse(pager.isEnabled());

        // play (5) resumes
        game.findViewById(R.id.play_button).performClick();
        step(1000);
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(pager.isEnabled());

        // hint (6) turns the word's repeated sound on, and off again
        View hint = game.findViewById(R.id.hint_button);
        int before = sounds;
        hint.performClick();
        assertTrue(currentGame().paused);
        step(3500);
        assertEquals(before + 1, sounds);
        hint.performClick();
        assertFalse(currentGame().paused);
        step(3500);
        assertEquals(before + 1, sounds);

        // restart (1) from the pause screen: the game starts over on its first word, running
        game.onBackPressed();
        step(1000);
        game.findViewById(R.id.close_button).performClick();
        step(1000);
        words = (PhonemeGameFragment) currentGame().getPage(0);
        assertEquals(0, words.getCurrentPosition());
        assertEquals(0, ((ProgressBar) game.findViewById(R.id.game_progress_bar)).getProgress());
        assertEquals(View.GONE, overlay.getVisibility());

        // quit (2) from the pause screen of an unfinished game: cancelled, the session ends
        game.onBackPressed();
        step(1000);
        game.findViewById(R.id.settings_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, back(game));
        assertTrue(session.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(session.get()).getResultCode());
        assertNull(AppGlobal.getInstance().gameSettings.currentGame);
    }

    @Test
    public void timePlayedGoesIntoGameStatsWithoutThePausedTime() throws Exception {
        AppDriver.firstRun();
        StatisticsManager.GameStats stats = AppGlobal.getInstance().trackingManager.defaultGameStats;
        long time = stats.totalTime;
        int games = stats.totalGames;
        openSession(10);
        GameActivity game = nextGame();
        Thread.sleep(500);
        game.onBackPressed();
        step(1000);
        Thread.sleep(4000);
        game.findViewById(R.id.play_button).performClick();
        step(1000);
        Thread.sleep(2000);
        playVocabulary();

        // 0.5 s and 2 s played (and the test's own steps), the 4 s paused left out
        long played = stats.totalTime - time;
        assertTrue("played " + played, played >= 2500 && played < 5000);
        assertEquals(games + 1, stats.totalGames);
        // saved: a new StatisticsManager reads the same totals
        StatisticsManager.GameStats saved = new StatisticsManager(RuntimeEnvironment.getApplication()).defaultGameStats;
        assertEquals(stats.totalTime, saved.totalTime);
    }

    /** Starts a session on a word list as the main screen does, with the vocabulary game first. */
    private void openSession(int listId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameLSActivity.class);
        intent.putExtra("gType", Game.GameType.GAMETYPE_VOCABULARY.ordinal());
        intent.putExtra("scID", listId);
        intent.putExtra("cID", AppGlobal.getInstance().gameSettings.dataManager.wordStore.categoryOf(listId));
        session = Robolectric.buildActivity(GameLSActivity.class, intent).setup();
    }

    /** Runs the session screen until it starts the game screen (request 4), and shows that. */
    private GameActivity nextGame() {
        AppDriver.runUntil(() -> shadowOf(session.get()).peekNextStartedActivityForResult() != null || session.get().isFinishing(), 10000);
        gameRequest = shadowOf(session.get()).getNextStartedActivityForResult();
        assertNotNull(gameRequest);
        assertEquals(4, gameRequest.requestCode);
        session.pause().stop();
        GameActivity game = Robolectric.buildActivity(GameActivity.class, gameRequest.intent).setup().get();
        step(1000);
        assertFalse(game.isFinishing());
        return game;
    }

    /** Hands the finished game screen's result to the session screen, which comes back; returns the result. */
    private int back(GameActivity game) {
        assertTrue(game.isFinishing());
        int result = shadowOf(game).getResultCode();
        session.restart();
        shadowOf(session.get()).receiveResult(gameRequest.intent, result, shadowOf(game).getResultIntent());
        if (!session.get().isFinishing()) session.resume();
        step(100);
        return result;
    }

    /** Pages through the vocabulary game's words with the next arrow; past the last one the game ends. */
    private void playVocabulary() {
        PhonemeGameFragment words = (PhonemeGameFragment) currentGame().getPage(0);
        assertNotNull(words);
        View next = words.getView().findViewById(R.id.b_nav_next);
        for (int i = words.getCurrentPosition(); i < words.pagerAdapter.getCount(); i++) {
            next.performClick();
            step(1000);
        }
    }

    /** A media or phoneme id's sound as the media player is handed it. */
    private static DataSource sound(int id) throws IOException {
        ResourcePack.ResourceEntry entry = AppGlobal.getInstance().gameResources.getSource(Game.CategoryType.SOUND).getDescriptor(id);
        entry.close();
        return DataSource.toDataSource("sound at " + entry.offset);
    }

    private static GamePager<?> currentGame() {
        return AppGlobal.getInstance().gameSettings.currentGame;
    }

    /** Lets the main looper's clock run on (animations, delayed posts). */
    private static void step(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
