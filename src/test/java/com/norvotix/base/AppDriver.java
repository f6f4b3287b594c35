package com.norvotix.base;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import server.StandInServer;

/**
 * Drives the program in Robolectric as Android would: runs the main looper while background tasks
 * work, starts the activities that an activity starts for a result and hands their results back.
 */
public final class AppDriver {
    private AppDriver() {
    }

    /** Starts the download server stand-in on the placeholder hosts (port 80 on the loopback address). */
    public static StandInServer startServer() throws Exception {
        return StandInServer.start(new File("target/media-server"), 80);
    }

    /**
     * Under Robolectric the system DownloadManager takes requests but never downloads: without it
     * FileDownload falls back to its own DownloadTask, as on a device without one.
     */
    public static void removeDownloadManager() {
        Context base = RuntimeEnvironment.getApplication().getBaseContext();
        ((ShadowContextImpl) Shadow.extract(base)).removeSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** Runs the main looper until the condition holds or the time is up; true if it holds. */
    public static boolean runUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts an activity and runs it to resumed. */
    public static <T extends Activity> T start(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /**
     * Runs the activity that the given one started for a result, and any it starts in turn, until
     * it finishes, and hands back its result; when it waits for the user, {@code user} acts on it
     * once. Returns the started activity, or null if none was started.
     */
    public static Activity complete(Activity from, long millis, Consumer<Activity> user) throws ClassNotFoundException {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        if (next == null) return null;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.intent.getComponent().getClassName());
        final Activity child = start(cls, next.intent);
        boolean acted = false;
        while (true) {
            boolean moved = runUntil(() -> child.isFinishing() || shadowOf(child).peekNextStartedActivityForResult() != null, millis);
            if (child.isFinishing()) {
                finish(from, next, child);
                return child;
            }
            if (moved) {
                complete(child, millis, user);
            } else if (!acted && user != null) {
                acted = true;
                user.accept(child);
            } else {
                return child;
            }
        }
    }

    /** Hands the finished child's result back to the activity that started it. */
    public static void finish(Activity from, ShadowActivity.IntentForResult request, Activity child) {
        shadowOf(from).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** The dialog fragment shown under the tag, or null. */
    public static <T extends DialogFragment> T dialog(FragmentActivity activity, String tag, Class<T> type) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return type.isInstance(f) ? type.cast(f) : null;
    }
}
