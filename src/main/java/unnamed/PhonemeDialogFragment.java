/*
 * Asks the user whether to use phonemes for the current profile's language and stores the answer
 * in the global preferences. show replaces any fragment already under the tag with a fresh
 * instance, and onCreate builds the one click listener that onCreateView attaches to both buttons;
 * the button tags 1 and 2 choose the stored setting. Any answer, and a cancel too, turns the
 * dialog off in preferences, and dismissal tells the host activity through
 * PhonemeDialogEventHandler while that handler is still set.
 */
package unnamed;

import android.app.Activity;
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

public final class PhonemeDialogFragment extends DialogFragment {

    /**
     * Needed to receive callbacks from this dialog fragment.
     */
    public interface PhonemeDialogEventHandler {

        /**
         * Called from onDismiss, so it fires after a button press and after a cancel alike, as
         * long as onDestroyView has not yet cleared the handler.
         */
        void onPhonemeDialogClosed();
    }

    /**
     * Static factory.
     * @param activity Activity creating this dialog
     */
    public static void show(FragmentActivity activity) {
        final String tag = "PDFragment";

        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(tag);

        // The old fragment is detached and removed in the same transaction that shows the new one,
        // so only one fragment remains under the tag.
        if(prev != null) {
            ft.detach(prev);
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // no reusing here, each time new instance
        PhonemeDialogFragment fragment = new PhonemeDialogFragment();
        // show the dialog
        try {
            // show commits the transaction; once the activity state is saved this throws, and then
            // no dialog appears and no callback is made.
            fragment.show(ft, tag);
        } catch(IllegalStateException ise) {
            // ignored
        }
    }

    /** Listener and handler composition */
    static final class PhonemeDialogClickListener implements View.OnClickListener {
        PhonemeDialogFragment dialog;

        public PhonemeDialogClickListener(PhonemeDialogFragment fdf) {
            this.dialog = fdf;
        }

        /**
         * Called when a view has been clicked.
         *
         * @param v The view that was clicked.
         */
        @SuppressWarnings("SwitchStatementWithTooFewBranches")
        public final void onClick(View v) {
            Button btn = (Button) v;
            // onCreateView stored the tag as an Integer (1 positive, 2 negative), so the cast
            // unboxes it.
            int tag = (int)btn.getTag();
            // This runs before the switch, so it happens for every tag, including any that the
            // switch does not match.
            AppGlobal.getInstance().preferences.disablePhonemeDialog();

            switch (tag) {
                case 1: // yes
                    AppGlobal.getInstance().preferences.setUsePhonemes(true);
                    break;

                case 2: // no
                    AppGlobal.getInstance().preferences.setUsePhonemes(false);
                    break;
            }

            // Dismissing last keeps the preference writes ahead of onDismiss, which reports the
            // close to the activity.
            dialog.dismiss(); // must be after dialog code
        }
    }

    // Instance members
    private PhonemeDialogEventHandler resultHandler;
    private Button positiveButton;
    private Button negativeButton;
    private PhonemeDialogClickListener clickListener;

    @Override
    public final void onAttach(Activity att) {
        super.onAttach(att);

        try
        {
            resultHandler = (PhonemeDialogEventHandler) att;
        } catch(ClassCastException e) {
            throw new ClassCastException(att.toString()
                    + " must implement IPhonemeDialogEventHandler");
        }
    }

    /**
     * A cancel disables the dialog but leaves the phoneme setting unchanged.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        // simple, just exit
        AppGlobal.getInstance().preferences.disablePhonemeDialog();
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.AppTheme_Dialog_Alert);
        clickListener = new PhonemeDialogClickListener(this);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_phoneme, container, false);
        // assign view components to Java objects for easy access
        positiveButton = (Button) view.findViewById(R.id.phoneme_pb);
        negativeButton = (Button) view.findViewById(R.id.phoneme_nb);

        // set tags appropriately
        positiveButton.setTag(1);
        negativeButton.setTag(2);

        // set onclick listeners
        positiveButton.setOnClickListener(clickListener);
        negativeButton.setOnClickListener(clickListener);

        // messages etc
        TextView tv = (TextView)view.findViewById(R.id.msg_text);
        String langIso = AppGlobal.getInstance().preferences.getLangCode();
        // The message names the language of the current profile, looked up by its ISO code.
        String label = Language.GameTypeUtil.findByKey(AppGlobal.getInstance().profileManager.languages, langIso).label;
        // The phoneme_dialog_message string takes the language label as its only format argument.
        String msg = String.format(getString(R.string.phoneme_dialog_message), label);
        tv.setText(msg);
        view.findViewById(R.id.note_text);

        return view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // just in case, release handler
        if(clickListener != null)
            clickListener.dialog = null;

        // With the handler cleared here, an onDismiss that arrives afterwards skips the close
        // callback.
        if(resultHandler != null) {
            resultHandler = null;
        }
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The null check covers the case where onDestroyView has already released the handler.
        if(resultHandler != null) {
            resultHandler.onPhonemeDialogClosed();
        }
    }
}
