/*
 * Runs a store screen that offers a premium purchase and a remove-ads purchase through the
 * BillingManager held by AppGlobal as soundManager. onCreate binds the views and starts billing
 * setup. onIABSetupFinished then asks for existing purchases, and onHasPurchased fills in the
 * prices and hides rows for items already owned. A premium purchase first runs
 * CheckMediafilesDialog and launches the billing flow only on its SUCCESS result, while remove-ads
 * launches the flow at once; outcomes come back through the listener callbacks. Result dialogs
 * wait in pendingDialog until the activity is resumed, and pendingDialog and purchaseInProgress
 * survive recreation through the saved instance state.
 */
package com.norvotix.base;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import unnamed.AndroidUtils;
import unnamed.Analytics;
import unnamed.AppGlobal;
import unnamed.BillingManager;
import unnamed.CheckMediafilesDialog;
import unnamed.Game;
import unnamed.MessageDialogFragment;

public class StoreActivity extends AppCompatActivity implements BillingManager.PremiumPurchaseListener,
        BillingManager.InventoryListener, BillingManager.RAPurchaseListener, BillingManager.SetupListener,
        CheckMediafilesDialog.CheckMediafilesResultHandler, MessageDialogFragment.IMDResultHandler
{
    /**
     * Integer constants for the two purchase kinds; startPurchase switches on them, and they are
     * passed as the storeItem argument of the result dialog.
     */
    public static final class PurchaseType
    {
        public static final int PREMIUM = 1;
        public static final int REMOVE_ADS = 2;

        private static final int[] VALUES =
        {
                PREMIUM,
                REMOVE_ADS
        };

        public static int[] values()
        {
            // Returns a copy, so callers cannot change the shared array.
            return VALUES.clone();
        }

        protected PurchaseType()
        {
        }
    }

    TextView premiumPriceView;
    TextView removeAdsPriceView;
    ImageView saleIconView;
    TextView originalPriceView;

    Button premiumButton;
    Button removeAdsButton;

    View containerView;
    View promoView;

    /**
     * Set when a purchase result arrives while the activity is not resumed; onResume then shows
     * the dialog.
     */
    private boolean pendingDialog;
    /**
     * True from onResumeFragments until onSaveInstanceState, and gates both dialog display and the
     * automatic purchase start in onHasPurchased.
     */
    private boolean resumed;
    private boolean firstResume;
    /**
     * Keeps the startIAB automatic start from launching the premium flow a second time, including
     * after recreation.
     */
    private boolean purchaseInProgress;

    /**
     * Hides both purchase rows; used when premium is owned or when inventory fails with the update
     * flag set.
     */
    private void hidePurchaseViews()
    {
        hideRestoreViews();

        premiumButton.setVisibility(View.INVISIBLE);
        originalPriceView.setVisibility(View.INVISIBLE);
        premiumPriceView.setVisibility(View.INVISIBLE);
        saleIconView.setVisibility(View.INVISIBLE);
    }

    /**
     * A dialog is shown only while resumed; otherwise the flag is left for onResume, which
     * rebuilds the outcome from preferences because the success value passed here is not kept.
     */
    private void showPurchaseDialog(boolean success, int storeItem)
    {
        if(resumed)
        {
            pendingDialog = false;

            String message = getString(success ? R.string.promo_purchase_success : R.string.promo_purchase_fail);
            MessageDialogFragment.show(this, MessageDialogFragment.MessageDialogType.TYPE_INFO, "", message, storeItem);
        }
        else
        {
            pendingDialog = true;
        }
    }

    private void hideRestoreViews()
    {
        removeAdsButton.setVisibility(View.INVISIBLE);
        removeAdsPriceView.setVisibility(View.INVISIBLE);
    }

    /**
     * If billing.helper is null, a remove-ads tap does nothing. An IllegalStateException from
     * launchPurchaseFlow is logged and not rethrown, so the button simply has no effect.
     */
    final void startPurchase(final int purchaseType)
    {
        switch (purchaseType)
        {
            case PurchaseType.PREMIUM:
                purchaseInProgress = true;
                CheckMediafilesDialog.show(this);
                break;
            case PurchaseType.REMOVE_ADS:
            {
                BillingManager billing = AppGlobal.getInstance().soundManager;
                if (billing.helper != null)
                {
                    // A weak reference lets BillingManager call onRAPurchaseResult or
                    // onRAPurchaseError without keeping a finished activity alive.
                    billing.raListener = new WeakReference<>(this);
                    try
                    {
                        // Request code 1043 marks remove-ads, against 1042 for premium;
                        // onActivityResult hands both back to the BillingManager.
                        billing.helper.launchPurchaseFlow(this, BillingManager.Promotions.removeAdsSku(), 1043, billing, "");
                    }
                    catch (IllegalStateException ex)
                    {
                        Analytics.logException(ex, false);
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The BillingManager sees every result first, so purchase flows started here complete;
        // only results it does not handle reach the superclass.
        boolean handled = AppGlobal.getInstance().soundManager.handleActivityResult(requestCode, resultCode, data);
        if (!handled)
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        AndroidUtils.overrideTransitionBack(this);
    }

    @Override
    public void onCheckMediafilesDialogResult(int result)
    {
        // UNREACHABLE and FAILED show an error dialog with storeItem -1; SUCCESS launches the
        // premium flow; any other result does nothing.
        if (result == CheckMediafilesDialog.CheckMediafilesResult.UNREACHABLE)
        {
           MessageDialogFragment.show(this, MessageDialogFragment.MessageDialogType.TYPE_CONFIRM,
                   getResources().getString(R.string.promo_purchase_error_title), getResources().getString(R.string.promo_purchase_error_internet), -1);
        }
        else if (result == CheckMediafilesDialog.CheckMediafilesResult.SUCCESS)
        {
            BillingManager billing = AppGlobal.getInstance().soundManager;
            if (billing.helper == null)
            {
                // With no helper, the premium flow is not started and the user gets no dialog.
                Log.w("iabm", "startPremiumPurchaseFlow >> helper already dismissed");
            }
            else
            {
                Log.i("iabm", "startPremiumPurchaseFlow >> starting purchase flow for " + BillingManager.Promotions.currentPremiumSku());
                // Registered before the launch so the BillingManager can report to
                // onPremiumPurchaseResult or onPremiumPurchaseError.
                billing.premiumListener = new WeakReference<>(this);
                try
                {
                    billing.helper.launchPurchaseFlow(this, BillingManager.Promotions.currentPremiumSku(), 1042, billing, "");
                }
                catch (IllegalStateException ex)
                {
                    Analytics.logException(ex, false);
                }
            }
        }
        else if (result == CheckMediafilesDialog.CheckMediafilesResult.FAILED)
        {
           MessageDialogFragment.show(this, MessageDialogFragment.MessageDialogType.TYPE_CONFIRM,
                   getResources().getString(R.string.promo_purchase_error_title), getResources().getString(R.string.premium_info_not_downloaded), -1);
        }
	}

    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
        AndroidUtils.applyLocale(this);
		setContentView(R.layout.store);

		if (savedInstanceState != null)
		{
            // Keys match those written in onSaveInstanceState.
            pendingDialog = savedInstanceState.getBoolean("showPP");
            purchaseInProgress = savedInstanceState.getBoolean("pip");
		}
		else
		{
			pendingDialog = false;
			purchaseInProgress = false;
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		premiumPriceView = (TextView) findViewById(R.id.premiumPrice);
        originalPriceView = (TextView) findViewById(R.id.originalPrice);
        saleIconView = (ImageView) findViewById(R.id.saleIcon);

		premiumButton = (Button) findViewById(R.id.premiumButton);

		removeAdsPriceView = (TextView) findViewById(R.id.removeAdsPrice);
		removeAdsButton = (Button) findViewById(R.id.removeAdsButton);

        containerView = findViewById(R.id.container);
        promoView = findViewById(R.id.iconsContainer);

        // Draws the pre-sale price struck through; without an active promo it is hidden just
        // below.
        originalPriceView.setPaintFlags(originalPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        AppGlobal.getInstance();
        // there is no active promo so we hide the original price on a special background
        if (!BillingManager.isPromoActive())
        {
            saleIconView.setVisibility(View.GONE);
            originalPriceView.setVisibility(View.GONE);
        }

        premiumButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startPurchase(PurchaseType.PREMIUM);
            }
        });

        removeAdsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startPurchase(PurchaseType.REMOVE_ADS);
            }
        });

        // Setup reports back asynchronously through onIABSetupFinished or onIABSetupError.
        AppGlobal.getInstance().soundManager.startSetup(this, this);
	}

    @Override
    public void onHasPurchased(int premiumPurchaseResult, int removeAdsState)
    {
        boolean allPurchased = true;

        // Prices fall back to an empty string when the BillingManager has no matching purchase
        // object.
        if (premiumPurchaseResult != BillingManager.PurchaseState.RESULT_3)
        {
            BillingManager billing = AppGlobal.getInstance().soundManager;
            String premiumPrice = billing.currentPurchase != null ? billing.currentPurchase.price
                    : "";

            String originalPrice = billing.premiumPurchase != null ? billing.premiumPurchase.price
                    : "";

            premiumPriceView.setText(premiumPrice);
            // The original price is passed through htmlToSpanned, so it may contain markup.
            originalPriceView.setText(AndroidUtils.htmlToSpanned(originalPrice));

            // Covers the case where the activity resumed before setup was done, so
            // onResumeFragments could not start the purchase itself.
            if (getIntent().getBooleanExtra("startIAB", false) && !purchaseInProgress && resumed)
            {
                purchaseInProgress = true;
                startPurchase(PurchaseType.PREMIUM);
            }
        }

        if (removeAdsState != BillingManager.ProductState.STATE_3)
        {
            BillingManager billing = AppGlobal.getInstance().soundManager;
            String removeAdsPrice = billing.removeAdsPurchase != null ? billing.removeAdsPurchase.price
                    : "";

            removeAdsPriceView.setText(removeAdsPrice);
        }

        // a previous purchase exists so we hide the entire view
        if (premiumPurchaseResult != BillingManager.PurchaseState.RESULT_3 && !AppGlobal.getInstance().preferences.isUpdateFlag())
        {
            allPurchased = false;
        }

        if (allPurchased)
        {
            hidePurchaseViews();
        }
        else
        {
            boolean onlyRemoveAdsPurchased = removeAdsState == BillingManager.ProductState.STATE_3 || AppGlobal.getInstance().preferences.isUar();

            if (onlyRemoveAdsPurchased)
            {
                hideRestoreViews();
            }
        }
    }

    @Override
    public void onIABSetupError(Exception ex)
    {
        Analytics.logException(ex, false);
    }

    @Override
    public void onIABSetupFinished()
    {
        // Results arrive in onHasPurchased.
        AppGlobal.getInstance().soundManager.checkPurchases(this, true);
    }

    @Override
    public void onInventoryError(Exception ex)
    {
        Analytics.logException(ex, false);

        // Without inventory, the stored preference flags decide which rows to hide.
        if (AppGlobal.getInstance().preferences.isUpdateFlag())
        {
            hidePurchaseViews();
        }
        else if (AppGlobal.getInstance().preferences.isUar())
        {
            hideRestoreViews();
        }
    }

    @Override
    public void onMessageDialogResult(int messageDialogType) { }

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
		switch (item.getItemId())
		{
			case android.R.id.home:
				// RESULT_OK is set before finish so the caller receives it.
				setResult(RESULT_OK);
				finish();
				AndroidUtils.overrideTransitionBack(this);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onPremiumPurchaseError(Exception ex)
    {
        Analytics.logException(ex, false);
        Analytics.logUserAction(Analytics.ActionId.PURCHASE, "no");
        showPurchaseDialog(false, PurchaseType.PREMIUM);
    }

    @Override
    public void onPremiumPurchaseResult(boolean success)
    {
        if(success)
        {
            // The pSource extra holds a Game.PlacementType ordinal and defaults to SETTINGS; the
            // value becomes the analytics event for a successful purchase.
            String event = Game.PlacementType.values()[getIntent().getIntExtra("pSource", Game.PlacementType.SETTINGS.ordinal())].toString();
            Analytics.logUserAction(Analytics.ActionId.PURCHASE, event);
            // A successful premium purchase hides both rows, since hidePurchaseViews also hides
            // the remove-ads row.
            hidePurchaseViews();
        }

        showPurchaseDialog(success, PurchaseType.PREMIUM);
    }

    @Override
    public void onRAPurchaseError(Exception ex)
    {
        Analytics.logException(ex, false);
        Analytics.logUserAction(Analytics.ActionId.PURCHASE, "no");
        showPurchaseDialog(false, PurchaseType.REMOVE_ADS);
    }

    @Override
    public void onRAPurchaseResult(boolean success)
    {
        if(success)
        {
            String event = Game.PlacementType.values()[getIntent().getIntExtra("pSource", Game.PlacementType.SETTINGS.ordinal())].toString();
            Analytics.logUserAction(Analytics.ActionId.PURCHASE, event);
            // Only the remove-ads row is hidden, so premium stays on offer.
            hideRestoreViews();
        }

        showPurchaseDialog(success, PurchaseType.REMOVE_ADS);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (pendingDialog)
        {
            // Premium wins when both flags are set; success is true if either flag is set,
            // otherwise a failure dialog for REMOVE_ADS is shown.
            boolean premiumPurchased = AppGlobal.getInstance().preferences.isUpdateFlag();
            boolean successfulPurchase = premiumPurchased || AppGlobal.getInstance().preferences.isUar();
            showPurchaseDialog(successfulPurchase, premiumPurchased ? PurchaseType.PREMIUM : PurchaseType.REMOVE_ADS);
        }
    }

    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();

        if (!firstResume)
        {
            resumed = true;

            // The automatic start needs setupDone; if setup finishes later, onHasPurchased starts
            // the purchase instead.
            boolean pendingPurchase = getIntent().getBooleanExtra("startIAB", false);
            if (!purchaseInProgress && pendingPurchase &&
                    (AppGlobal.getInstance().soundManager.setupDone))
            {
                purchaseInProgress = true;
                startPurchase(PurchaseType.PREMIUM);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Cleared before state is saved, so results that arrive afterwards are deferred instead of
        // showing a dialog.
        resumed = false;
        outState.putBoolean("showPP", pendingDialog);
        outState.putBoolean("pip", purchaseInProgress);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Analytics.trackScreen(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Analytics.initTracker();
    }
}
