/*
 * Robolectric tests that drive the search screen the way a user does: openSearch taps the main
 * screen's Search button, starts the requested SearchActivity and waits until its result list has
 * an adapter. Each test then types into the search box with type, reads the rows through listed or
 * row, and taps row buttons or dialog buttons. openSearch stores the main screen's request in the
 * shared request field, and leave and AppDriver.finish use it to hand the search screen's result
 * back. So every leave or finish must follow the openSearch whose screen it closes.
 */
package com.norvotix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import com.norvotix.base.ui.components.TutorialLayout;

import server.PromoCodeServer;
import server.StandInServer;
import unnamed.AppGlobal;
import unnamed.Game;
import unnamed.MessageDialogFragment;
import unnamed.PromoCodeDialogFragment;
import unnamed.SearchCatAdapter;
import unnamed.SearchResultsAdapter;
import unnamed.UserPrefs;
import unnamed.Word;

/** The search screen, opened from the main screen's Search button, on the shipped data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchActivityTest {
    /**
     * Each openSearch overwrites this field, so leave always answers the most recently opened
     * search screen.
     */
    private ShadowActivity.IntentForResult request;

    /** Taps Search on the main screen and runs the search screen until its results are listed. */
    private SearchActivity openSearch(MainActivity main) throws Exception {
        // as the user, first closes the main screen's tutorial, whose overlay covers the buttons
        closeTutorial(main);
        // closeTutorial has already hidden the overlay, so this click reaches the button.
        main.findViewById(R.id.btn_search).performClick();
        request = shadowOf(main).getNextStartedActivityForResult();
        // The main screen uses request code 6 for search; the delete-database test expects the
        // same 6 as the search screen's result code.
        assertEquals(6, request.requestCode);
        SearchActivity search = AppDriver.start(SearchActivity.class, request.intent);
        // The adapter is null until the shipped data has loaded, so a non-null adapter within 10 s
        // marks the list as ready.
        assertTrue(AppDriver.runUntil(() -> results(search) != null, 10000));
        AppDriver.idle();
        return search;
    }

    /**
     * Taps OK on the tutorial step shown, once its spotlight has played (taps during it are
     * ignored). Robolectric runs a view animation to its end and clears it without the end
     * callback Android gives the view (View.onAnimationEnd): that call is made here.
     */
    private static void tapTutorialOk(Activity activity) throws Exception {
        TutorialLayout tutorial = activity.findViewById(R.id.tutorial_root);
        // Taps that arrive while the spotlight is still playing are ignored, so a second passes
        // first and the animation must be gone before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(tutorial.getAnimation());
        // The method is protected on View, so reflection is the only way to call it from here.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(tutorial);
        activity.findViewById(R.id.tutorial_txt_ok).performClick();
        // The extra idle lets the next step, or the hiding of the overlay, take effect before the
        // caller reads the tutorial.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Returns null until the list is loaded, which is the condition openSearch polls on.
     */
    private static SearchResultsAdapter results(SearchActivity search) {
        return (SearchResultsAdapter) ((RecyclerView) search.findViewById(R.id.searchRecyclerView)).getAdapter();
    }

    private static void type(SearchActivity search, String text) {
        ((EditText) search.findViewById(R.id.tb_search)).setText(text);
        // Idling runs the work posted by the text change, so the visible rows match the new text
        // before the caller reads them.
        AppDriver.idle();
    }

    /** The listed rows: a category by its name, a word as "translation/word", a locked run by its level. */
    private static List<String> listed(SearchActivity search) {
        // Each entry of visibleIndices points into rows, and the listed order is the visible
        // order.
        SearchResultsAdapter results = results(search);
        List<String> rows = new ArrayList<>();
        for (int index : results.visibleIndices) {
            Word row = results.rows.get(index);
            // A non-reversed row is a category header. A reversed row above splitThreshold is
            // locked, for example level 2 against a threshold of 1 gives "locked level 2". Any
            // other reversed row gives, for example, "Katze/cat".
            rows.add(!row.reversed ? row.translation : row.level > results.splitThreshold
                    ? "locked level " + row.level : row.translation + "/" + row.word);
        }
        return rows;
    }

    /** Closes the tutorial shown, step by step, with its OK button. */
    private static void closeTutorial(Activity activity) throws Exception {
        // Waiting a second first lets the tutorial appear. When no tutorial shows, the loop never
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        while (activity.findViewById(R.id.tutorial_root).getVisibility() == View.VISIBLE)
            tapTutorialOk(activity);
    }

    /** Leaves the search screen with back and hands its result to the main screen. */
    private void leave(MainActivity main, SearchActivity search) {
        // Back sets the search screen's result and finishes it, and the next call delivers that
        // result to the main screen under the stored request.
        search.onBackPressed();
        AppDriver.finish(main, request, search);
    }

    /** The row view of the listed position. */
    private static View row(SearchActivity search, int position) {
        RecyclerView list = search.findViewById(R.id.searchRecyclerView);
        // Idling lays out the rows first. Before that the holder lookup finds nothing for a
        // position that is not on screen, and itemView would fail.
        AppDriver.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Sounds the screen's sound pool has played. */
    private static int soundsPlayed(SearchActivity search) throws Exception {
        Field player = SearchActivity.class.getDeclaredField("soundPlayer");
        player.setAccessible(true);
        Object manager = player.get(search);
        // A null player means no sound player has been created yet, which counts as zero plays.
        if (manager == null) return 0;
        Field pool = manager.getClass().getDeclaredField("soundPool");
        pool.setAccessible(true);
        Field played = ShadowSoundPool.class.getDeclaredField("playedSounds");
        played.setAccessible(true);
        // The shadow keeps a list of every play call on the pool, so its size counts all plays,
        // repeats included.
        return ((List<?>) played.get(Shadow.extract(pool.get(manager)))).size();
    }

    private static MessageDialogFragment message(SearchActivity search) {
        AppDriver.idle();
        // Gives null when no dialog with this tag is showing, which the tests assert after
        // cancelling.
        return AppDriver.dialog(search, "MDFragment", MessageDialogFragment.class);
    }

    @Test
    public void typedWordIsListedUnderItsCategoryPlaysAndStartsAVocabularyGame() throws Exception {
        MainActivity main = AppDriver.firstRun();
        SearchActivity search = openSearch(main);

        // first visit: the search tutorial shows its two steps, then lets the user type
        View tutorial = search.findViewById(R.id.tutorial_root);
        TextView tip = search.findViewById(R.id.tutorial_txt_text);
        // The tutorial appears only after a short delay, so the checks below wait one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        assertEquals(search.getString(R.string.tutorial_search_box), tip.getText().toString());
        tapTutorialOk(search);
        assertEquals(search.getString(R.string.tutorial_search_item), tip.getText().toString());
        tapTutorialOk(search);
        assertEquals(View.GONE, tutorial.getVisibility());

        type(search, "c"); // one letter filters nothing
        // After a single letter every row stays visible.
        assertEquals(results(search).rows.size(), listed(search).size());
        type(search, "cat");
        assertEquals(Arrays.asList("Haustiere", "Katze/cat"), listed(search));
        // The category strip above the list is filtered along with the list.
        SearchCatAdapter strip = (SearchCatAdapter) ((RecyclerView) search.findViewById(R.id.searchCatRecyclerView)).getAdapter();
        assertEquals(1, strip.getItemCount());
        assertEquals("Tiere", strip.items.get(strip.visiblePositions.get(0)).translation);

        // Position 0 is the "Haustiere" header, so position 1 is the cat's row.
        View cat = row(search, 1);
        cat.findViewById(R.id.wordArea).performClick();
        // Opening the word plays its sound once. soundsPlayed throws checked reflection
        // exceptions, and the polled condition rethrows them unchecked as assertion errors.
        assertTrue(AppDriver.runUntil(() -> {
            try {
                return soundsPlayed(search) == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 5000));

        cat.findViewById(R.id.btnGame).performClick();
        ShadowActivity.IntentForResult game = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(GameLSActivity.class.getName(), game.intent.getComponent().getClassName());
        // Request code 1 is the game request. The extras pass the game type, list 10, category 8
        // and word 100, which is the cat.
        assertEquals(1, game.requestCode);
        assertEquals(Game.GameType.GAMETYPE_VOCABULARY.ordinal(), game.intent.getIntExtra("gType", -1));
        assertEquals(10, game.intent.getIntExtra("scID", -1));
        assertEquals(8, game.intent.getIntExtra("cID", -1));
        assertEquals(100, game.intent.getIntExtra("fwID", -1));

        // the opened word's row, bound again to the category header, shows no details
        RecyclerView list = search.findViewById(R.id.searchRecyclerView);
        View details = cat.findViewById(R.id.details);
        assertEquals(View.VISIBLE, details.getVisibility());
        // Position 0 is the header, so binding the cat's holder to it imitates the list recycling
        // that row.
        results(search).onBindViewHolder(list.findViewHolderForAdapterPosition(1), 0);
        assertEquals(View.GONE, details.getVisibility());

        // another word, whose filter gives the strip as many rows, shows its own category
        type(search, "apple");
        assertEquals(1, strip.getItemCount());
        assertEquals("Essen", strip.items.get(strip.visiblePositions.get(0)).translation);
    }

    @Test
    public void favouriteSticksAfterLeavingAndComingBack() throws Exception {
        MainActivity main = AppDriver.firstRun();
        SearchActivity search = openSearch(main);
        // openSearch closes only the main screen's tutorial, and the search screen has its own.
        closeTutorial(search);
        type(search, "cat");
        View cat = row(search, 1);
        cat.findViewById(R.id.wordArea).performClick();
        cat.findViewById(R.id.btnFavorite).performClick();
        leave(main, search);

        search = openSearch(main);
        type(search, "cat");
        // Visible index 1 is the cat again. Its hidden flag is where the favourite mark is kept.
        assertTrue(results(search).rows.get(results(search).visibleIndices.get(1)).hidden);
        leave(main, search);

        // a new start of the program reads the favourites back from the statistics database
        main = AppDriver.firstRun();
        search = openSearch(main);
        for (int index : results(search).visibleIndices) {
            Word row = results(search).rows.get(index);
            // Only word 100, the cat marked above, may be hidden. The word is used as the failure
            // message.
            if (row.reversed) assertEquals(row.word, row.wordId == 100, row.hidden);
        }
    }

    @Test
    public void lockedDifficultyLeadsToTheStore() throws Exception {
        MainActivity main = AppDriver.firstRun();
        SearchActivity search = openSearch(main);
        closeTutorial(search);
        // an opened word bound to the row that last showed a locked run, as the list recycles
        // rows, opens no dialog
        type(search, "cat");
        row(search, 1).findViewById(R.id.wordArea).performClick();
        RecyclerView list = search.findViewById(R.id.searchRecyclerView);
        list.smoothScrollBy(0, 1); // a scroll that comes to rest records the opened rows
        // The one-second idle lets the scroll come to rest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        type(search, "");
        assertEquals(Arrays.asList("Haustiere", "Hund/dog", "Katze/cat", "Maus/mouse", "Papagei/parrot", "locked level 2"), listed(search).subList(0, 6));
        row(search, 5);
        // Position 2 holds "Katze/cat" in the list just checked, the word opened above.
        results(search).onBindViewHolder(list.findViewHolderForAdapterPosition(5), 2);
        assertNull(message(search));
        // level 1 is open to a new user; the fish is a level 2 word of the pets
        type(search, "Fisch");
        assertEquals(Arrays.asList("Haustiere", "locked level 2"), listed(search));
        // Position 1 is the fish's locked row, and tapping it opens the locked-level message
        // dialog.
        row(search, 1).findViewById(R.id.wordArea).performClick();
        MessageDialogFragment locked = message(search);
        assertNotNull(locked);
        locked.getView().findViewById(R.id.md_negativeButton).performClick(); // Buy
        AppDriver.idle();
        ShadowActivity.IntentForResult store = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(StoreActivity.class.getName(), store.intent.getComponent().getClassName());
        // The store uses request code 15, and pSource records that it was opened from a dialog.
        assertEquals(15, store.requestCode);
        assertEquals(Game.PlacementType.DIALOG.ordinal(), store.intent.getIntExtra("pSource", -1));
    }

    @Test
    public void hiddenCommandsAskFirstAndDeleteDatabaseReportsAndReloads() throws Exception {
        MainActivity main = AppDriver.firstRun();
        SearchActivity search = openSearch(main);
        closeTutorial(search);

        // The typed text alone triggers the command: no search row is tapped.
        type(search, "Delete Files");
        MessageDialogFragment ask = message(search);
        // The title shows the command's confirmation question.
        assertEquals(search.getString(R.string.need_to_clear_files), ((TextView) ask.getView().findViewById(R.id.md_title)).getText().toString());
        ask.getView().findViewById(R.id.md_positiveButton).performClick(); // Cancel
        AppDriver.idle();
        assertNull(message(search));
        assertFalse(search.isFinishing());

        type(search, "delete database");
        // On this dialog the negative button confirms.
        message(search).getView().findViewById(R.id.md_negativeButton).performClick(); // Clear
        MessageDialogFragment report = message(search);
        // the word database is open, so the command reports it deleted (it deletes nothing)
        assertEquals(search.getString(R.string.category_deleted), ((TextView) report.getView().findViewById(R.id.md_title)).getText().toString());
        report.getView().findViewById(R.id.md_positiveButton).performClick();
        AppDriver.idle();
        assertTrue(search.isFinishing());
        // Result code 6 tells the main screen to reload its data, which the next lines check.
        assertEquals(6, shadowOf(search).getResultCode());
        AppDriver.finish(main, request, search);
        // the main screen loads the data again
        assertEquals(PhaseOneLSActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** Types the hidden command, enters the code in the promo code dialog and applies it. */
    private static MessageDialogFragment applyPromoCode(SearchActivity search, String code) {
        // Typing the command opens the code dialog, tagged "pcf".
        type(search, "promo code");
        PromoCodeDialogFragment dialog = AppDriver.dialog(search, "pcf", PromoCodeDialogFragment.class);
        ((EditText) dialog.getView().findViewById(R.id.promo_code_text)).setText(code);
        dialog.getView().findViewById(R.id.md_positiveButton).performClick();
        // The code is checked over HTTPS, so the answer dialog may take several seconds to appear.
        assertTrue(AppDriver.runUntil(() -> message(search) != null, 10000));
        return message(search);
    }

    private static String text(MessageDialogFragment dialog) {
        return ((TextView) dialog.getView().findViewById(R.id.md_message)).getText().toString();
    }

    @Test
    public void promoCodeIsCheckedByTheServerAndOnlyAnAcceptedOneSetsItsFlag() throws Exception {
        // The server accepts only these two codes and answers each with its own result. Any other
        // code is refused.
        Map<String, Integer> codes = new HashMap<>();
        codes.put("LEVELS2024", PromoCodeServer.RESULT_UNLOCK_LEVELS);
        codes.put("PREMIUM123", PromoCodeServer.RESULT_PREMIUM);
        // Builds a TLS context with a self-signed certificate for PromoCodeServer.HOST, keeping
        // its files under target.
        SSLContext tls = PromoCodeServer.selfSignedContext(new File("target/promo-stand-in"), PromoCodeServer.HOST);
        // The default socket factory applies to the whole JVM, so the old one is kept and restored
        // in the finally block.
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        StandInServer reachable = AppDriver.startServer();
        // Port 443 is the default HTTPS port.
        PromoCodeServer server = PromoCodeServer.start(codes, tls, 443);
        try {
            MainActivity main = AppDriver.firstRun();
            // The preferences are read after firstRun, which creates the application that holds
            // them.
            UserPrefs prefs = AppGlobal.getInstance().preferences;
            SearchActivity search = openSearch(main);
            closeTutorial(search);

            // A refused code leaves both flags off and the screen open.
            MessageDialogFragment refused = applyPromoCode(search, "WRONGCODE1");
            assertEquals(search.getString(R.string.promo_code_invalid), text(refused));
            refused.getView().findViewById(R.id.md_positiveButton).performClick();
            AppDriver.idle();
            assertFalse(prefs.isUpdateFlag());
            assertFalse(prefs.isUlu());
            assertFalse(search.isFinishing());

            MessageDialogFragment unlocked = applyPromoCode(search, "LEVELS2024");
            assertEquals(search.getString(R.string.levels_unlocked), text(unlocked));
            // The levels code sets only the "ulu" preference and leaves the update flag unset.
            assertTrue(prefs.prefs.getBoolean("ulu", false));
            assertFalse(prefs.isUpdateFlag());
            unlocked.getView().findViewById(R.id.md_positiveButton).performClick();
            AppDriver.idle();
            // Accepting the code closes the screen with result code 13, which is then handed back
            // to the main screen.
            assertEquals(13, shadowOf(search).getResultCode());
            AppDriver.finish(main, request, search);

            search = openSearch(main);
            MessageDialogFragment premium = applyPromoCode(search, "PREMIUM123");
            assertEquals(search.getString(R.string.premium_applied), text(premium));
            // The premium code sets the "up" preference.
            assertTrue(prefs.prefs.getBoolean("up", false));
        } finally {
            // The servers stop and the default factory comes back even when an assertion above
            // fails.
            server.stop();
            reachable.stop();
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        }
    }
}
