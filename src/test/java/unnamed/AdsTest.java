package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.norvotix.base.AppDriver;
import com.norvotix.base.GameActivity;
import com.norvotix.base.GameLSActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.StandInServer;

/**
 * Ads in a game session, from the ad stand-ins (stubs/): the banner on the game screen and the
 * native ad and store cards in the vocabulary pager; none once remove-ads is owned.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AdsTest {
    /** A game of word list 10 (category 8), started as the main screen starts it. */
    static GameActivity play(Game.GameType type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameLSActivity.class)
                .putExtra("gType", type.ordinal()).putExtra("scID", 10).putExtra("cID", 8);
        GameLSActivity ls = AppDriver.start(GameLSActivity.class, intent);
        assertTrue(AppDriver.runUntil(() -> shadowOf(ls).peekNextStartedActivityForResult() != null, 10000));
        return AppDriver.start(GameActivity.class, shadowOf(ls).getNextStartedActivityForResult().intent);
    }

    static GameActivity playVocabulary() {
        GameActivity game = play(Game.GameType.GAMETYPE_VOCABULARY);
        AppDriver.runUntil(() -> pager(game) != null, 5000);
        return game;
    }

    static PhonemeGameFragment vocabulary(GameActivity game) {
        for (Fragment f : game.getSupportFragmentManager().getFragments()) {
            if (f instanceof PhonemeGameFragment) return (PhonemeGameFragment) f;
        }
        return null;
    }

    static RandomSlotPagerAdapter pager(GameActivity game) {
        return vocabulary(game) == null ? null : vocabulary(game).pagerAdapter;
    }

    /** Leaves the game as the user does: back pauses it, back again leaves. */
    static void leave(GameActivity game) {
        for (int i = 0; i < 5 && !game.isFinishing(); i++) {
            game.onBackPressed();
            AppDriver.idle();
        }
        assertTrue(game.isFinishing());
    }

    static ViewGroup banner(GameActivity game) {
        return game.findViewById(com.norvotix.base.R.id.googleAd);
    }

    @Test
    public void bannerAndCardsUnlessRemoveAds() throws Exception {
        StandInServer server = AppDriver.startServer(); // answers the banner's reachability test
        try {
            AppDriver.removeDownloadManager();
            // a phone with a normal heap: the native card needs a cache size above LOW
            shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(64);
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0)); // the packs' 0.3 s sounds
            AppDriver.firstRun();

            GameActivity game = playVocabulary();
            assertTrue(AppDriver.runUntil(() -> banner(game).getChildCount() > 0, 8000));
            assertTrue(banner(game).getChildAt(0) instanceof AdView);
            leave(game);
            // The native ad loaded during the first session: the next one has its card.
            GameActivity next = playVocabulary();
            RandomSlotPagerAdapter pager = pager(next);
            assertTrue(pager.randomEnabled && pager.specialEnabled);
            assertTrue(AppDriver.runUntil(() -> pager.getFragment(pager.randomIndex) != null, 5000));
            assertNotNull(pager.getFragment(pager.randomIndex).getView().findViewById(R.id.native_ad_title));
            assertTrue(pager.getFragment(pager.randomIndex) instanceof ResultCardFragment);
            ((ViewPager) vocabulary(next).getView().findViewById(R.id.pager)).setCurrentItem(pager.specialIndex, false);
            assertTrue(AppDriver.runUntil(() -> pager.getFragment(pager.specialIndex) != null, 5000));
            assertTrue(pager.getFragment(pager.specialIndex) instanceof StoreAdFragment);
            assertNotNull(pager.getFragment(pager.specialIndex).getView().findViewById(R.id.ma_popup_store_btn));
            leave(next);

            AppGlobal.getInstance().preferences.setUar(true); // remove-ads owned: the flag billing writes
            GameActivity adFree = playVocabulary();
            AppDriver.runUntil(() -> false, 3000);
            assertEquals(0, banner(adFree).getChildCount());
            assertFalse(pager(adFree).randomEnabled);
            assertFalse(pager(adFree).specialEnabled);
        } finally {
            server.stop();
        }
    }
}
