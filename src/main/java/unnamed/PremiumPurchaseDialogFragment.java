/*
 * Offers the premium purchase in a dialog and reports the user's choice to the host activity. show
 * drops any fragment under the "PDFragment" tag and shows a new instance; onAttach takes the
 * activity as PremiumPurchaseResultHandler, and onCreateView fills in the title, a message that
 * depends on the current promotion, and two buttons tagged 1 and 2 that share one click listener.
 * Only the positive button produces a callback; the negative button and a cancel just close the
 * dialog.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Purchase dialog fragment
 */
public final class PremiumPurchaseDialogFragment extends DialogFragment {

    /** Callback interface for purchases */
    public interface PremiumPurchaseResultHandler {
        /**
         * Called only from the positive button, after the dialog is dismissed, and always with
         * placement DIALOG.
         */
        void onPurchasePremiumSelected(Game.PlacementType placement);
    }

    /**
     * Static factory for creating a new dialog with single call.
     *
     * @param att Activity calling this dialog, assumed that it implements IWLDResultHandler interface.
     */
    public static void show(FragmentActivity att) {
        FragmentTransaction ft = att.getSupportFragmentManager().beginTransaction();
        PremiumPurchaseDialogFragment fragment;

        // Create and show the dialog.
        Fragment prev = att.getSupportFragmentManager().findFragmentByTag("PDFragment");
        // PhonemeDialogFragment.show uses the same tag string, so showing this dialog removes a
        // phoneme dialog under that tag, and the reverse.
        if (prev != null) {
            ft.detach(prev);
            ft.remove(prev);
        }

        ft.addToBackStack(null);
        fragment = new PremiumPurchaseDialogFragment();
        // build arguments
        Bundle args = fragment.getArguments();
        // A newly constructed fragment has no arguments, so an empty Bundle is set; nothing in
        // this class reads it back.
        args = args != null ? args : new Bundle();
        // assign arguments
        fragment.setArguments(args);

        try {
            // If the activity state is already saved, show throws and the dialog is skipped with
            // no callback.
            fragment.show(ft, "PDFragment");
        } catch (IllegalStateException ise) {
            // ignored
        }
    }

    /**
     * One-listener, one-dialog instance composition
     */
    static final class PremiumPurchaseClickListener implements View.OnClickListener {
        PremiumPurchaseDialogFragment dialog;

        public PremiumPurchaseClickListener(PremiumPurchaseDialogFragment mdf) {
            this.dialog = mdf;
        }

        /**
         * Called when a view has been clicked.
         *
         * @param v The view that was clicked.
         */
        public final void onClick(View v) {
            // onDestroyView sets dialog to null, so a click arriving after the view is gone does
            // nothing.
            if (dialog != null) {
                Button btn = (Button) v;
                int tag = (int) btn.getTag();
                dialog.dismiss(); // call after dialog is still alive !
                // Tag 2 only dismisses; tag 1 dismisses and then calls onPurchasePremiumSelected
                // on the activity.
                if (tag == 1) {
                    // purchase
                    dialog.resultHandler.onPurchasePremiumSelected(Game.PlacementType.DIALOG);
                }
            }
        }
    }

    private Button positiveButton;
    private Button negativeButton;
    private PremiumPurchaseClickListener clickListener;
    private PremiumPurchaseResultHandler resultHandler;

    // Methods
    @Override
    public final void onAttach(Context att) {
        super.onAttach(att);
        try {
            resultHandler = (PremiumPurchaseResultHandler) att;
        } catch (ClassCastException cce) {
            throw new ClassCastException(att.toString()
                    + " must implement IWLDResultHandler");
        }
    }

    /**
     * Left empty, so a cancel sends no callback, just like the negative button.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set style of the dialog
        final int style = 1;
        final int theme = 2131427630;

        setStyle(style, theme);

        clickListener = new PremiumPurchaseClickListener(this);
    }


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int layoutId = 2130968666;
        // Only outside touches are blocked; back can still cancel, which reaches the empty
        // onCancel.
        getDialog().setCanceledOnTouchOutside(false); // don't close on outside touch

        View view = inflater.inflate(layoutId, container, false);
        final TextView viewById = (TextView) view.findViewById(R.id.md_title);
        viewById.setText(2131296417);

        BillingManager premiumManager = AppGlobal.getInstance().soundManager;
        // Type 0 selects the plain message. Any other type looks up its label, and a null label
        // falls back to the same plain message; a non-null label is inserted into the promo string
        // with String.format.
        int offerValue = BillingManager.Promotions.currentPromoType();
        String message;
        if (offerValue == 0) {
            message = premiumManager.appContext.getString(2131296317);
        } else {
            String label = BillingManager.Promotions.getPromoTextForType(premiumManager.appContext, offerValue);
            message = label == null ? premiumManager.appContext.getString(2131296317)
                    : String.format(premiumManager.appContext.getString(2131296414), label);
        }
        ((TextView)view.findViewById(R.id.msg)).setText(message);

        positiveButton = (Button) view.findViewById(R.id.md_positiveButton);
        negativeButton = (Button) view.findViewById(R.id.md_negativeButton);

        positiveButton.setText(2131296416);
        // The shared listener tells the buttons apart only by these tags: 1 for positive, 2 for
        // negative.
        positiveButton.setTag(1);
        negativeButton.setTag(2);
        negativeButton.setText(2131296415);

        // assign listeners
        positiveButton.setOnClickListener(clickListener);
        negativeButton.setOnClickListener(clickListener);

        return view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Disconnects the listener so late clicks are ignored by its null check.
        if (clickListener != null)
            clickListener.dialog = null;
    }

    @Override
    public final void onStart() {
        super.onStart();
    }
}
