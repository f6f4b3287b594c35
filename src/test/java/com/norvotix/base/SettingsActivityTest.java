package com.norvotix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

import unnamed.AppGlobal;
import unnamed.Course;
import unnamed.Game;
import unnamed.ISChildFragment;
import unnamed.ISGroupFragment;
import unnamed.LanguageDialogFragment;
import unnamed.LevelCarouselAdapter;
import unnamed.MessageDialogFragment;
import unnamed.UnlockDialogFragment;
import unnamed.UserPrefs;

/** Settings screen: each control changes what it says; a locked difficulty offers the unlock dialog. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /** The main screen's request that started the settings screen. */
    private ShadowActivity.IntentForResult request;

    @Test
    public void eachControlChangesWhatItSays() throws Exception {
        MainActivity main = AppDriver.firstRun();
        UserPrefs prefs = AppGlobal.getInstance().preferences;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        // the main tutorial shows; the user taps the element it points at, which closes it
        View tutorial = main.findViewById(R.id.tutorial_root);
        assertTrue(appears(tutorial));
        main.findViewById(R.id.tutorial_tap_area).performClick();
        assertFalse(tutorial.isShown());

        // the switches write their setting; the notifications switch cancels or schedules the alarm
        SettingsActivity settings = openSettings(main);
        View notifications = settings.findViewById(R.id.settings_switch_notifications);
        notifications.performClick();
        assertTrue(prefs.isNotificationOptout());
        notifications.performClick();
        assertFalse(prefs.isNotificationOptout());
        assertNotNull(alarms.peekNextScheduledAlarm());
        notifications.performClick();
        assertNull(alarms.peekNextScheduledAlarm());
        settings.findViewById(R.id.settings_switch_sounds).performClick();
        assertFalse(prefs.isSoundOn());
        settings.findViewById(R.id.settings_switch_prevlang).performClick();
        assertFalse(prefs.isPrevDiff());
        // a language change returns 10, and the main screen loads that language's words
        String category = firstCategory();
        settings.findViewById(R.id.settings_button_language).performClick();
        AppDriver.idle();
        assertNotNull(AppDriver.dialog(settings, "SLFragment", LanguageDialogFragment.class));
        AppDriver.chooseLanguage(settings, 1);
        AppDriver.idle();
        assertEquals(10, back(main, settings));
        // the loading screens run again (their language dialog offers the new language), and the
        // carousels show its words
        AppDriver.controller(main).pause().stop();
        AppDriver.complete(main, 20000, activity -> AppDriver.chooseLanguage(activity, 1), AppDriver::showsDialog);
        AppDriver.controller(main).restart().resume();
        assertNotEquals(category, firstCategory());
        LevelCarouselAdapter categories = ((ISGroupFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.isgroup_container)).fragments.get(Course.LevelMode.IS_L1).list;
        for (int i = 0; i < categories.dataSize; i++)
            assertNotEquals(category, categories.getItem(categories.offset + i).translation);

        // a difficulty: level 3 is locked, and the like its unlock dialog offers unlocks level 2
        settings = openSettings(main);
        settings.findViewById(R.id.level_difficulty_toggle_3).performClick();
        AppDriver.idle();
        AppDriver.dialog(settings, "DialogFragmentUnlock", UnlockDialogFragment.class).getView()
                .findViewById(R.id.btnSecond).performClick();
        AppDriver.idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivityForResult().intent.getAction());
        assertEquals(2, prefs.getDifficulty());
        // back returns 11, and the main screen's carousels take the new difficulty
        assertEquals(11, back(main, settings));
        for (ISChildFragment child : ((ISGroupFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.isgroup_container)).fragments.values()) {
            assertEquals(2, child.position);
        }

        // tutorial reset, once confirmed, returns 12 and the main screen shows its tutorial again
        assertFalse(tutorial.isShown());
        settings = openSettings(main);
        settings.findViewById(R.id.settings_button_restart).performClick();
        AppDriver.idle();
        AppDriver.dialog(settings, "MDFragment", MessageDialogFragment.class).getView()
                .findViewById(R.id.md_positiveButton).performClick();
        assertEquals(12, result(main, settings));
        assertTrue(appears(tutorial));
    }

    @Test
    public void aLockedDifficultyOffersTheUnlockDialogWhoseStoreOptionOpensTheStore() throws Exception {
        MainActivity main = AppDriver.firstRun();
        SettingsActivity settings = openSettings(main);
        settings.findViewById(R.id.level_difficulty_toggle_3).performClick();
        AppDriver.idle();
        UnlockDialogFragment unlock = AppDriver.dialog(settings, "DialogFragmentUnlock", UnlockDialogFragment.class);
        assertNotNull(unlock);
        // the dialog draws on a background of its own, not over the settings' texts
        assertEquals(PixelFormat.OPAQUE, unlock.getDialog().getWindow().getDecorView().getBackground().getOpacity());
        // level 3 needs 500 points of level 2
        assertEquals("500", ((TextView) unlock.getView().findViewById(R.id.tvNeeded)).getText().toString());
        unlock.getView().findViewById(R.id.btnFifth).performClick();
        AppDriver.idle();
        ShadowActivity.IntentForResult store = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(StoreActivity.class.getName(), store.intent.getComponent().getClassName());
        assertEquals(15, store.requestCode);
        assertEquals(Game.PlacementType.UNLOCK_DIALOG.ordinal(), store.intent.getIntExtra("pSource", -1));
        // the level stays locked and the difficulty unchanged
        assertEquals(1, AppGlobal.getInstance().preferences.getDifficulty());
        assertEquals(1, AppGlobal.getInstance().lessonManager.recommendedLevel());
    }

    /** Runs the main looper, time passing, until the view shows (or 5 s). */
    private static boolean appears(View view) {
        return AppDriver.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return view.isShown();
        }, 5000);
    }

    /** The name of the course's first category in the chosen language. */
    private static String firstCategory() {
        return AppGlobal.getInstance().gameSettings.dataManager.wordStore.getWords(0, 1, true).get(0).translation;
    }

    /** Opens settings with the main screen's Settings button; the main screen goes to the background. */
    private SettingsActivity openSettings(MainActivity main) {
        main.findViewById(R.id.btn_settings).performClick();
        request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), request.intent.getComponent().getClassName());
        AppDriver.controller(main).pause().stop();
        return AppDriver.start(SettingsActivity.class, request.intent);
    }

    /** Presses back on settings; returns its result code as the main screen gets it. */
    private int back(MainActivity main, SettingsActivity settings) {
        settings.onBackPressed();
        return result(main, settings);
    }

    /** Hands the finished settings screen's result to the main screen, which comes back to the front. */
    private int result(MainActivity main, SettingsActivity settings) {
        AppDriver.idle();
        assertTrue(settings.isFinishing());
        AppDriver.controller(main).restart();
        AppDriver.finish(main, request, settings);
        AppDriver.controller(main).resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(settings).getResultCode();
    }
}
