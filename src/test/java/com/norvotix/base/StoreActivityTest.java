package com.norvotix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;
import unnamed.AndroidUtils;
import unnamed.AppGlobal;
import unnamed.BillingManager;
import unnamed.Game;
import unnamed.IabHelper;
import unnamed.MessageDialogFragment;
import unnamed.UserPrefs;

/** The store over the billing stand-in, after a first run on a new install. */
@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {
    /** The download host: a premium purchase first checks that the media files can be downloaded. */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        AppDriver.removeDownloadManager();
    }

    @After
    public void tearDown() {
        server.stop();
        // AppGlobal outlives the test in this JVM (a test that does not start afresh sees it): leave it unpaid.
        IabHelper.testOwnedSkus.clear();
        AppGlobal.getInstance().preferences.setUpdateFlag(false);
        AppGlobal.getInstance().preferences.setUar(false);
    }

    /** A first run whose billing check reaches the stand-in, then the store as Settings opens it. */
    static StoreActivity openStore() throws Exception {
        AppDriver.firstRun();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreActivity.class)
                .putExtra("pSource", Game.PlacementType.SETTINGS.ordinal());
        StoreActivity store = AppDriver.start(StoreActivity.class, intent);
        assertTrue(AppDriver.runUntil(() -> store.premiumPriceView.getText().length() > 0, 5000));
        return store;
    }

    /** Clicks the button and returns the message of the dialog that ends the purchase, then closes it. */
    static String purchase(StoreActivity store, View button) {
        button.performClick();
        final MessageDialogFragment[] shown = new MessageDialogFragment[1];
        assertTrue(AppDriver.runUntil(() -> (shown[0] = AppDriver.dialog(store, "MDFragment", MessageDialogFragment.class)) != null, 10000));
        String message = ((TextView) shown[0].getView().findViewById(R.id.md_message)).getText().toString();
        shown[0].getView().findViewById(R.id.md_positiveButton).performClick();
        AppDriver.idle();
        return message;
    }

    @Test
    public void storeShowsPricesAndPurchasesEndUnbought() throws Exception {
        StoreActivity store = openStore();
        UserPrefs prefs = AppGlobal.getInstance().preferences;
        assertEquals(IabHelper.PRICE, store.premiumPriceView.getText().toString());
        assertEquals(IabHelper.PRICE, store.removeAdsPriceView.getText().toString());
        assertEquals(View.VISIBLE, store.premiumButton.getVisibility());
        assertEquals(View.VISIBLE, store.removeAdsButton.getVisibility());
        // no promo today: the struck-through original price is hidden
        assertEquals(View.GONE, store.originalPriceView.getVisibility());
        assertTrue((store.originalPriceView.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        String fail = store.getString(R.string.promo_purchase_fail);
        assertEquals(fail, purchase(store, store.removeAdsButton));
        assertEquals(fail, purchase(store, store.premiumButton));
        assertFalse(prefs.isUar());
        assertFalse(prefs.isUpdateFlag());
        assertTrue(AndroidUtils.getUnlockedLevel() < 3);
        assertEquals(View.VISIBLE, store.premiumButton.getVisibility());
    }

    @Test
    public void purchaseReportedByTheTestUnlocksPremium() throws Exception {
        StoreActivity store = openStore();
        assertTrue(AndroidUtils.getUnlockedLevel() < 3);
        IabHelper.testOwnedSkus.add(BillingManager.Promotions.currentPremiumSku());
        assertEquals(store.getString(R.string.promo_purchase_success), purchase(store, store.premiumButton));
        assertTrue(AppGlobal.getInstance().preferences.isUpdateFlag());
        assertEquals(3, AndroidUtils.getUnlockedLevel());
        assertEquals(View.INVISIBLE, store.premiumButton.getVisibility());
        assertEquals(View.INVISIBLE, store.removeAdsButton.getVisibility());
    }
}
