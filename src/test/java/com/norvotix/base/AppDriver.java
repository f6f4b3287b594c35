package com.norvotix.base;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import server.StandInServer;
import unnamed.LanguageDialogFragment;
import unnamed.MessageDialogFragment;
import unnamed.R;
import unnamed.VideoDialogFragment;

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

    /**
     * Puts the store's billing service (package com.android.vending) on the device, as on a device
     * with the store: BillingManager.startSetup then finds and binds it, and the billing stand-in
     * (stubs/unnamed/IabHelper) answers, unpaid. Without it, setup fails as on a device without
     * the store, and the premium flag stays unanswered. Every program started here has it.
     */
    private static void installBillingService() {
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(bind, info);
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
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<>();

    /**
     * The lifecycle controller of an activity started by {@link #start}, to run it as Android does
     * while another screen covers it (pause, stop) and when it comes back (restart, resume).
     */
    public static ActivityController<?> controller(Activity activity) {
        return CONTROLLERS.get(activity);
    }

    /**
     * Runs the activity that the given one started for a result, and any it starts in turn, until
     * it finishes, and hands back its result; when it waits for the user, {@code user} acts on it
     * once. Returns the started activity, or null if none was started.
     */
    public static Activity complete(Activity from, long millis, Consumer<Activity> user) throws ClassNotFoundException {
        return complete(from, millis, user, activity -> null);
    }

    /**
     * As above; besides, the user acts at once whenever {@code waitingFor} names something new the
     * activity waits for (a dialog: {@link #showsDialog}), each time (at most ten times).
     */
    public static Activity complete(Activity from, long millis, Consumer<Activity> user, Function<Activity, Object> waitingFor) throws ClassNotFoundException {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        if (next == null) return null;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.intent.getComponent().getClassName());
        final Activity child = start(cls, next.intent);
        boolean acted = false;
        Object[] actedOn = {null};
        int acts = 0;
        while (true) {
            final boolean canAct = user != null && acts < 10;
            runUntil(() -> child.isFinishing() || shadowOf(child).peekNextStartedActivityForResult() != null
                    || canAct && waitingFor.apply(child) != null && waitingFor.apply(child) != actedOn[0], millis);
            if (child.isFinishing()) {
                finish(from, next, child);
                return child;
            }
            Object waiting = waitingFor.apply(child);
            if (shadowOf(child).peekNextStartedActivityForResult() != null) {
                complete(child, millis, user, waitingFor);
            } else if (canAct && (waiting != null && waiting != actedOn[0] || !acted)) {
                acted = true;
                actedOn[0] = waiting;
                acts++;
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

    /**
     * A loaded program, as after a first run: starts MainActivity and completes the loading screens
     * as the user would (language 0 chosen, storage allowed, intro video watched and skipped), so
     * the main screen shows that language's words. Other tests call this to get a loaded program.
     */
    public static MainActivity firstRun() throws ClassNotFoundException {
        return firstRun(0, null);
    }

    /** As {@link #firstRun()} with language N of the list; {@code seen} sees each screen that waits for the user. */
    public static MainActivity firstRun(int language, Consumer<Activity> seen) throws ClassNotFoundException {
        freshProgram();
        MainActivity main = start(MainActivity.class, null);
        complete(main, 20000, activity -> {
            if (seen != null) seen.accept(activity);
            chooseLanguage(activity, language);
            allowStorage(activity);
            watchVideo(activity);
        }, AppDriver::showsDialog);
        idle();
        return main;
    }

    /** The dialog fragment that is up, waiting for the user, or null. */
    public static DialogFragment showsDialog(Activity activity) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment) return (DialogFragment) f;
        return null;
    }

    private static Application freshFor;

    /**
     * Starts the program afresh in this test's application, once per test (a test may call it
     * before firstRun to set up the state the first run meets). All test classes of a run share one
     * Robolectric sandbox, so the process-wide singletons (AppGlobal with every manager, the word and
     * statistics databases) would keep the first test's application and state: their "initialized"
     * flags are cleared and FELApplication.onCreate runs again, as in a new process, on a device
     * with the store's billing service, which answers unpaid.
     */
    public static void freshProgram() {
        if (freshFor == RuntimeEnvironment.getApplication()) return;
        freshFor = RuntimeEnvironment.getApplication();
        installBillingService();
        try {
            for (String holder : new String[]{"unnamed.AppGlobal$InstanceHolder", "unnamed.StatsDatabase$InstanceHolder", "unnamed.WordDatabase$Holder"}) {
                java.lang.reflect.Field instance = Class.forName(holder).getDeclaredField("instance");
                instance.setAccessible(true);
                Object singleton = instance.get(null);
                java.lang.reflect.Field initialized = singleton.getClass().getDeclaredField("initialized");
                initialized.setAccessible(true);
                initialized.setBoolean(singleton, false);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** Picks a language in the first run's dialog and confirms it, as the user would. */
    public static void chooseLanguage(Activity activity, int position) {
        LanguageDialogFragment dialog = dialog((FragmentActivity) activity, "SLFragment", LanguageDialogFragment.class);
        if (dialog == null) return;
        ListView list = dialog.getView().findViewById(R.id.list_data);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        dialog.getView().findViewById(R.id.confirm_button).performClick();
    }

    /** Confirms the storage notice (dialog 103) and allows storage in the system prompt it opens. */
    public static void allowStorage(Activity activity) {
        MessageDialogFragment notice = dialog((FragmentActivity) activity, "MDFragment", MessageDialogFragment.class);
        if (notice == null) return;
        notice.getView().findViewById(R.id.md_positiveButton).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) return;
        shadowOf(activity).getNextStartedActivityForResult(); // the system's prompt, answered here
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]); // all PERMISSION_GRANTED (0)
    }

    /**
     * Confirms the download offer (DownloadDialog) shown, if any, and runs until the next stage: a
     * new offer (after a pack failed its MD5 check), an error notice, the intro video, or the end of
     * loading. True if there was an offer.
     */
    public static boolean confirmDownload(Activity activity) {
        unnamed.DownloadDialog offer = dialog((FragmentActivity) activity, "DownloadDialogFragment", unnamed.DownloadDialog.class);
        if (offer == null) return false;
        offer.getView().findViewById(R.id.btnDownloadOK).performClick();
        // the dialog starts the downloads half a second after the tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        runUntil(() -> {
            unnamed.DownloadDialog next = dialog((FragmentActivity) activity, "DownloadDialogFragment", unnamed.DownloadDialog.class);
            return next != null && next != offer && next.getView() != null
                    || dialog((FragmentActivity) activity, "MDFragment", MessageDialogFragment.class) != null
                    || shadowOf(activity).peekNextStartedActivityForResult() != null || activity.isFinishing();
        }, 20000);
        return true;
    }

    /**
     * Lets the intro video play to its end (the video view stand-in reports the clip prepared, then
     * complete, which shows the skip button) and taps skip.
     */
    public static void watchVideo(Activity activity) {
        VideoDialogFragment video = dialog((FragmentActivity) activity, "vtf", VideoDialogFragment.class);
        if (video == null) return;
        ShadowVideoView player = shadowOf((VideoView) video.getView().findViewById(R.id.videoView));
        player.getOnPreparedListener().onPrepared(null);
        player.getOnCompletionListener().onCompletion(null);
        View skip = video.getView().findViewById(R.id.skip_button);
        if (skip.getVisibility() == View.VISIBLE) skip.performClick();
    }

    /** The dialog fragment shown under the tag, or null. */
    public static <T extends DialogFragment> T dialog(FragmentActivity activity, String tag, Class<T> type) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return type.isInstance(f) ? type.cast(f) : null;
    }
}
