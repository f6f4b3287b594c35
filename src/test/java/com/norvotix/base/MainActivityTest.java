package com.norvotix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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
        AppDriver.freshProgram();
        File db = RuntimeEnvironment.getApplication().getDatabasePath("FELData.db");
        db.getParentFile().mkdirs();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("FELData.db")) {
            Files.copy(in, db.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        sql.execSQL("DROP TABLE Games");
        sql.close();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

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
}
