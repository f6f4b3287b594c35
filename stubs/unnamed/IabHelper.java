package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the in-app billing helper (the billing sample's IabHelper over the store's billing
 * service), which cannot be had here. It answers as a store where nothing was bought: setup
 * succeeds once the billing service connects, the inventory lists every asked item with its price
 * (PRICE) and no purchase, and every purchase flow ends unbought (user cancelled). Only a test may
 * change that, by putting SKUs in testOwnedSkus: the inventory then reports them purchased and a
 * purchase flow for one of them ends bought. Nothing in the app sets testOwnedSkus. The licence
 * key is taken as the real helper takes it and not used: no purchase here needs verifying.
 * BillingManager binds the service itself and reads and clears the public fields.
 */
public final class IabHelper {
    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface OnInventoryListener {
        void onInventoryResult(IabResult result, Inventory inventory);
    }

    public interface OnPurchaseListener {
        void onPurchaseResult(IabResult result, Purchase purchase);
    }

    /** The price the stand-in store shows for every item. */
    public static final String PRICE = "$2.99";
    /** Test hook: SKUs the stand-in store reports as bought. */
    public static final Set<String> testOwnedSkus = Collections.synchronizedSet(new HashSet<String>());

    public Context context;
    public boolean debugLogging;
    public String debugTag = "IabHelper";
    public boolean setupDone;
    public boolean disposed;
    public ServiceConnection serviceConnection;
    public IBinder service;
    public OnPurchaseListener purchaseListener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
    }

    /** Told by the billing service binding; setup is done when the service connects. */
    public static final class SetupServiceConnection implements ServiceConnection {
        private final IabHelper helper;
        private final OnSetupFinishedListener listener;

        public SetupServiceConnection(IabHelper helper, OnSetupFinishedListener listener) {
            this.helper = helper;
            this.listener = listener;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (helper.disposed)
                return;
            helper.logDebug("Billing service connected.");
            helper.service = binder;
            helper.setupDone = true;
            if (listener != null)
                listener.onSetupFinished(new IabResult(IabResult.RESULT_OK, "Setup successful."));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            helper.logDebug("Billing service disconnected.");
            helper.service = null;
        }
    }

    public void checkNotDisposed() {
        if (disposed)
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    private void checkSetupDone(String operation) {
        if (!setupDone)
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    public void logDebug(String msg) {
        if (debugLogging)
            Log.d(debugTag, msg);
    }

    /** Binds the billing service again, as setup did. */
    public void reconnect() {
        checkNotDisposed();
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void queryInventoryAsync(final List<String> skus, final OnInventoryListener listener) {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        final Inventory inventory = new Inventory();
        for (String sku : skus) {
            inventory.details.put(sku, new OwnedItem(sku, PRICE));
            if (testOwnedSkus.contains(sku))
                inventory.purchases.put(sku, new Purchase(sku, 0));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed)
                    listener.onInventoryResult(new IabResult(IabResult.RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /**
     * The store's purchase screen is not there: the flow ends on the main thread, bought only for
     * a SKU in testOwnedSkus, else cancelled by the user.
     */
    public void launchPurchaseFlow(Activity act, final String sku, int requestCode, OnPurchaseListener listener, String extraData) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        logDebug("Launching purchase flow for " + sku);
        purchaseListener = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                OnPurchaseListener l = purchaseListener;
                purchaseListener = null;
                if (l == null)
                    return;
                if (testOwnedSkus.contains(sku))
                    l.onPurchaseResult(new IabResult(IabResult.RESULT_OK, "Success"), new Purchase(sku, 0));
                else
                    l.onPurchaseResult(new IabResult(IabResult.RESULT_USER_CANCELED, "User canceled."), null);
            }
        });
    }

    /** No store screen is started, so no activity result is the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
