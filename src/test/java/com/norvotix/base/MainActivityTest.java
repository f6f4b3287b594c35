package com.norvotix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import unnamed.AppGlobal;
import unnamed.Course;
import unnamed.ISChildFragment;
import unnamed.ISGroupFragment;
import unnamed.LanguageDialogFragment;
import unnamed.LevelCarouselAdapter;
import unnamed.MessageDialogFragment;

/** The program's start: the first run's loading screens and the main screen they lead to. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The translations a carousel holds, one per item. */
    private static List<String> items(ISChildFragment child) {
        LevelCarouselAdapter list = child.list;
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.dataSize; i++) names.add(list.getItem(list.offset + i).translation);
        return names;
    }

    @Test
    public void firstRunLoadsTheChosenLanguageIntoTheCarousels() throws Exception {
        Activity[] loading = new Activity[1];
        MainActivity main = AppDriver.firstRun(0, activity -> {
            if (activity instanceof PhaseTwoLSActivity) loading[0] = activity;
        });
        // After the storage notice the second loading screen still shows its status text.
        assertTrue(loading[0].findViewById(R.id.status).isShown());

        // The loading screens returned RESULT_OK (anything else ends the main screen).
        assertFalse(main.isFinishing());
        assertEquals("de", AppGlobal.getInstance().preferences.getLangCode());
        ISGroupFragment group = (ISGroupFragment) main.getSupportFragmentManager().findFragmentById(R.id.isgroup_container);
        ISChildFragment l1 = group.fragments.get(Course.LevelMode.IS_L1);
        ISChildFragment l2 = group.fragments.get(Course.LevelMode.IS_L2);
        ISChildFragment l3 = group.fragments.get(Course.LevelMode.IS_L3);
        // The shipped data's categories, subcategories of the centred category, and games, in German.
        assertEquals(new HashSet<>(Arrays.asList("Tiere", "Essen", "Dinge")), new HashSet<>(items(l1)));
        Course.CategoryStore store = AppGlobal.getInstance().gameSettings.dataManager.wordStore;
        assertFalse(items(l2).isEmpty());
        for (int i = 0; i < l2.list.dataSize; i++)
            assertEquals(l1.currentWord().wordId, store.categoryOf(l2.list.getItem(l2.list.offset + i).wordId));
        assertTrue(items(l3).containsAll(Arrays.asList("Vokabeln", "Wähle das Wort", "Finde das Bild")));
        // Each game item shows its picture.
        ViewGroup games = l3.getView().findViewById(R.id.is_recycler);
        assertTrue(games.getChildCount() > 0);
        for (int i = 0; i < games.getChildCount(); i++)
            assertNotNull(((ImageView) games.getChildAt(i).findViewById(R.id.checkbox)).getDrawable());
    }

    @Test
    public void mainScreenOpensSettingsSearchStatsAndAbout() throws Exception {
        MainActivity main = AppDriver.firstRun();
        main.findViewById(R.id.btn_settings).performClick();
        open(main, SettingsActivity.class);
        main.findViewById(R.id.btn_search).performClick();
        open(main, SearchActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_stats);
        open(main, StatsActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_about);
        open(main, AboutActivity.class);
    }

    /** The screen the main screen started for a result is the expected one, and it starts. */
    private static void open(Activity main, Class<? extends Activity> expected) {
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(expected, intent).setup().get();
        AppDriver.runUntil(() -> false, 300);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void missingTableEndsInTheErrorDialogWithResult2() throws Exception {
        // The word database in place without its Games table (copied out of the assets, as on first use).
        File db = wordDatabase();
        execSQL(db, "DROP TABLE Games");

        MainActivity main = AppDriver.start(MainActivity.class, null);
        MessageDialogFragment[] shown = new MessageDialogFragment[1];
        Activity[] shownBy = new Activity[1];
        AppDriver.complete(main, 20000, activity -> {
            AppDriver.chooseLanguage(activity, 0);
            shown[0] = AppDriver.dialog((FragmentActivity) activity, "MDFragment", MessageDialogFragment.class);
            shownBy[0] = activity;
            if (shown[0] != null) shown[0].getView().findViewById(R.id.md_positiveButton).performClick();
        }, AppDriver::showsDialog);

        assertTrue(shownBy[0] instanceof PhaseTwoLSActivity);
        assertEquals(2, shown[0].getArguments().getInt("retResult"));
        // Result 2 went back through PhaseOneLSActivity, and the main screen ends.
        assertTrue(main.isFinishing());
    }

    /**
     * A fresh program with storage allowed and its word database in place, copied out of the
     * assets as on first use, for a test to change.
     */
    private static File wordDatabase() throws Exception {
        AppDriver.freshProgram();
        File db = RuntimeEnvironment.getApplication().getDatabasePath("FELData.db");
        db.getParentFile().mkdirs();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("FELData.db")) {
            Files.copy(in, db.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return db;
    }

    private static void execSQL(File db, String statement) {
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        sql.execSQL(statement);
        sql.close();
    }

    @Test
    public void languagesLoadAfterAnEarlierFailedLoad() throws Exception {
        // The word database without its Languages table: the languages fail to load, the user
        // confirms the error and the loading screens end.
        File db = wordDatabase();
        execSQL(db, "ALTER TABLE Languages RENAME TO LanguagesGone");
        MainActivity main = AppDriver.start(MainActivity.class, null);
        AppDriver.complete(main, 20000, activity -> {
            MessageDialogFragment error = AppDriver.dialog((FragmentActivity) activity, "MDFragment", MessageDialogFragment.class);
            if (error != null) error.getView().findViewById(R.id.md_positiveButton).performClick();
        }, AppDriver::showsDialog);
        assertTrue(main.isFinishing());

        // With the table back the next start (same process) loads them and goes on.
        execSQL(db, "ALTER TABLE LanguagesGone RENAME TO Languages");
        main = AppDriver.firstRun();
        assertFalse(main.isFinishing());
        assertEquals("de", AppGlobal.getInstance().preferences.getLangCode());
    }

    @Test
    public void loadingScreenPausedWhileTheLanguagesLoadStillAsksForTheLanguage() throws Exception {
        // The first loading screen started as the main screen starts it, on a first run.
        AppDriver.freshProgram();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = AppDriver.start(MainActivity.class, null);
        ActivityController<PhaseOneLSActivity> loading = Robolectric.buildActivity(PhaseOneLSActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        // covered and back (a notification, a call) before the languages are loaded
        loading.pause().resume();
        // It does not go on to the second screen without a language; it asks for one once they load.
        assertNull(shadowOf(loading.get()).peekNextStartedActivityForResult());
        AppDriver.runUntil(() -> AppDriver.showsDialog(loading.get()) != null, 20000);
        assertNotNull(AppDriver.dialog(loading.get(), "SLFragment", LanguageDialogFragment.class));
    }

    @Test
    public void downloadTheSystemNoLongerKnowsIsDroppedAtStart() {
        // An earlier run persisted download 77 (as FileDownload.saveState writes it); the system
        // download service has no such download now, so no completion broadcast will come.
        RuntimeEnvironment.getApplication().getSharedPreferences("ActiveDownloads", Context.MODE_PRIVATE).edit()
                .putInt("dc", 1).putLong("id0", 77)
                .putString("url0", "http://www.downloads.example/download/download-4.php?media=jpg&diff=2&version=1&lang=en&type=data")
                .commit();
        // The program starts: the download is not kept as active (its poll task would ask for it forever).
        AppDriver.freshProgram();
        assertFalse(AppGlobal.getInstance().fileDownload.hasActiveDownloads());
    }
}
