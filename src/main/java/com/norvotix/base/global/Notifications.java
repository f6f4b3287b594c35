/*
 * Schedules a repeating alarm and, each time it fires, posts a word notification and, while a
 * promotion is active, a promotional one. The constructor loads the persisted fire count.
 * scheduleAlarm uses that count to choose a daily or weekly interval and lines the next fire time
 * up with a stored anchor time. NotificationAlarm.onReceive gets the shared instance from
 * AppGlobal, builds the weighted picker from saved stats on first use, starts a PickTask,
 * increments the count and reschedules. The pick result returns through onWordPicked, which saves
 * the picker history before posting, or through onNoWords, which stops the cycle.
 */
package com.norvotix.base.global;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.NotificationCompat;

import com.norvotix.base.MainActivity;
import com.norvotix.base.R;

import java.util.Random;

import unnamed.Analytics;
import unnamed.AndroidUtils;
import unnamed.AppGlobal;
import unnamed.BillingManager;
import unnamed.UserPrefs;
import unnamed.Word;
import unnamed.WordPicker;

/**
 * Serves as the picker's PickListener, so a picked word arrives in onWordPicked and a failed pick
 * in onNoWords.
 */
public final class Notifications implements WordPicker.PickListener {
    final Context context;
    final UserPrefs settings;

    /**
     * Number of alarm fires so far, kept equal to UserPrefs.launchCount and the
     * "notificationCount" preference; a value above 30 makes scheduling weekly.
     */
    int notificationCount;
    /**
     * Weighted picker built from the serialized "notificationStats" string on the first alarm; its
     * history is written back after every pick.
     */
    WordPicker.WeightedPicker stats;

    public Notifications(Context context) {
        this.context = context;
        settings = AppGlobal.getInstance().preferences;
        // A cached count of zero or less is treated as not yet loaded and is read from
        // preferences, defaulting to 0.
        if (settings.launchCount <= 0) {
            settings.launchCount = settings.prefs.getInt("notificationCount", 0);
        }
        notificationCount = settings.launchCount;
        stats = null;
    }

    /**
     * Returns the first time at or after now that lies a whole number of intervals past the
     * anchor: lastPromoTime, loaded from "lnu" when still 0, else getLastNotificationTime.
     * Example: daily interval, anchor 10:00 three days ago, now 14:00: +1, +2 and +3 days give
     * 10:00 today, which is still before now, so +4 days gives 10:00 tomorrow.
     */
    private long computeNextTime(boolean weekly) {
        long interval;
        if (weekly) {
            interval = AlarmManager.INTERVAL_DAY * 7;
        } else {
            interval = AlarmManager.INTERVAL_DAY;
        }

        if (settings.lastPromoTime == 0) {
            settings.lastPromoTime = settings.prefs.getLong("lnu", 0);
        }
        long time = settings.lastPromoTime;
        if (time == 0) {
            time = settings.getLastNotificationTime();
        }
        // One interval is always added, so the result is strictly after the anchor even when the
        // anchor is in the future.
        time += interval;

        long cur = System.currentTimeMillis();

        while (time < cur) {
            time += interval;
        }

        return time;
    }

    private static String stripParamSignature(String word) {
        // Removes the first parenthesized run of I/V characters, such as "(II)", and one space next to it
        int firstFound = 0;
        int pos = 0;
        int length = 0;
        // firstFound never goes negative, so the loop ends only through a break: no candidate is
        // left, or a run closed by ')' is found.
        while (firstFound >= 0) {
            // "(V" is searched only when no "(I" remains after firstFound. A candidate that is not
            // closed by ')' moves the search to the character after its letters.
            pos = word.indexOf("(I", firstFound);
            if (pos < 0) {
                pos = word.indexOf("(V", firstFound);
            }

            if (pos < 0) {
                break;
            }

            int idx = pos + 1;
            while (idx < word.length() && (word.charAt(idx) == 'I' || word.charAt(idx) == 'V')) {
                idx++;
            }
            if (idx < word.length() && word.charAt(idx) == ')') {
                length = idx - pos + 1;
                break;
            }
            firstFound = idx;
        }

        // length stays 0 when no closed run was found, and the input is then returned unchanged.
        // Example "go (VI) now": the run starts at 3 and has length 4, deleting it gives "go
        // now", and the space now at 3 is removed, giving "go now".
        if (length > 0) {
            StringBuilder builder = new StringBuilder(word);
            builder.delete(pos, pos + length);
            // Уберем еще пробел перед/после
            if (pos < builder.length() && builder.charAt(pos) == ' ') {
                builder.deleteCharAt(pos);
            } else if (pos > 0 && (pos - 1) < builder.length() && builder.charAt(pos - 1) == ' ') {
                builder.deleteCharAt(pos - 1);
            }

            return builder.toString();
        }
        return word;
    }

    /**
     * Clears the count in the field, in UserPrefs and in the persisted preference, so the next
     * schedule uses the daily interval again.
     */
    private void resetCount() {
        settings.launchCount = 0;
        SharedPreferences.Editor edit = settings.prefs.edit();
        edit.putInt("notificationCount", 0);
        edit.apply();
        notificationCount = 0;
    }

    /**
     * Receives the alarm's broadcast. It expects AppGlobal to already hold the Notifications
     * instance it works on.
     */
    public static class NotificationAlarm extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Notifications mgr = AppGlobal.getInstance().notifications;
            // An opt-out found at fire time cancels the alarm and skips everything else, including
            // rescheduling.
            if (mgr.settings.isNotificationOptout()) {
                mgr.cancelAlarm();
                return;
            }

            if (mgr.stats == null) {
                UserPrefs prefs = mgr.settings;
                if (prefs.notificationStats == null) {
                    prefs.notificationStats = prefs.prefs.getString("notificationStats", null);
                }
                mgr.stats = new WordPicker.WeightedPicker(prefs.notificationStats);
            }

            // The pick is started with the current picker. Its result comes back through the
            // PickListener callbacks, not to this method, which goes on to count and reschedule.
            new WordPicker.PickTask(mgr).execute(new WordPicker.WeightedPicker[]{mgr.stats});

            // The stored count is read again before it is incremented, so the preference grows by
            // one from its persisted value. The guard stops the field at Integer.MAX_VALUE.
            if (mgr.notificationCount < Integer.MAX_VALUE) {
                UserPrefs prefs = mgr.settings;
                prefs.launchCount = prefs.prefs.getInt("notificationCount", 0);
                SharedPreferences.Editor edit = prefs.prefs.edit();
                edit.putInt("notificationCount", ++prefs.launchCount);
                edit.apply();
                mgr.notificationCount++;
            }

            AppGlobal.getInstance();
            // The promotion uses notification id 2 and request code 9, apart from the word
            // notification's id 1 and code 8, so neither replaces the other. promoDesc stays null
            // when no promo type is current or the type has no text.
            if (BillingManager.isPromoActive()) {
                String promoTitle = BillingManager.Promotions.getPromoText(AppGlobal.getInstance().soundManager.appContext);
                BillingManager sound = AppGlobal.getInstance().soundManager;
                int detailId = BillingManager.Promotions.currentPromoType();
                String promoDesc;
                if (detailId == 0) {
                    promoDesc = null;
                } else {
                    String detail = BillingManager.Promotions.getPromoTextForType(sound.appContext, detailId);
                    promoDesc = detail == null ? null : String.format(sound.appContext.getString(R.string.notif_promo_detail), detail);
                }

                BitmapDrawable largeIcon = (BitmapDrawable) AndroidUtils.getDrawable(mgr.context, R.drawable.notification_big_picture);
                NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();
                bigPicStyle.bigPicture(largeIcon.getBitmap());

                NotificationCompat.Builder builder = new NotificationCompat.Builder(mgr.context);
                builder.setContentTitle(promoTitle);
                builder.setContentText(promoDesc);
                builder.setLargeIcon(Notifications.loadNotificationIcon(mgr.context));
                builder.setSmallIcon(R.drawable.notification_small_icon);
                builder.setDefaults(Notification.DEFAULT_ALL);
                builder.setStyle(bigPicStyle);

                Intent promoIntent = new Intent(mgr.context, MainActivity.class);
                promoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                promoIntent.putExtra("rid", 9);
                builder.setContentIntent(PendingIntent.getActivity(mgr.context, 9, promoIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                NotificationManager notificationManager =
                        (NotificationManager) mgr.context.getSystemService(Context.NOTIFICATION_SERVICE);

                // mId allows you to update the notification later on.
                notificationManager.notify(2, builder.build());
            }

            long now = System.currentTimeMillis();

            // Rescheduling happens before "lnt" is written. On a first fire the stored last time
            // is therefore still 0, and the next alarm is a full interval from now.
            mgr.scheduleAlarm();

            // Если не указано явно - засечем "сейчас"
            UserPrefs prefs = mgr.settings;
            long lastNotificationTime = prefs.getLastNotificationTime();
            // The first fire time is written to "lnt" only once. Later fires just copy the stored
            // value into the cached field.
            if (lastNotificationTime == 0) {
                SharedPreferences.Editor edit = prefs.prefs.edit();
                edit.putLong("lnt", now);
                edit.apply();
            } else {
                prefs.lastNotificationTime = lastNotificationTime;
            }
        }
    }

    /**
     * The count is cleared first, so the new alarm uses the daily interval.
     */
    public final void resetAndReschedule() {
        resetCount();
        resetCount();

        scheduleAlarm();
    }

    /**
     * Builds a PendingIntent with the same target, request code 0 and no extras as scheduleAlarm,
     * which is what lets AlarmManager match the pending alarm and cancel it.
     */
    public final void cancelAlarm() {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotificationAlarm.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        alarmMgr.cancel(pendingIntent);
    }

    /**
     * Does nothing after an opt-out. Otherwise it replaces any pending alarm with a single fire.
     * Example: count 31 with no stored last time gives now plus 7 days.
     */
    final void scheduleAlarm() {
        if (settings.isNotificationOptout()) {
            return;
        }

        boolean weekly = notificationCount > 30;

        cancelAlarm();

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotificationAlarm.class);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        long lastNotificationTime = settings.getLastNotificationTime();
        long curTime = System.currentTimeMillis();
        long time;

        // если 0 значит первый раз ставим через полную длительность отсюда
        if (lastNotificationTime == 0) {
            time = curTime + (weekly ? AlarmManager.INTERVAL_DAY * 7 : AlarmManager.INTERVAL_DAY);
        } else { // иначе надо рассчитать дату следующего от сохраненной
            time = computeNextTime(weekly);
        }

        // RTC alarms do not wake the device, so a fire due during sleep is delivered when the
        // device next wakes.
        if (time > 0) {
            alarmMgr.set(AlarmManager.RTC, time, pendingIntent);
        }
    }

    /**
     * Decodes the launcher icon from resources on every call; no bitmap is cached.
     */
    static Bitmap loadNotificationIcon(Context context) {
        BitmapDrawable largeIcon = new BitmapDrawable(
                context.getResources(),
                BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        return largeIcon.getBitmap();
    }

    /**
     * The picker history is saved before the notification is built. Example: history [12, 7] is
     * stored as "12;7", and an empty history as "".
     */
    @Override
    public final void onWordPicked(Word w, int catId) {
        // Persist the stats as a ';'-separated list
        String serialized;
        if (stats.history.size() == 0) {
            serialized = "";
        } else {
            StringBuilder sb = new StringBuilder();
            for (Long entry : stats.history) {
                sb.append(entry.toString()).append(';');
            }
            // Removes the ';' left after the last entry.
            sb.deleteCharAt(sb.length() - 1);
            serialized = sb.toString();
        }
        SharedPreferences.Editor editor = settings.prefs.edit();
        settings.notificationStats = serialized;
        editor.putString("notificationStats", settings.notificationStats);
        editor.apply();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        BitmapDrawable largeIcon = (BitmapDrawable) AndroidUtils.getDrawable(context, R.drawable.notification_big_picture);

        NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();
        bigPicStyle.bigPicture(largeIcon.getBitmap());

        // The title and text show either the word or its translation, chosen at random, after any
        // parenthesized I/V run is stripped.
        String msg = new Random().nextBoolean() ? w.word : w.translation;
        msg = stripParamSignature(msg);

        builder.setContentTitle(String.format(context.getString(R.string.notif_word_title), msg));
        builder.setContentText(String.format(context.getString(R.string.notif_word_text), "\"" + msg + "\""));

        builder.setLargeIcon(loadNotificationIcon(context));
        builder.setSmallIcon(R.drawable.notification_small_icon);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setStyle(bigPicStyle);
        builder.setGroup("fun_easy_learn");

        Intent slideIntent = new Intent(context, MainActivity.class);

        slideIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // These extras carry the picked word, its category and catId to MainActivity. Request code
        // 8 with FLAG_UPDATE_CURRENT replaces the extras of an earlier word intent.
        slideIntent.putExtra("wid", w.wordId);
        slideIntent.putExtra("sid", w.category);
        slideIntent.putExtra("cid", catId);
        slideIntent.putExtra("rid", 8);
        builder.setContentIntent(PendingIntent.getActivity(context, 8, slideIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // mId allows you to update the notification later on.
        notificationManager.notify(1, builder.build());
    }

    @Override
    public final Context getContext() {
        return context;
    }

    /**
     * Stops the cycle. The count is cleared, the alarm is cancelled until something schedules it
     * again, and a non-fatal exception is logged.
     */
    @Override
    public final void onNoWords() {
        resetCount();

        cancelAlarm();

        Analytics.logException(new RuntimeException("Failed to load notification word"), false);
    }
}
