/*
 * Manages in-app purchases of a premium unlock and an ad-removal item through IabHelper, along
 * with a table of date-keyed promotions that decides which premium SKU is offered. startSetup
 * binds the billing service, and onSetupFinished then sets setupDone. checkPurchases queries the
 * inventory, and onInventoryResult caches the owned items, updates premiumStatus and raStatus and
 * mirrors them into stored preference flags. onPurchaseResult sends a finished purchase to the
 * premium or remove-ads listener, chosen by SKU. Listeners are held as WeakReference, so one that
 * has been collected gets no callback, and the static Promotions tables are built by initPromos,
 * which the constructor runs.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BillingManager implements IabHelper.OnSetupFinishedListener,
        IabHelper.OnInventoryListener, IabHelper.OnPurchaseListener {
    public final Context appContext;
    public IabHelper helper;
    private WeakReference<InventoryListener> inventoryListener;
    private WeakReference<SetupListener> setupListener;
    public WeakReference<PremiumPurchaseListener> premiumListener;
    public WeakReference<RAPurchaseListener> raListener;
    public boolean setupDone;
    /**
     * Holds a PurchaseState value that stays RESULT_2 until an inventory query or purchase
     * resolves it to RESULT_1 or RESULT_3.
     */
    public int premiumStatus;
    /**
     * Holds a ProductState value for the remove-ads item, resolved the same way as premiumStatus.
     */
    public int raStatus;
    /**
     * Set from the SKU chosen by currentPremiumSku at the last successful query; premiumPurchase
     * is refreshed only while a promo is active.
     */
    public OwnedItem currentPurchase;
    public OwnedItem premiumPurchase; // default SKU
    public OwnedItem removeAdsPurchase;

    public BillingManager(Context context) {
        premiumListener = null;
        inventoryListener = null;
        setupListener = null;
        raListener = null;
        premiumStatus = PurchaseState.RESULT_2;
        raStatus = ProductState.STATE_2;
        currentPurchase = null;
        premiumPurchase = null;
        removeAdsPurchase = null;
        setupDone = false;
        appContext = context;
        // Builds the static promo tables the first time; later instances find promoByDate already
        // set and skip the work.
        Promotions.initPromos();
    }

    public static void addPromotion(int promoType, int value, int year, int month, int day) {
        Promotions.addPromo(promoType, value, year, month, day);
    }

    /**
     * A promo counts only while the stored flag, which onInventoryResult and onPurchaseResult set
     * from premium ownership, is false and today's promo has a nonzero percent, since
     * currentPromoType returns 0 both for no promo and for percent 0.
     */
    public static boolean isPromoActive() {
        return !AppGlobal.getInstance().preferences.isUpdateFlag() &&
                (Promotions.currentPromoType() != 0);
    }

    /**
     * Creates a new helper and binds it. When no billing service resolves, the outcome reaches
     * onSetupFinished directly; otherwise it arrives through the SetupServiceConnection built with
     * this manager as its listener. setupDone is cleared first, so only a successful setup sets it
     * again.
     */
    public final void startSetup(final Activity activity, final SetupListener listener) {
        // When a helper already exists, the listener is told at once that setup finished, and
        // setup still runs again below.
        if (helper != null) {
            listener.onIABSetupFinished();
        }
        setupDone = false;
        setupListener = new WeakReference<>(listener);
        // The key string passes through decodeSku, which keeps its first 44 characters and
        // rewrites the letters after them.
        helper = new IabHelper(activity.getApplicationContext(),
                Promotions.decodeSku("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAfpgJu6dqmFBrDnrNYRFVkXbCB1qUrWttF0dzyrRyEMxGLaL0wqzuNT0buzjyV5ecu00zfgeZdVPO5Oj63MP9CZdoUNBKiLyuWkVTkqaFOmuuWU2lDpQHjR7YYJ3Qv4oNAnmljYV3X5nkA3e/U0TPNUlzCM2pdK/4AYz7fzRyZtRygPD+CHYrOiozC+NgxNkvLJ9ulqYMPLogWAzS+NPMFk79EeteF8HL6RTmO4rS5BgGl9UaHe3wYHpl8tBECRsz13bcvTof9wW5WtnhR3upy26CLKrQ7w0A644oJQejW8g3wqGwtlpZTV6PKOSEYuW2+5kVd4tUnH72+vFUThlTSdCRYFEH"));
        helper.checkNotDisposed();
        helper.debugLogging = false;
        helper.debugTag = "iabm";
        helper.checkNotDisposed();
        // Each helper may be set up once; a helper already marked as set up is rejected with
        // IllegalStateException.
        if (helper.setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        helper.logDebug("Starting in-app billing setup.");
        helper.serviceConnection = new IabHelper.SetupServiceConnection(helper, this);
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The intent names the Play Store package explicitly, because bindService needs an
        // explicit service intent on current Android versions.
        intent.setPackage("com.android.vending");
        // Binding happens only when some service answers the intent; otherwise setup fails at once
        // with the unavailable result and no connection is awaited.
        List<ResolveInfo> services = helper.context.getPackageManager().queryIntentServices(intent, 0);
        if (services != null && !services.isEmpty()) {
            helper.context.bindService(intent, helper.serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            onSetupFinished(new IabResult(3, "Billing service unavailable on device."));
        }
    }

    /**
     * With a null listener or no helper, nothing is reported. Before setup completes, the listener
     * gets RESULT_2 and STATE_2. Otherwise it gets cached statuses or the result of a fresh
     * asynchronous query.
     */
    public final void checkPurchases(final InventoryListener listener, boolean force) {
        if (listener == null || helper == null) {
            return;
        }
        if (!setupDone) {
            listener.onHasPurchased(PurchaseState.RESULT_2, ProductState.STATE_2);
            return;
        }
        // The cache serves only when both statuses are resolved and force is false; for example
        // premiumStatus 3 with raStatus 2 still sends a new query.
        if (!force && premiumStatus != PurchaseState.RESULT_2 && raStatus != ProductState.STATE_2) {
            listener.onHasPurchased(premiumStatus, raStatus);
            return;
        }
        // Stored before the query so onInventoryResult can reach it; a later call replaces it, so
        // only the newest caller hears the result.
        inventoryListener = new WeakReference<>(listener);
        List<String> skus = new ArrayList<>();
        skus.add(Promotions.currentPremiumSku());
        skus.add(Promotions.removeAdsSku());
        // During a promo the current SKU is a nonzero index into premiumSkus, so the default SKU
        // is queried as well to keep premiumPurchase current.
        if (isPromoActive()) {
            skus.add(Promotions.defaultPremiumSku());
        }
        // On an IllegalStateException from the helper, the exception is logged, the helper
        // reconnects and the query is retried once. If the retry throws, onInventoryResult runs
        // with nulls, which gives the listener the generic "failed to query inventory" error.
        try {
            helper.queryInventoryAsync(skus, this);
        } catch (IllegalStateException ex) {
            Analytics.logException(ex, false);
            try {
                helper.reconnect();
                helper.queryInventoryAsync(skus, this);
            }
            catch (Exception ex1) {
                onInventoryResult(null, null);
            }
        }
    }

    @Override
    public final void onSetupFinished(IabResult result) {
        if (!result.isSuccess()) {
            // Failed!
            setupDone = false;
            // Dropping the helper makes checkPurchases return without a callback and makes
            // handleActivityResult return false, until startSetup runs again.
            helper = null;
            if (setupListener != null && setupListener.get() != null) {
                setupListener.get().onIABSetupError(new RuntimeException(result.toString()));
            }
            return;
        }
        // Succeeded!
        setupDone = true;
        if (setupListener != null && setupListener.get() != null) {
            setupListener.get().onIABSetupFinished();
        }
    }

    @Override
    public final void onInventoryResult(IabResult result, Inventory inventory) {
        // A null result comes only from the failed retry in checkPurchases.
        if (result == null || result.isFailure()) {
            if (inventoryListener != null && inventoryListener.get() != null) {
                if (result != null) {
                    inventoryListener.get().onInventoryError(new RuntimeException(result.toString()));
                } else {
                    inventoryListener.get().onInventoryError(new RuntimeException("failed to query inventory"));
                }
            }
        } else {
            // Succeeded!
            currentPurchase = inventory.getOwnedItem(Promotions.currentPremiumSku());
            if (isPromoActive()) {
                premiumPurchase = inventory.getOwnedItem(Promotions.defaultPremiumSku());
            }
            removeAdsPurchase = inventory.getOwnedItem(Promotions.removeAdsSku());
            // premium status
            boolean hasPremium = Promotions.hasPremium(inventory);
            premiumStatus = hasPremium ? PurchaseState.RESULT_3 : PurchaseState.RESULT_1;
            AppGlobal.getInstance().preferences.setUpdateFlag(hasPremium);
            // remove ads
            boolean hasRa = Promotions.hasRemoveAds(inventory);
            raStatus = hasRa ? ProductState.STATE_3 : ProductState.STATE_1;
            AppGlobal.getInstance().preferences.setUar(hasRa);
            if (inventoryListener != null && inventoryListener.get() != null) {
                inventoryListener.get().onHasPurchased(premiumStatus, raStatus);
            }
        }
    }

    @Override
    public final void onPurchaseResult(IabResult result, final Purchase purchase) {
        // Both registered purchase listeners get the error, because a failed result does not tell
        // which item was being bought.
        if (result.isFailure() || purchase == null) {
            if (premiumListener != null && premiumListener.get() != null) {
                premiumListener.get().onPremiumPurchaseError(new RuntimeException(result.toString()));
            }
            if (raListener != null && raListener.get() != null) {
                raListener.get().onRAPurchaseError(new RuntimeException(result.toString()));
            }
            return;
        }
        final boolean purchased = Promotions.isPurchased(purchase);
        // Any SKU other than the remove-ads one counts as premium, so buying a promo SKU also
        // updates premiumStatus.
        final boolean premiumPurchased = !purchase.sku.equals(Promotions.removeAdsSku());
        // new Handler() binds to the calling thread's Looper. The listener calls are posted so
        // they run after this callback returns, and the weak references are checked only when they
        // run.
        Handler h = new Handler();
        if (premiumPurchased) {
            AppGlobal.getInstance().preferences.setUpdateFlag(purchased);
            premiumStatus = purchased ? PurchaseState.RESULT_3 : PurchaseState.RESULT_1;
            h.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (premiumListener != null && premiumListener.get() != null) {
                                premiumListener.get().onPremiumPurchaseResult(purchased);
                            }
                        }
                    });
        } else {
            AppGlobal.getInstance().preferences.setUar(purchased);
            raStatus = purchased ? ProductState.STATE_3 : ProductState.STATE_1;
            h.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (raListener != null && raListener.get() != null) {
                                raListener.get().onRAPurchaseResult(purchased);
                            }
                        }
                    });
        }
    }

    public final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false when no helper exists, as before setup, after a failed setup or after
        // dispose.
        return (helper != null) && helper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing unless setup succeeded. Otherwise it takes the helper down by hand: it clears
     * the helper's setupDone, unbinds the service when both connection and context exist, marks
     * the helper disposed and releases its references. Afterwards helper is null, so
     * checkPurchases returns early.
     */
    public final void dispose() {
        if (!setupDone) {
            return;
        }
        if (helper != null) {
            helper.logDebug("Disposing.");
            helper.setupDone = false;
            if (helper.serviceConnection != null) {
                helper.logDebug("Unbinding from service.");
                if (helper.context != null) {
                    helper.context.unbindService(helper.serviceConnection);
                }
            }
            helper.disposed = true;
            helper.context = null;
            helper.serviceConnection = null;
            helper.service = null;
            helper.purchaseListener = null;
            helper = null;
        }
        premiumListener = null;
        inventoryListener = null;
    }

    public interface SetupListener {
        void onIABSetupFinished();

        void onIABSetupError(Exception ex);
    }

    public interface InventoryListener {
        void onHasPurchased(int promoStatus, int raStatus);

        void onInventoryError(Exception ex);
    }

    public interface PremiumPurchaseListener {
        void onPremiumPurchaseResult(boolean purchased);

        void onPremiumPurchaseError(Exception ex);
    }

    public interface RAPurchaseListener {
        void onRAPurchaseResult(boolean purchased);

        void onRAPurchaseError(Exception ex);
    }

    /**
     * Status codes: 1 means not owned, 3 means owned, and 2 means no query or purchase has
     * resolved it yet.
     */
    public static final class PurchaseState {
        public static final int RESULT_1 = 1;
        public static final int RESULT_2 = 2;
        public static final int RESULT_3 = 3;
        private static final int[] RESULT_VALUES = { RESULT_1, RESULT_2, RESULT_3 };
    }

    // Remove ads
    public static final class ProductState {
        /**
         * Same meaning as PurchaseState, applied to the remove-ads item.
         */
        public static final int STATE_1 = 1;
        public static final int STATE_2 = 2;
        public static final int STATE_3 = 3;
        private static final int[] STATE_VALUES = { STATE_1, STATE_2, STATE_3 };
    }

    /**
     * Static promo and SKU tables shared by all BillingManager instances. promoByDate answers
     * today's percent, promoList feeds getPromoText, and activePromos holds the promos persisted
     * under the "sprom" preference.
     */
    public static final class Promotions {
        // Shift key for decodeSku (placeholder values)
        private static final int[] scrambleKey = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        /**
         * Index 0 is the default premium SKU. currentPremiumSku indexes this array with today's
         * promo percent, so percents must stay between 0 and 5.
         */
        private static final String[] premiumSkus = {
                "sku_norvotix_premium",
                "sku_norvotix_premium30",
                "sku_norvotix_premium50",
                "sku_norvotix_premium70",
                "sku_norvotix_offer30",
                "sku_norvotix_offer50",
        };
        private static final String[] removeAdsSkus = { "sku_norvotix_remove_ads" };

        /**
         * One promotion: its type, a percent that serves as an index into premiumSkus, and the day
         * it applies to.
         */
        static final class Promo {
            final int percent;
            final int promoType;
            private final int year;
            private final int month;
            private final int day;

            Promo(int promo, int percent, int year, int month, int day) {
                this.promoType = promo;
                this.percent = percent;
                this.year = year;
                this.month = month;
                this.day = day;
            }

            /**
             * Parses the text written by toString, "type-percent-year-month-day". The first field
             * indexes PromoType.getValues(), so 1 parses back to TYPE_2; text with too few fields
             * or non-numeric fields throws.
             */
            Promo(String settings) {
                String[] opts = settings.split("-");
                this.promoType = PromoType.getValues()[Integer.valueOf(opts[0], 10)];
                this.percent = Integer.valueOf(opts[1], 10);
                this.year = Integer.valueOf(opts[2], 10);
                this.month = Integer.valueOf(opts[3], 10);
                this.day = Integer.valueOf(opts[4], 10);
            }

            public static long toKey(int year, int month, int day) {
                // Packs a date into one decimal number, so keys compare in date order; for example
                // month 3, day 7 of year Y gives Y*10000 + 307.
                return (long) (year * 10000 + month * 100 + day);
            }

            public final long getKey() {
                return Promo.toKey(year, month, day);
            }

            @Override
            public final String toString() {
                // Writes promoType - 1 so that the string constructor's index lookup restores the
                // same type.
                return String.valueOf(promoType - 1) + "-" + percent + "-" + year + "-" + month + "-" + day;
            }
        }

        /**
         * These stay null until initPromos runs; addPromo and loadPromos depend on them existing.
         */
        private static Map<Long, Promo> promoByDate = null;
        private static List<Promo> promoList = null;
        private static List<Promo> activePromos = null;

        public static final class PromoType {
            public static final int TYPE_1 = 1;
            public static final int TYPE_2 = 2;
            public static final int TYPE_3 = 3;
            public static final int TYPE_4 = 4;
            public static final int TYPE_5 = 5;
            public static final int TYPE_6 = 6;
            public static final int TYPE_7 = 7;
            public static final int TYPE_8 = 8;
            public static final int TYPE_9 = 9;
            private static final int[] TYPE_VALUES = {
                    TYPE_1, TYPE_2, TYPE_3,
                    TYPE_4, TYPE_5, TYPE_6,
                    TYPE_7, TYPE_8, TYPE_9,
            };

            public static int[] getValues() {
                // Returns a copy, so callers cannot change the shared table.
                return TYPE_VALUES.clone();
            }
        }

        /**
         * Returns null when no promo matches today, or when the type's case has no text: TYPE_9
         * maps to 0 in BillingTypeMap and falls to default.
         */
        public static String getPromoText(Context appContext) {
            String txtToShow = null;
            final int resId;
            GregorianCalendar cal = new GregorianCalendar();
            // Calendar.MONTH is zero-based, hence the + 1 to match Promo months.
            Promo promo = findPromo(promoList, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
            if (promo != null) {
                switch (BillingTypeMap.switchMap[promo.promoType - 1]) {
                    case 1:
                    case 4:
                        resId = 2131296396;
                        break;
                    case 2:
                        resId = 2131296401;
                        break;
                    case 3:
                        resId = 2131296399;
                        break;
                    case 5:
                        resId = 2131296400;
                        break;
                    case 6:
                        resId = 2131296395;
                        break;
                    case 7:
                        resId = 2131296398;
                        break;
                    case 8:
                        resId = 2131296397;
                        break;
                    default:
                        resId = 0;
                        break;
                }
                if (resId != 0) {
                    txtToShow = appContext.getString(resId);
                }
            }
            return txtToShow;
        }

        /**
         * TYPE_2 and TYPE_5 share one string, and types outside 1 to 5 return null.
         */
        public static String getPromoTextForType(Context appContext, int promoType) {
            final int resId;
            switch (promoType) {
                case PromoType.TYPE_1:
                case PromoType.TYPE_4:
                    resId = 2131296419;
                    break;
                case PromoType.TYPE_2:
                    resId = 2131296420;
                    break;
                case PromoType.TYPE_3:
                    resId = 2131296421;
                    break;
                case PromoType.TYPE_5:
                    resId = 2131296420;
                    break;
                default:
                    resId = 0;
                    break;
            }
            if (resId == 0) {
                return null;
            }
            return appContext.getString(resId);
        }

        /**
         * Returns the first entry whose key matches. In promoList the built-in promos come first,
         * then loaded ones, then added ones, so an earlier entry for the same day wins here.
         */
        private static Promo findPromo(List<Promo> promoList, int year, int month, int day) {
            long key;
            key = Promo.toKey(year, month, day);
            for (Promo p : promoList) {
                if (p.getKey() == key) {
                    return p;
                }
            }
            return null;
        }

        /**
         * promoByDate is null only before the first call, so the tables are built once. The
         * built-in promos go into the map and the list but not into activePromos, so they are
         * never written to "sprom".
         */
        public static void initPromos() {
            if (promoByDate == null) {
                Map<Long, Promo> list = new HashMap<>();
                Promo p1 = new Promo(PromoType.TYPE_1, 3, 2017, 11, 24);
                Promo p2 = new Promo(PromoType.TYPE_2, 1, 2017, 12, 25);
                Promo p3 = new Promo(PromoType.TYPE_3, 2, 2018, 1, 1);
                Promo p4 = new Promo(PromoType.TYPE_4, 4, 2017, 2, 14);
                Promo p5 = new Promo(PromoType.TYPE_5, 4, 2017, 3, 8);

                list.put(p1.getKey(), p1);
                list.put(p2.getKey(), p2);
                list.put(p3.getKey(), p3);
                list.put(p4.getKey(), p4);
                list.put(p5.getKey(), p5);
                promoByDate = list;

                List<Promo> newList = new ArrayList<>();
                newList.add(p1);
                newList.add(p2);
                newList.add(p3);
                newList.add(p4);
                newList.add(p5);
                promoList = newList;

                loadPromos();
            }
        }

        /**
         * Needs initPromos to have run. The new promo goes into all three collections; then
         * activePromos drops every promo dated before today, which can include the new one, and
         * the rest is stored. For example one TYPE_2 promo with percent 1 is stored as
         * "[1-1-year-month-day]".
         */
        public static void addPromo(int promoType, int value, int year, int month, int day) {
            Promo p = new Promo(promoType, value, year, month, day);
            promoByDate.put(p.getKey(), p);
            promoList.add(p);
            activePromos.add(p);
            for (int i = 0; i < activePromos.size(); ++i) {
                Promo promo = activePromos.get(i);
                long date = promo.getKey();
                GregorianCalendar cal = new GregorianCalendar();
                long now = Promo.toKey(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
                if (date < now) {
                    activePromos.remove(i);
                    // Removal shifts later elements left, so the index is stepped back to check
                    // the element that moved into slot i.
                    --i; // removed item
                }
            }
            UserPrefs prefs = AppGlobal.getInstance().preferences;
            // List.toString gives "[a, b]" with ", " separators, which is exactly what loadPromos
            // strips and splits; an empty list gives "[]".
            prefs.extraText = activePromos.toString();
            if (prefs.extraText.isEmpty()) {
                prefs.extraText = "[]";
            }
            SharedPreferences.Editor editor = prefs.prefs.edit();
            editor.putString("sprom", prefs.extraText);
            editor.apply();
        }

        /**
         * True when any premium SKU, promo SKUs included, has a purchased record.
         */
        public static boolean hasPremium(Inventory inventory) {
            boolean owned = false;
            for (final String sku : premiumSkus) {
                Purchase p = inventory.getPurchase(sku);
                if (p != null && Promotions.isPurchased(p)) {
                    owned = true;
                }
            }
            // A stored grant (promo code) counts; the flag's unwritten default (true) does not.
            owned = owned || AppGlobal.getInstance().preferences.prefs.getBoolean("up", false);
            return owned;
        }

        public static boolean isPurchased(Purchase purchase) {
            // Only purchaseState 0 counts as purchased; null gives false.
            return ((purchase != null) && (purchase.purchaseState == 0));
        }

        public static int currentPromoType() {
            GregorianCalendar cal = new GregorianCalendar();
            long key = Promo.toKey(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
            // put in initPromos, loadPromos and addPromo replaces any promo with the same date
            // key, so here the last one stored for a day wins.
            Promo promo = promoByDate.get(key);
            return (promo != null) ? promo.percent : 0;
        }

        public static boolean hasRemoveAds(Inventory inventory) {
            Purchase p = inventory.getPurchase(removeAdsSkus[0]);
            boolean purchased = ((p != null) && isPurchased(p));
            // Also true when the stored remove-ads flag is set, even if the inventory has no
            // record.
            purchased = purchased || AppGlobal.getInstance().preferences.isUar();
            return purchased;
        }

        public static String currentPremiumSku() {
            int index = currentPromoType();
            return premiumSkus[index];
        }

        public static String defaultPremiumSku() {
            return premiumSkus[0];
        }

        public static String removeAdsSku() {
            return removeAdsSkus[0];
        }

        private static void loadPromos() {
            UserPrefs prefs = AppGlobal.getInstance().preferences;
            // Reads "sprom" only while extraText is empty, with "[]" as the default. Stripping the
            // brackets from "[]" leaves one empty string, which the isEmpty check skips, so no
            // promo is added.
            if (prefs.extraText.isEmpty()) {
                prefs.extraText = prefs.prefs.getString("sprom", "[]");
            }
            String[] arr = prefs.extraText.replace("[", "").replace("]", "").split(", ");
            List<Promo> promos = new ArrayList<>();
            for (String p : arr) {
                if (!p.isEmpty()) {
                    promos.add(new Promo(p));
                }
            }
            activePromos = promos;
            // Loaded promos also join the date map and the list, which must already exist.
            for (Promo p : promos) {
                promoByDate.put(p.getKey(), p);
                promoList.add(p);
            }
        }

        /**
         * Returns a copy in which, from index 44 onward, each ASCII letter is shifted back by the
         * next scrambleKey entry, cycling through the key and wrapping within a to z while keeping
         * case; other characters stay as they are. With an entry of 3, 'c' gives ofs 96, below
         * 'a', so revOfs is 0 and ofs is 122, that is 'z'.
         */
        public static String decodeSku(String encoded) {
            StringBuilder decoded = new StringBuilder(encoded);
            char chr;
            int i = 44, shift = 0; // skip, decode from pos 44
            while (i < encoded.length()) {
                if (shift >= scrambleKey.length) {
                    shift = 0; // start again
                }
                char charTxt = encoded.charAt(i);
                int key = -scrambleKey[shift];
                char lower = Character.toLowerCase(charTxt);
                if (lower >= 'a' && lower <= 'z') {
                    // Java's % keeps the sign of key, so key % 26 lies between -25 and 25, and one
                    // wrap in either direction brings ofs back into 97 to 122.
                    int ofs = key % 26 + lower;
                    if (ofs > 122) {
                        // ofs > 'z'
                        ofs -= 122; // offset from 'z'
                        ofs = 97 + (ofs - 1); // offset from 'a'
                    }
                    if (ofs < 97) {
                        // ofs < 'a'
                        int revOfs = 97 - ofs - 1; // reverse 'a'
                        ofs = 122 - revOfs; // 'z' - revert offset
                    }
                    chr = (char) ofs;
                    if (lower != charTxt) {
                        // Is upper
                        chr = Character.toUpperCase(chr);
                    }
                } else {
                    chr = charTxt;
                }
                decoded.setCharAt(i, chr);
                ++i;
                ++shift;
            }
            return decoded.toString();
        }
    }
}
