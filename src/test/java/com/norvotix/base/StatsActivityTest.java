package com.norvotix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvotix.base.ui.components.CircularProgressBar;
import com.zendesk.sdk.support.SupportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import unnamed.AppGlobal;
import unnamed.Course;
import unnamed.Game;
import unnamed.GameFragment2;
import unnamed.ISGroupFragment;
import unnamed.MessageDialogFragment;
import unnamed.StatisticsManager;

/** Statistics screen: a game's answers and time in its sections, and its help links. */
@RunWith(RobolectricTestRunner.class)
public class StatsActivityTest {
    @Test
    public void aGameFromTheMainScreenFillsItsCategoryBarAndTheStatisticsOfALaterVisit() throws Exception {
        MainActivity main = AppDriver.firstRun();
        // a first visit loads the figures of a new install
        StatsActivity before = openStats(main);
        assertEquals("0", text(before, R.id.stats_activity_today_labelCorrect));
        before.onBackPressed();
        // A game of choose-the-word on the shipped list 10 (four words, category 8), chosen in the
        // main screen's carousels: a wrong and then the right answer on the first word, right
        // answers on the others; at its end the user plays it again (repeat button), all right.
        // Each game's play time is counted.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0)); // the word sounds
        Course.CategoryStore store = AppGlobal.getInstance().gameSettings.dataManager.wordStore;
        main.onISGroupGameSelected(store.getWord(Game.GameType.GAMETYPE_CHOOSE_WORD.ordinal()), store.getWord(10));
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        GameLSActivity session = AppDriver.start(GameLSActivity.class, request.intent);
        assertTrue(AppDriver.runUntil(() -> shadowOf(session).peekNextStartedActivityForResult() != null, 10000));
        long start = System.currentTimeMillis();
        GameActivity game = AppDriver.start(GameActivity.class, shadowOf(session).getNextStartedActivityForResult().intent);
        StatisticsManager.GameStats time = AppGlobal.getInstance().trackingManager.defaultGameStats;
        answer(0, false);
        play(game);
        assertTrue(time.totalTime > 0 && time.totalTime <= System.currentTimeMillis() - start);
        long first = time.totalTime;
        game.findViewById(R.id.close_button).performClick();
        play(game);
        assertTrue(time.totalTime > first);
        // the session's end reaches the main screen: category 8's bar shows the list's progress
        AppDriver.finish(main, request, session);
        RecyclerView categories = ((ISGroupFragment) main.getSupportFragmentManager().findFragmentById(R.id.isgroup_container))
                .fragments.get(Course.LevelMode.IS_L1).getView().findViewById(R.id.is_recycler);
        int bars = 0;
        for (int i = 0; i < categories.getChildCount(); i++) {
            View item = categories.getChildAt(i);
            if (Integer.valueOf(8).equals(item.findViewById(R.id.word).getTag())) {
                assertTrue(((ProgressBar) item.findViewById(R.id.progress)).getProgress() > 0);
                bars++;
            }
        }
        assertTrue(bars > 0);

        StatsActivity stats = openStats(main);
        // today: 3 + 4 right (the word missed first does not count) and 1 wrong
        assertEquals("7", text(stats, R.id.stats_activity_today_labelCorrect));
        assertEquals("1", text(stats, R.id.stats_activity_today_labelIncorrect));
        CircularProgressBar today = stats.findViewById(R.id.stats_activity_progressBarA);
        assertEquals(7, today.getProgress());
        assertEquals(8, today.getMax());
        // overall and skills (reading: the choice games) count the words' last answers: 4 right
        assertEquals("4", text(stats, R.id.stats_activity_ansfers_overallAnswers));
        CircularProgressBar reading = stats.findViewById(R.id.stats_activity_progressBarC_skills);
        assertEquals(4, reading.getProgress());
        assertEquals(4, reading.getMax());

        stats.findViewById(R.id.stats_activity_buttonViewMore_skills).performClick();
        Intent help = shadowOf(stats).getNextStartedActivity();
        assertNotNull(help);
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class, help).setup().get();
        String shown = ((TextView) ((ViewGroup) support.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
        assertTrue(shown, shown.contains("[skills]"));
    }

    @Test
    public void aFailedLoadShowsTheErrorDialogWhoseConfirmClosesWithResult2() {
        // The process restored on the statistics screen: nothing is loaded (no statistics
        // database, no course), so StatsLoadTask fails.
        AppDriver.freshProgram();
        StatsActivity stats = AppDriver.start(StatsActivity.class, null);
        assertTrue(AppDriver.runUntil(() -> AppDriver.dialog(stats, "MDFragment", MessageDialogFragment.class) != null, 10000));
        AppDriver.dialog(stats, "MDFragment", MessageDialogFragment.class).getView().findViewById(R.id.md_positiveButton).performClick();
        AppDriver.idle();
        assertTrue(stats.isFinishing());
        assertEquals(2, shadowOf(stats).getResultCode());
        // a later visit starts a new load
        assertFalse(AppGlobal.getInstance().trackingManager.loading);
    }

    /** Answers the game's four words right, to its end screen. */
    private static void play(GameActivity game) {
        for (int page = 0; page < 4; page++) {
            answer(page, true);
            pass(game, 1500);
        }
        assertEquals(View.VISIBLE, game.findViewById(R.id.game_end_view).getVisibility());
    }

    /** Taps the right or a wrong choice on the game's page. */
    private static void answer(int page, boolean right) {
        GameFragment2 fragment = (GameFragment2) AppGlobal.getInstance().gameSettings.currentGame.getPage(page);
        for (Button button : fragment.buttons) {
            if ((Boolean) button.getTag() == right) {
                button.performClick();
                return;
            }
        }
    }

    /** Lets the time pass frame by frame, drawing the window so that view animations run. */
    private static void pass(GameActivity game, long millis) {
        View window = game.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            window.draw(canvas);
        }
    }

    /** Opens the statistics screen from the main screen's options menu and scrolls it to the end. */
    private static StatsActivity openStats(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_stats);
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(StatsActivity.class.getName(), next.intent.getComponent().getClassName());
        StatsActivity stats = AppDriver.start(StatsActivity.class, next.intent);
        View scroll = stats.findViewById(R.id.stats_activity_scrollView);
        View last = stats.findViewById(R.id.stats_activity_milestones_out);
        // the sections show once StatsLoadTask has loaded the stats; then each as it scrolls into view
        assertTrue(AppDriver.runUntil(() -> scroll.getVisibility() == View.VISIBLE, 10000));
        assertTrue(AppDriver.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            scroll.scrollBy(0, 200);
            return last.getVisibility() == View.VISIBLE;
        }, 30000));
        return stats;
    }

    private static String text(StatsActivity stats, int id) {
        return ((TextView) stats.findViewById(id)).getText().toString();
    }
}
