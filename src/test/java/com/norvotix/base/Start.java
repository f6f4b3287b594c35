package com.norvotix.base;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import server.StandInServer;
import unnamed.AppGlobal;

/**
 * Starts the program in Robolectric, its host here (README, "Start"):
 * {@code mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dlanguage=N] [-Dlevel=L]}.
 * It starts the download server stand-in, creates the application from the manifest and the
 * launcher activity (with the store's billing service on the device, answered by the billing
 * stand-in), runs the loading screens as a first run's user (language N of the list,
 * default 0; difficulty L, default 1, whose packs it downloads when offered; storage allowed; the
 * intro video watched and skipped), and saves each screen that waits for the user as
 * target/start-K-ACTIVITY.png (K counts them) and the main screen as target/start-main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class Start {
    @Test
    public void start() throws Exception {
        StandInServer server = AppDriver.startServer();
        try {
            AppDriver.removeDownloadManager();
            // the difficulty chosen (levels 2 and 3 are downloaded when the loading screens offer them)
            AppDriver.freshProgram();
            AppGlobal.getInstance().preferences.setDifficulty(Integer.getInteger("level", 1));
            int[] screens = {0};
            MainActivity main = AppDriver.firstRun(Integer.getInteger("language", 0), activity -> {
                save(activity, ++screens[0] + "-" + activity.getClass().getSimpleName());
                AppDriver.confirmDownload(activity);
            });
            AppDriver.runUntil(() -> false, 1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // animations to their end
            save(main, "main");
        } finally {
            server.stop();
        }
    }

    /** Draws the activity's window, and any dialog over it, into target/start-NAME.png. */
    static void save(Activity activity, String name) throws RuntimeException {
        View root = activity.getWindow().getDecorView();
        int width = 480, height = 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // Dialogs have windows of their own: drawn centred over the dimmed screen.
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (!(f instanceof DialogFragment) || ((DialogFragment) f).getDialog() == null) continue;
            View dialog = ((DialogFragment) f).getDialog().getWindow().getDecorView();
            dialog.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            dialog.layout(0, 0, dialog.getMeasuredWidth(), dialog.getMeasuredHeight());
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((width - dialog.getMeasuredWidth()) / 2f, (height - dialog.getMeasuredHeight()) / 2f);
            dialog.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(new File("target", "start-" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
