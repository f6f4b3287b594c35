package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The shipped data (built by tools/make-data.py) read through the app's own classes, and a pack
 * fetched from the stand-in server by the app's DownloadTask.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShippedDataTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void wordDatabaseListsTheShippedLanguages() {
        WordDatabase db = WordDatabase.getInstance(context);
        assertTrue(db.open());
        List<Language> languages = db.loadLanguages();
        db.close();
        assertEquals(4, languages.size());
        Language german = Language.GameTypeUtil.findByKey(languages, "de");
        assertNotNull(german);
        // the name of German in English (LanguageID 1)
        assertEquals("German", german.localizedNames.get(1));
    }

    @Test
    public void shippedPacksHoldAnImageAndASoundPerMedia() throws Exception {
        ResourcePack images = new RawResourceFiles.Factory().create(context, Game.SECONDARY);
        ResourcePack sounds = new RawResourceFiles.Factory().create(context, Game.PRIMARY);
        // 100 is the first level 1 word, 1 a category (shipped in the assets), 102 a level 2 word
        assertTrue(images.contains(100));
        assertTrue(sounds.contains(100));
        assertFalse(images.contains(102));
        InputStream stream = images.openStream(100);
        byte[] png = AndroidUtils.readBytes(stream);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        stream.close();
        assertNotNull(bitmap);

        ResourcePack categories = new DataSourceBuilder("data").create(context, Game.SECONDARY);
        assertTrue(categories.contains(8));
        assertFalse(categories.contains(100));
    }

    @Test
    public void downloadTaskFetchesAPackAndItsChecksumFromTheStandInServer() throws Exception {
        StandInServer server = StandInServer.start(new File("target/media-server"), 0);
        try {
            String url = "http://127.0.0.1:" + server.getPort()
                    + "/download/download-4.php?media=jpg&diff=2&version=1&lang=en&type=data";
            File file = new File(context.getFilesDir(), "data2_1.jpg");
            File md5 = new File(context.getFilesDir(), "data2_1.jpg.MD5");
            final File[] done = new File[1];
            DownloadTask.DownloadCallback callback = new DownloadTask.DownloadCallback() {
                @Override public void onProgress(String u, int progress, int total) {}
                @Override public void onComplete(String u, File f) { done[0] = f; }
                @Override public void onError(String u, Exception ex) { throw new AssertionError(ex); }
                @Override public Context getContext() { return context; }
            };
            new DownloadTask.Worker(callback).execute(new Pair<>(url + "&checksum=true", md5), new Pair<>(url, file));
            for (int i = 0; i < 500 && done[0] == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(file, done[0]);
            assertEquals(2820, file.length());
            String expected = new String(java.nio.file.Files.readAllBytes(md5.toPath()), "ASCII");
            assertEquals(expected, BitOps.md5File(file.getPath()));
            assertEquals(2, server.requests.size());
        } finally {
            server.stop();
        }
    }
}
