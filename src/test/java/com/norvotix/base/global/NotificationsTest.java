/*
 * Checks the word-of-the-day notification from alarm to game: after a first run an alarm is
 * scheduled, firing it posts notification 1 and schedules the next alarm, and the tap intent
 * carries a word id and "rid" 8 that open the vocabulary game on that word. Turning the Settings
 * switch off must cancel the alarm, and a broadcast sent to the alarm receiver afterwards must
 * post nothing. The alarm and notification managers are read through Robolectric shadows of the
 * context the notifications object holds.
 */
package com.norvotix.base.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.norvotix.base.AppDriver;
import com.norvotix.base.MainActivity;
import com.norvotix.base.R;
import com.norvotix.base.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

import server.StandInServer;
import unnamed.AppGlobal;
import unnamed.Game;
import unnamed.Word;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsTest {
    /** Media ids of the shipped Notifications table at difficulty 1 (src/main/sql/FELData.sql). */
    private static final Integer[] LEVEL1_WORDS = {100, 110, 200, 210, 300, 310};

    /**
     * After a first run the alarm is set: it fires, a word of the day is posted and the alarm set
     * again; tapping it opens the vocabulary game on that word. Switched off in Settings, the alarm
     * is cancelled and an alarm that still arrives posts nothing.
     */
    @Test
    public void wordOfTheDayAndOptOut() throws Exception {
        // The server is only needed for the first run; stopping it in finally keeps it from
        // outliving a failed setup.
        StandInServer server = AppDriver.startServer();
        try {
            AppDriver.removeDownloadManager();
            AppDriver.firstRun();
        } finally {
            server.stop();
        }
        // Taking the context from the notifications object means the shadows read the same
        // services the app schedules and posts through.
        Context context = AppGlobal.getInstance().notifications.getContext();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notes = shadowOf(manager);

        // Peeking does not remove the alarm, so the later peek only proves rescheduling because
        // firing consumed this one.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        alarms.fireAlarm(alarm);
        // Posting happens after the fired alarm's work runs, so the test polls for id 1 for up to
        // ten seconds.
        assertTrue(AppDriver.runUntil(() -> notes.getNotification(1) != null, 10000));
        assertNotNull("rescheduled", alarms.peekNextScheduledAlarm());

        Notification note = notes.getNotification(1);
        Intent tap = shadowOf(note.contentIntent).getSavedIntent();
        // The default of -1 is in no table entry, so a missing extra fails the check below.
        int wordId = tap.getIntExtra("wid", -1);
        assertTrue(Arrays.asList(LEVEL1_WORDS).contains(wordId));
        assertEquals(8, tap.getIntExtra("rid", -1));

        note.contentIntent.send();
        // Set before the game starts so that the word's sound gets a 300 ms duration when the
        // player prepares it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0)); // the word sounds
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AppDriver.complete(AppDriver.start(MainActivity.class, started), 5000, null);
        assertEquals(Game.GameType.GAMETYPE_VOCABULARY, AppGlobal.getInstance().gameSettings.currentGame.getGameType());
        Word shown = AppGlobal.getInstance().gameSettings.currentGame.game.getCurrentItem();
        assertEquals(wordId, shown.wordId);
        String title = note.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
        // The title may show either the word or its translation, so either one passes.
        assertTrue(title, title.contains(shown.word) || title.contains(shown.translation));

        SettingsActivity settings = AppDriver.start(SettingsActivity.class, null);
        settings.findViewById(R.id.settings_switch_notifications).performClick(); // off
        assertNull(alarms.peekNextScheduledAlarm());
        // Clearing earlier notifications makes the size check below count only what the late
        // broadcast posts.
        manager.cancelAll();
        context.sendBroadcast(new Intent(context, Notifications.NotificationAlarm.class));
        // The condition never holds, so this just lets two seconds of queued work run.
        AppDriver.runUntil(() -> false, 2000);
        assertEquals(0, notes.size());
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
