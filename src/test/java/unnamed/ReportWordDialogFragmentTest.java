/*
 * Starts a choose-word game on the first list of the first category, opens the report dialog from
 * the game menu and submits it twice: once to a local server that records each request's fields,
 * and once after that server is stopped. startGame, report and submit are chained by the test.
 * submit waits for a new toast and checks the dialog is gone, whatever the outcome. A message
 * dialog is also shown and closed while the report dialog is open, to check the report still goes
 * through.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.norvotix.base.AppDriver;
import com.norvotix.base.GameActivity;
import com.norvotix.base.GameLSActivity;
import com.norvotix.base.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import server.StandInServer;

/** A word reported from the game screen's menu, to the report server stand-in and without it. */
@RunWith(RobolectricTestRunner.class)
public class ReportWordDialogFragmentTest {
    /** The first game of the first word list, as the main screen starts it. */
    static GameActivity startGame() throws Exception {
        MainActivity main = AppDriver.firstRun();
        Course.CategoryStore store = AppGlobal.getInstance().gameSettings.dataManager.wordStore;
        // Takes the first top-level entry and then the first entry under it, the ids passed on as
        // cID and scID.
        Word category = store.getWords(0, 1, true).get(0);
        Word list = store.getWords(category.wordId, 2, true).get(0);
        Intent intent = new Intent(main, GameLSActivity.class).putExtra("gType", Game.GameType.GAMETYPE_CHOOSE_WORD.ordinal())
                .putExtra("scID", list.wordId).putExtra("cID", category.wordId);
        GameLSActivity ls = AppDriver.start(GameLSActivity.class, intent);
        // GameLSActivity starts the game for a result itself; the test waits up to 10 s for that
        // intent and then starts GameActivity with it.
        assertTrue(AppDriver.runUntil(() -> shadowOf(ls).peekNextStartedActivityForResult() != null, 10000));
        GameActivity game = AppDriver.start(GameActivity.class, shadowOf(ls).getNextStartedActivityForResult().intent);
        // the game selects its page 500 ms after resuming
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return game;
    }

    /** Opens the report dialog from the game menu and picks the report type. */
    static ReportWordDialogFragment report(GameActivity game, int type) {
        shadowOf(game).clickMenuItem(R.id.action_report_word);
        AppDriver.idle();
        // The dialog is looked up by the tag "MDFragment", the same tag the message dialog uses
        // later.
        ReportWordDialogFragment dialog = AppDriver.dialog(game, "MDFragment", ReportWordDialogFragment.class);
        ((Spinner) dialog.getView().findViewById(R.id.dialog_report_word_report_types)).setSelection(type);
        AppDriver.idle();
        return dialog;
    }

    /** Submits, and returns the toast the game shows once the report is answered. */
    static String submit(GameActivity game, ReportWordDialogFragment dialog) {
        // Counted before the click, so only a toast shown after it counts as the answer.
        int toasts = ShadowToast.shownToastCount();
        dialog.getView().findViewById(R.id.dialog_report_word_submit_button).performClick();
        assertTrue(AppDriver.runUntil(() -> ShadowToast.shownToastCount() > toasts, 5000));
        assertNull(game.getSupportFragmentManager().findFragmentByTag("MDFragment"));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void reportReachesServerAndDialogClosesOnSuccessAndFailure() throws Exception {
        GameActivity game = startGame();
        // Read before reporting; the server must receive this word as db_word and its id as
        // media_id.
        Word word = AppGlobal.getInstance().gameSettings.currentGame.game.getCurrentItem();
        StandInServer server = AppDriver.startServer();
        try {
            ReportWordDialogFragment dialog = report(game, 1);
            // a message dialog while the report dialog holds the tag "MDFragment"
            MessageDialogFragment message = MessageDialogFragment.show(game, MessageDialogFragment.MessageDialogType.TYPE_INFO, "", "-", 0);
            AppDriver.idle();
            message.getView().findViewById(R.id.md_positiveButton).performClick();
            AppDriver.idle();

            ((EditText) dialog.getView().findViewById(R.id.dialog_report_word_input)).setText("kitten");
            ((EditText) dialog.getView().findViewById(R.id.dialog_report_word_suggestion_input)).setText("a young cat");
            assertEquals(game.getString(R.string.words_reported_successful), submit(game, dialog));
            // Exactly one request must have reached the server.
            assertEquals(1, server.reports.size());
            Map<String, String> sent = server.reports.get(0);
            assertEquals("wrong_translation", sent.get("error_code"));
            assertEquals("en", sent.get("lang_code"));
            assertEquals(word.word, sent.get("db_word"));
            assertEquals(String.valueOf(word.wordId), sent.get("media_id"));
            assertEquals("kitten", sent.get("comment"));
            assertEquals("a young cat", sent.get("data"));
        } finally {
            // Stopped in finally so the server does not outlive a failed assertion; after this the
            // second submit has nothing to reach.
            server.stop();
        }
        // no server: the report fails
        assertEquals(game.getString(R.string.words_reported_error), submit(game, report(game, 2)));
    }
}
