package com.norvotix.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.StandInServer;
import unnamed.LanguageDialogFragment;
import unnamed.R;

/**
 * Starts the program in Robolectric, its host here (README, "Start"):
 * {@code mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dlanguage=N]}.
 * It starts the download server stand-in, creates the application from the manifest and the
 * launcher activity, runs the loading screens (choosing language N of the list, default 0, when
 * the first run asks), and saves each screen it reaches as target/start-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        StandInServer server = AppDriver.startServer();
        try {
            AppDriver.removeDownloadManager();
            MainActivity main = AppDriver.start(MainActivity.class, null);
            AppDriver.complete(main, 20000, activity -> {
                save(activity, "loading");
                chooseLanguage(activity, Integer.getInteger("language", 0));
            });
            AppDriver.runUntil(() -> false, 1000);
            save(main, "main");
        } finally {
            server.stop();
        }
    }

    /** Picks a language in the first run's dialog and confirms it, as the user would. */
    static void chooseLanguage(Activity activity, int position) {
        LanguageDialogFragment dialog = AppDriver.dialog((FragmentActivity) activity, "SLFragment", LanguageDialogFragment.class);
        if (dialog == null) return;
        ListView list = dialog.getView().findViewById(R.id.list_data);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        dialog.getView().findViewById(R.id.confirm_button).performClick();
    }

    /** Draws the activity's window into target/start-NAME.png. */
    static void save(Activity activity, String name) throws RuntimeException {
        View root = activity.getWindow().getDecorView();
        int width = 480, height = 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", "start-" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
