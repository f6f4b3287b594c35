package com.norvotix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import server.StandInServer;
import unnamed.AppGlobal;
import unnamed.BillingManager;
import unnamed.DownloadDialog;
import unnamed.IabHelper;
import unnamed.MessageDialogFragment;

/**
 * Media downloads: a premium user's first run with level 3 chosen and only level 1 installed, through
 * PhaseTwoLSActivity's own stages (manifest scan, reachability, DownloadDialog, FileDownload's
 * DownloadTask fallback) against the download server stand-in; and the store's media check.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaDownloadTest {
    private StandInServer server;
    /** Each download offer confirmed, as the requests its downloads made. */
    private final List<List<String>> rounds = new ArrayList<>();

    @Before
    public void setUp() {
        AppDriver.removeDownloadManager();
        // as in an earlier session: storage allowed, premium bought (the store reports it owned),
        // level 3 chosen in the settings
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IabHelper.testOwnedSkus.add(BillingManager.Promotions.currentPremiumSku());
        AppDriver.freshProgram();
        AppGlobal.getInstance().preferences.setDifficulty(3);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        IabHelper.testOwnedSkus.clear();
    }

    /** Confirms the download offer shown, if any, keeping the requests its downloads made. */
    private boolean confirmDownload(Activity activity) {
        server.requests.clear();
        if (!AppDriver.confirmDownload(activity)) return false;
        rounds.add(new ArrayList<>(server.requests));
        return true;
    }

    /** Serves a copy of the stand-in's files (target/NAME) and returns its level 3 picture pack. */
    private File serveCopy(String name) throws IOException {
        File root = new File("target/" + name + "/download");
        root.mkdirs();
        for (File f : new File("target/media-server/download").listFiles())
            Files.copy(f.toPath(), new File(root, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        server = StandInServer.start(root.getParentFile(), 80);
        return new File(root, "data3_1.jpg");
    }

    /** The picture of a word as the screens show it, from the loaded packs. */
    private static boolean showsPicture(int mediaId) {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        AppGlobal.getInstance().gameSettings.dataManager.wordStore.loadImage(mediaId, view);
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    /** The shown message dialog's text, or null. */
    private static String message(Activity activity) {
        MessageDialogFragment dialog = AppDriver.dialog((FragmentActivity) activity, "MDFragment", MessageDialogFragment.class);
        return dialog == null || dialog.getView() == null ? null : ((TextView) dialog.getView().findViewById(R.id.md_message)).getText().toString();
    }

    /** The download offered, levels 2 and 3 fetched with their MD5s, their pictures then shown. */
    @Test
    public void firstRunDownloadsLevelsTwoAndThree() throws Exception {
        server = AppDriver.startServer();
        AppDriver.firstRun(0, this::confirmDownload);

        assertEquals(1, rounds.size());
        assertEquals(8, rounds.get(0).size());
        for (String pack : new String[] {"media=mp3&diff=2", "media=jpg&diff=2", "media=mp3&diff=3", "media=jpg&diff=3"}) {
            assertTrue(pack, rounds.get(0).contains("www.downloads.example /download/download-4.php?" + pack + "&version=1&lang=en&type=data"));
            assertTrue(pack, rounds.get(0).contains("www.downloads.example /download/download-4.php?" + pack + "&version=1&lang=en&type=data&checksum=true"));
        }
        assertEquals(3, AppGlobal.getInstance().preferences.getDifficulty());
        // words 102 and 104 of the first word list are at levels 2 and 3
        assertTrue(showsPicture(102));
        assertTrue(showsPicture(104));
    }

    /** A pack that fails its MD5 check after the download is offered again, alone. */
    @Test
    public void packFailingItsMd5IsOfferedAgain() throws Exception {
        File pack = serveCopy("md5-server");
        byte[] good = Files.readAllBytes(pack.toPath()), bad = good.clone();
        bad[bad.length - 1] ^= 1;
        Files.write(pack.toPath(), bad);

        AppDriver.firstRun(0, activity -> {
            if (!confirmDownload(activity)) return;
            try {
                Files.write(pack.toPath(), good);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            confirmDownload(activity);
        });

        assertEquals(2, rounds.size());
        assertEquals(8, rounds.get(0).size());
        assertEquals(2, rounds.get(1).size());
        assertTrue(rounds.get(1).stream().allMatch(r -> r.contains("media=jpg&diff=3")));
        assertEquals(3, AppGlobal.getInstance().preferences.getDifficulty());
        assertTrue(showsPicture(104));
    }

    /** The offer confirmed, then cancelled (back) within the half second before the downloads start: none starts. */
    @Test
    public void offerCancelledRightAfterConfirmingStartsNoDownload() throws Exception {
        server = AppDriver.startServer();
        AppDriver.firstRun(0, activity -> {
            DownloadDialog offer = AppDriver.dialog((FragmentActivity) activity, "DownloadDialogFragment", DownloadDialog.class);
            if (offer == null) return;
            server.requests.clear();
            offer.getView().findViewById(R.id.btnDownloadOK).performClick();
            offer.getDialog().cancel();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            AppDriver.runUntil(() -> !server.requests.isEmpty(), 3000);
            assertEquals(Collections.emptyList(), server.requests);
        });
    }

    /**
     * A pack the server does not have: the download's error is the offer's one result (no new offer
     * from the downloads still running); after the notices loading goes on at level 1.
     */
    @Test
    public void missingPackIsReported() throws Exception {
        assertTrue(serveCopy("404-server").delete());
        List<String> messages = new ArrayList<>();
        AppDriver.firstRun(0, activity -> {
            if (!confirmDownload(activity)) return;
            for (int i = 0; i < 2 && AppDriver.runUntil(() -> message(activity) != null, 5000); i++) {
                messages.add(message(activity));
                assertNull(AppDriver.dialog((FragmentActivity) activity, "DownloadDialogFragment", DownloadDialog.class));
                AppDriver.dialog((FragmentActivity) activity, "MDFragment", MessageDialogFragment.class).getView().findViewById(R.id.md_positiveButton).performClick();
                AppDriver.idle();
            }
        });

        assertEquals(2, messages.size());
        assertEquals("HTTP 404 for http://www.downloads.example/download/download-4.php?media=jpg&diff=3&version=1&lang=en&type=data", messages.get(0));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.err_base_38), messages.get(1));
        assertEquals(1, AppGlobal.getInstance().preferences.getDifficulty());
    }

    /** No server: a toast, then the notice that level 3 is not there; loading goes on at level 1. */
    @Test
    public void unreachableServerLoadsTheInstalledLevel() throws Exception {
        List<String> messages = new ArrayList<>();
        // firstRun's user then confirms the notice (AppDriver.allowStorage taps its OK)
        AppDriver.firstRun(0, activity -> {
            if (message(activity) != null) messages.add(message(activity));
        });

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.err_base_39), ShadowToast.getTextOfLatestToast());
        assertEquals(1, messages.size());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.err_base_38), messages.get(0));
        assertEquals(1, AppGlobal.getInstance().preferences.getDifficulty());
        assertTrue(showsPicture(100));
    }

    /**
     * Before a premium purchase the store checks that media can be downloaded (CheckMediafilesDialog:
     * levels 2 and 3 missing, so host reachability, then the test file): with the server up the
     * purchase flow starts (the billing stand-in answers cancelled), with it down the store says so.
     */
    @Test
    public void storeChecksDownloadsBeforePremiumPurchase() throws Exception {
        IabHelper.testOwnedSkus.clear(); // not bought yet
        server = AppDriver.startServer();
        StoreActivity store = AppDriver.start(StoreActivity.class, null);
        store.premiumButton.performClick();
        assertTrue(AppDriver.runUntil(() -> message(store) != null, 10000));
        assertTrue(server.requests.contains("www.lingua-courses.example /download/check_download.php"));
        assertEquals(store.getString(R.string.promo_purchase_fail), message(store));
        AppDriver.dialog(store, "MDFragment", MessageDialogFragment.class).getView().findViewById(R.id.md_positiveButton).performClick();
        AppDriver.runUntil(() -> message(store) == null, 5000);

        server.stop();
        server = null;
        store.premiumButton.performClick();
        assertTrue(AppDriver.runUntil(() -> message(store) != null, 10000));
        assertEquals(store.getString(R.string.promo_purchase_error_internet), message(store));
    }
}
