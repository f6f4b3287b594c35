/*
 * Signs in to Play Games, plays every game type at level 1 and checks that the level's goal is
 * reached and its achievement unlocked on the service. Then it loads the saved game once, saves,
 * and has a second snapshot, opened before that save, committed with higher progress, so the next
 * load has two copies to reconcile. The stored snapshot is read back directly through the
 * signed-in client and must hold keys from both copies. Listener records callbacks so runUntil can
 * wait on them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.norvotix.base.AppDriver;
import com.norvotix.base.GameActivity;
import com.norvotix.base.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Play Games through its stand-in (stubs/: one local player, achievements and saved games in
 * memory): signed in, finishing a game of every type at level 1 unlocks that level's achievement,
 * and the player's save, in conflict with another device's, is stored merged.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayGamesTest {
    /**
     * Each load or save callback is stored as a short string in arrival order, so the test waits
     * on the list's size or contents instead of blocking in a callback.
     */
    static final class Listener implements GameServicesManager.LoadListener, GameServicesManager.SaveListener {
        final List<String> events = new ArrayList<>();
        public void onLoadingGameSuccess() { events.add("loaded"); }
        public void onLoadingGameError(String error) { events.add("load error"); }
        public void onSavingGameSuccess() { events.add("saved"); }
        public void onSavingGameError(String error) { events.add("save error"); }
    }

    /**
     * Opens with create set to false, so it reads only what has been stored under "Snapshot-en",
     * and parses the full contents as SaveData.
     */
    static SaveData stored(GoogleApiClient client) throws Exception {
        return new SaveData(Games.Snapshots.open(client, "Snapshot-en", false).await().getSnapshot().getSnapshotContents().readFully());
    }

    /**
     * Scans every loaded achievement for the id and returns its state; -1 means no match, which
     * never equals STATE_UNLOCKED and so fails the assertion that uses it.
     */
    static int achievementState(GoogleApiClient client, String id) {
        AchievementBuffer all = Games.Achievements.load(client).await().getAchievements();
        for (int i = 0; i < all.getCount(); i++) {
            if (all.get(i).getAchievementId().equals(id)) return all.get(i).getState();
        }
        return -1;
    }

    @Test
    public void achievementAndMergedSave() throws Exception {
        // Every media source gets a 300 ms duration and no preparation delay, so sounds the games
        // play can finish under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0)); // the packs' sounds
        MainActivity main = AppDriver.firstRun();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        GameServicesManager games = AppGlobal.getInstance().gamesManager;
        games.setupGameHelper(main);
        games.beginUserInitiatedSignIn2(main);
        // Runs the queued main-looper work, including the sign-in callbacks, before the status is
        // checked.
        AppDriver.idle();
        assertEquals(GameServicesManager.GpStatus.STATUS_SIGNED_IN, games.status);
        GoogleApiClient client = games.gameHelper.getApiClient();

        // Every game type finished at level 1 (the game's own end: GamePager.notifyGameOver).
        Goal.SetGoal level1 = AppGlobal.getInstance().stateManager.typeAchievementsByType.get(1);
        for (Game.GameType type : Game.GameType.values()) {
            if (type == Game.GameType.GAMETYPE_INVALID) continue;
            // Checked before each game, so the goal is shown to stay unreached until the last type
            // has been finished.
            assertFalse(level1.isReached());
            GameActivity game = AdsTest.play(type);
            // Waits up to 5000 ms for the game to have a state, so notifyGameOver acts on a
            // started game.
            assertTrue(AppDriver.runUntil(() -> AppGlobal.getInstance().gameSettings.currentGame.state != null, 5000));
            AppGlobal.getInstance().gameSettings.currentGame.notifyGameOver();
            AdsTest.leave(game);
        }
        assertTrue(level1.isReached());
        assertEquals(Achievement.STATE_UNLOCKED, achievementState(client, level1.name));

        Listener listener = new Listener();
        // Waits for exactly one callback, success or error, since no save exists yet.
        games.loadSavedGame(listener); // none yet: saving is allowed from here on
        assertTrue(AppDriver.runUntil(() -> listener.events.size() == 1, 5000));
        // Another device opens the save, this device saves, then the other device's save arrives.
        Snapshot other = Games.Snapshots.open(client, "Snapshot-en", true).await().getSnapshot();
        games.saveGame(listener);
        assertTrue(AppDriver.runUntil(() -> listener.events.contains("saved"), 5000));
        SaveData local = stored(client);
        assertTrue(local.games.size() > 0);
        String remote = "{\"version\":\"2.0\",\"games\":[[30,0,0,0,0,0,0,0]],\"words\":[[300,30,1],[301,30,1]],"
                + "\"favorites\":[],\"game_stats\":[0,0,0,0],\"review_stats\":[0,0,0,0]}";
        other.getSnapshotContents().writeBytes(remote.getBytes());
        Games.Snapshots.commitAndClose(client, other, new SnapshotMetadataChange.Builder().setProgressValue(100).build()).await(); // it has played more: its copy is chosen

        // Waits for "loaded" by content, since the list already holds the earlier entries.
        games.loadSavedGame(listener);
        assertTrue(AppDriver.runUntil(() -> listener.events.contains("loaded"), 5000));
        SaveData merged = stored(client);
        List<Integer> keys = new ArrayList<>();
        for (PlayerStats stats : merged.games) keys.add(stats.key);
        // Key 30 and word 300 exist only in the other copy; the loops check that every local game
        // and word also survives, so neither side was dropped.
        assertTrue(keys.contains(30));
        for (PlayerStats stats : local.games) assertTrue(keys.contains(stats.key));
        assertNotNull(merged.words.get(300));
        for (int i = 0; i < local.words.size(); i++) assertNotNull(merged.words.get(local.words.keyAt(i)));
    }
}
