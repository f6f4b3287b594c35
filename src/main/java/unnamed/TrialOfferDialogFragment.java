/*
 * Shows a trial offer dialog and reports to the hosting activity, through TrialOfferResultHandler,
 * whether the offer was accepted or renounced. show adds the fragment only if none is tagged
 * "TDFragment" and stores a day count in the arguments; onCreate reads it into days, and
 * onCreateView builds the message from the promotion text for that count. Both buttons share one
 * listener that dismisses the dialog and dispatches on the button tag, while a cancel or a failed
 * show counts as renouncing.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public final class TrialOfferDialogFragment extends DialogFragment {

    // interface through which the fragment notifies the calling activity of a dialog box action result
    public interface TrialOfferResultHandler {
        void onTrialDialogOfferAccepted();
        void onTrialDialogOfferRenounced();
    }

    private View.OnClickListener clickListener;
    private TrialOfferResultHandler resultHandler;

    // offer value passed through the dialog arguments
    private int days;

    // display the dialog on a specified activity
    public static void show(FragmentActivity activity) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        // Only one offer dialog is shown at a time.
        if (activity.getSupportFragmentManager().findFragmentByTag("TDFragment") == null) {
            ft.addToBackStack(null);
            TrialOfferDialogFragment frag = new TrialOfferDialogFragment();
            Bundle args = frag.getArguments();
            if (args == null) {
                args = new Bundle();
            }
            args.putInt("ba0", 5);
            frag.setArguments(args);
            try {
                frag.show(ft, "TDFragment");
            }
            catch (IllegalStateException e) {
                // can't commit fragment transactions after activity state has been saved,
                // gracefully notify activity observer that trial offer dialog failed (the user has renounced the offer)
                ((TrialOfferResultHandler)activity).onTrialDialogOfferRenounced();
            }
        }
    }

    // validate and bind result handler interface
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Bound here so onCancel and the button listener can call it; an activity without the
            // interface fails at attach time with a descriptive exception.
            resultHandler = (TrialOfferResultHandler) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement IMDResultHandler");
        }
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // A back press counts as renouncing; outside touches are disabled in onCreateView.
        resultHandler.onTrialDialogOfferRenounced();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        days = getArguments().getInt("ba0");
        // setStyle has to run here, before the dialog is created.
        setStyle(1, R.style.AppTheme_Dialog_Base);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(false);
        View v = inflater.inflate(R.layout.dialog_trial_offer, container, false);

        // init all control references
        Button b = (Button)v.findViewById(R.id.ok);
        // Tag 1 marks accept and tag 0 renounce; the shared listener switches on these values.
        b.setTag(1);
        Button cb = (Button)v.findViewById(R.id.cancel);
        cb.setTag(0);
        clickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Button button = (Button)v;
                // dismiss the dialog
                dismiss();
                // Dismiss runs before the callback and does not trigger onCancel, so each button
                // click reports exactly one result.
                switch ((int)button.getTag()) {
                    case 0:
                        // user has cancelled the purchase offer
                        resultHandler.onTrialDialogOfferRenounced();
                        break;
                    case 1:
                        // user has accepted the offer
                        resultHandler.onTrialDialogOfferAccepted();
                        break;
                }
            }
        };
        b.setOnClickListener(clickListener);
        cb.setOnClickListener(clickListener);

        TextView titleText = (TextView)v.findViewById(R.id.dialog_title);
        titleText.setText(R.string.custom_dialog_title_congratulations);

        TextView infoText = (TextView)v.findViewById(R.id.trial_dialog_text1);
        // The promotion text for days is inserted into trial_offer_text1, and the combined string
        // is parsed as HTML into styled text.
        infoText.setText(AndroidUtils.htmlToSpanned(getString(R.string.trial_offer_text1, BillingManager.Promotions.getPromoTextForType(getContext(), days))));

        TextView infoText2 = (TextView)v.findViewById(R.id.dialog_message);
        infoText2.setText(R.string.trial_offer_text2);

        b.setText(R.string.control_button_purchase);
        cb.setText(R.string.control_button_renounce);
        return v;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
    }
}
