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
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Dialog with a message, an optional title, a positive button and an optional negative button.
 * Every outcome reaches the hosting activity as an int through IMDResultHandler.
 */
public final class MessageDialogFragment extends DialogFragment {
    private String message;
    private String title;
    private int resultCode;
    private View titleLayout;

    /**
     * Static factory for creating a new message with single call.
     * @param att Activity calling this dialog, assumed that it implements IMDResultHandler interface.
     * @param typeInt Type of dialog
     * @param title Title string if needed
     * @param message Message to be shown
     * @param resultCode result code passed back to activity when click occurs
     * @return Own instance
     */
    public static MessageDialogFragment show(FragmentActivity att, int typeInt, String title, String message, int resultCode) {
        FragmentTransaction ft = att.getSupportFragmentManager().beginTransaction();
        MessageDialogFragment fragment;

        // Create and show the dialog.
        Fragment prev = att.getSupportFragmentManager().findFragmentByTag("MDFragment");
        // An existing message dialog under "MDFragment" is returned as is. The new type, title,
        // message and result code are not applied to it; only later setter calls change it. Other
        // dialogs use the same tag (ReportWordDialogFragment), so only a MessageDialogFragment is
        // reused.
        if(prev instanceof MessageDialogFragment) {
            fragment = (MessageDialogFragment) prev;
        } else {
            ft.addToBackStack(null);

            fragment = new MessageDialogFragment();
            // build arguments
            Bundle args = fragment.getArguments();
            args = args != null ? args : new Bundle();
            // The type is stored zero-based and mapped back through MessageDialogType.values() in
            // onCreate. For example, TYPE_CONFIRM (2) is stored as 1 and read back as values()[1]
            // = 2, so typeInt must be 1 or 2.
            args.putInt("mdType", typeInt - 1);
            args.putString("dTitle", title);
            args.putString("dMessage", message);
            args.putInt("retResult", resultCode);
            // assign arguments
            fragment.setArguments(args);

            try {
                fragment.show(ft, "MDFragment");
            } catch(IllegalStateException ise) {
                // dialog could not be shown, so return the dialog result immediately
                IMDResultHandler resultHandler = (IMDResultHandler)att;
                // The activity is cast without a check here, so it must implement IMDResultHandler
                // or this throws ClassCastException.
                resultHandler.onMessageDialogResult(resultCode);
            }
        }
        // Call set text methods afterwards to enable updating mechanism
        return fragment;
    }

    // non-static methods used for dynamic configuration
    public final void setPositiveText(String text) {
        // While the view exists the button is updated directly. The text is also kept so
        // onCreateView and onSaveInstanceState carry it across recreation; null or empty text
        // leaves the layout's own label.
        if(positiveButton != null) {
            positiveButton.setText(text);
        }
        positiveText = text;
    }

    public final void setNegativeButton(String text, int resultCode) {
        // With a live view the button is tagged and shown at once; text and visibility are also
        // remembered for onCreateView. The result code is stored in both cases so it is saved
        // in onSaveInstanceState.
        if(negativeButton != null) {
            negativeButton.setText(text);
            negativeButton.setTag(resultCode);
            negativeButton.setVisibility(View.VISIBLE);
        }
        // show button after recreation
        negativeVisible = true;
        negativeText = text;
        this.negativeResultCode = resultCode;
    }


    /** One-listener, one-dialog instance composition */
    static final class MessageDialogClickListener implements View.OnClickListener {
        MessageDialogFragment dialog;

        public MessageDialogClickListener(MessageDialogFragment mdf) {
            this.dialog = mdf;
        }

        /**
         * Called when a view has been clicked.
         *
         * @param v The view that was clicked.
         */
        public final void onClick(View v) {
            // dialog is null after onDestroyView, so clicks arriving once the view is gone do
            // nothing.
            if(dialog != null) {
                Button btn = (Button) v;
                dialog.dismiss(); // call after dialog is still alive !
                // The button tag holds the result code: resultCode on the positive button,
                // negativeResultCode on the negative one.
                dialog.resultHandler.onMessageDialogResult((int)btn.getTag());
            }
        }
    }

    /** Callback interface definition */
    public interface IMDResultHandler {
        void onMessageDialogResult(int retCode);
    }

    /**
     * Pseudo-enum type definition
     */
    public final static class MessageDialogType {
        public static final int TYPE_INFO = 1;
        public static final int TYPE_CONFIRM = 2;

        /** Helper cache values */
        private final static int[] TYPES = {TYPE_INFO, TYPE_CONFIRM};
        /**
         * Returns a copy so callers cannot alter the cached array that onCreate indexes.
         */
        public static int[] values() {
            return TYPES.clone();
        }

        protected MessageDialogType(){}
    }

    // Instance members
    private IMDResultHandler resultHandler;
    private TextView messageView;
    private ImageView iconView;
    private TextView titleView;
    private Button positiveButton;
    private Button negativeButton;
    private MessageDialogClickListener clickListener;
    private String negativeText;
    private String positiveText;
    private int negativeResultCode;
    private boolean negativeVisible;
    private int messageType;

    // Methods
    @Override
    public final void onAttach(Context att) {
        super.onAttach(att);
        // Fails early, naming the activity in the message, if it does not implement
        // IMDResultHandler.
        try
        {
            resultHandler = (IMDResultHandler) att;
        } catch(ClassCastException cce) {
            throw new ClassCastException(att.toString()
                    + " must implement IMDResultHandler");
        }
    }

    /**
     * Cancelling reports the same code as the positive button (resultCode), not
     * negativeResultCode.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        // return result here !
        resultHandler.onMessageDialogResult(resultCode);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set style of the dialog
        final int style = 1;
        final int theme = R.style.AppTheme_Dialog_Alert;

        Bundle args = getArguments();
        title = args.getString("dTitle");
        message = args.getString("dMessage");
        resultCode = args.getInt("retResult");
        // Arguments are required here, and show always sets them. An mdType outside 0..1 throws
        // ArrayIndexOutOfBoundsException.
        messageType = MessageDialogType.values()[args.getInt("mdType")];

        setStyle(style, theme);

        clickListener = new MessageDialogClickListener(this);

        // restore persistent state here
        if(savedInstanceState != null) {
            // Only values the setters change at runtime are restored; title, message and result
            // code come from the arguments each time. Keys must match onSaveInstanceState.
            negativeVisible = savedInstanceState.getBoolean("si1");
            negativeText = savedInstanceState.getString("si2");
            positiveText = savedInstanceState.getString("si3");
            negativeResultCode = savedInstanceState.getInt("si0");
        }
    }


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int layoutId = R.layout.dialog_message;

        View view = inflater.inflate(layoutId, container, false);

        positiveButton = (Button) view.findViewById(R.id.md_positiveButton);
        messageView = (TextView) view.findViewById(R.id.md_message);
        negativeButton = (Button) view.findViewById(R.id.md_negativeButton);
        titleView = (TextView) view.findViewById(R.id.md_title);
        iconView = (ImageView) view.findViewById(R.id.md_icon);
        titleLayout = view.findViewById(R.id.dialog_title_bar);

        // An empty or missing title hides the whole title bar and shows the icon instead.
        if(title == null || title.isEmpty()) {
            // hide title if is empty
            iconView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
            titleLayout.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
            iconView.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.VISIBLE);
        }

        messageView.setText(message);

        // assign listeners
        positiveButton.setOnClickListener(clickListener);
        negativeButton.setOnClickListener(clickListener);
        // assign tags for identification
        negativeButton.setTag(negativeResultCode);
        positiveButton.setTag(resultCode);

        // show negative button only if it was configured
        if(negativeVisible) {
            negativeButton.setText(negativeText);
            negativeButton.setVisibility(View.VISIBLE);
        } else {
            negativeButton.setVisibility(View.GONE);
        }

        if(positiveText != null && !positiveText.isEmpty()) {
            positiveButton.setText(positiveText);
        }

        return view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Detaches the listener from this fragment so it holds no reference after the view is
        // destroyed.
        if(clickListener != null)
            clickListener.dialog = null;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save necessary values after bound, starting with view
        outState.putBoolean("si1", negativeVisible);
        outState.putString("si2", negativeText);
        outState.putInt("si0", negativeResultCode);
        outState.putString("si3", positiveText);
    }

    @Override
    public final void onStart() {
        super.onStart();
    }
}
