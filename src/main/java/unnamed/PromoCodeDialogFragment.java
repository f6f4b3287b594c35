/*
 * Lets the user enter a promo code, checks it with an HTTP request and reports the outcome to the
 * host activity as a PromoCodeResult. show adds the dialog only when nothing is tagged "pcf";
 * onCreateView wires an EditText whose length gates the apply button, plus two buttons tagged 1
 * and 2 handled by one PromoCodeClickListener. Apply starts a PromoCodeCheckTask that holds the
 * dialog and handler only through weak references and, on result or failure, calls returnResult to
 * dismiss and notify. Cancel, by button or by cancelling the dialog, reports PCR_CANCELED
 * directly.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;

public final class PromoCodeDialogFragment extends DialogFragment {
    /**
     * Order matters: checkPromoCode reads the HTTP status as 512 plus the ordinal, so 512 is
     * PCR_CANCELED, 513 PCR_INVALID, 514 PCR_UNLOCK_LEVELS, 515 PCR_PREMIUM and 516
     * PCR_NO_INTERNET; reordering the constants changes how responses map.
     */
    public enum PromoCodeResult {
        PCR_CANCELED,
        PCR_INVALID,
        PCR_UNLOCK_LEVELS,
        PCR_PREMIUM,
        PCR_NO_INTERNET
    }

    /** Callback interface for promo code results */
    public interface PromoCodeDialogResultHandler {
        void onPromoCodeDialogResult(PromoCodeResult result);
    }

    /**
     * Static factory showing the promo code dialog unless it is already shown.
     * @param att Activity calling this dialog, assumed that it implements PromoCodeDialogResultHandler interface.
     */
    public static void show(FragmentActivity att) {
        FragmentTransaction ft = att.getSupportFragmentManager().beginTransaction();
        PromoCodeDialogFragment fragment;

        // Create and show the dialog.
        if(att.getSupportFragmentManager().findFragmentByTag("pcf") == null) {
            // Reached only when no "pcf" fragment exists, so a second call while the dialog is up
            // begins a transaction but never uses it.
            ft.addToBackStack(null);

            fragment = new PromoCodeDialogFragment();

            try {
                // show commits the transaction; after the state is saved this throws, and the
                // swallowed exception means no dialog and no callback.
                fragment.show(ft, "pcf");
            } catch(IllegalStateException ise) {
                // ignored
            }
        }
    }

    /** One-listener, one-dialog instance composition */
    static final class PromoCodeClickListener implements View.OnClickListener {
        PromoCodeDialogFragment dialog;

        public PromoCodeClickListener(PromoCodeDialogFragment mdf) {
            this.dialog = mdf;
        }

        /**
         * Called when a view has been clicked.
         * @param v The view that was clicked.
         */
        public final void onClick(View v) {
            // dialog is null once onDestroyView has run, so clicks after that are ignored.
            if(dialog != null) {
                // The keyboard is hidden for either button, before a dismiss can remove the view
                // whose window token it needs.
                dialog.hideKeyboard();
                Button btn = (Button) v;
                int tag = (int)btn.getTag();
                if(tag == 1) {
                    // apply
                    String pc = dialog.codeInput.getText().toString();
                    // The apply button is off while the check runs; the text watcher turns it on
                    // again only when the text changes to another 10-character value.
                    dialog.positiveButton.setEnabled(false);
                    // do task, weak ref is used
                    new PromoCodeCheckTask(dialog.resultHandler, dialog).execute(new String[]{pc});
                } else if(tag == 2) {
                    // cancel, dismiss
                    dialog.dismiss();
                    // Dismiss first, then PCR_CANCELED, the same order as returnResult.
                    dialog.resultHandler.onPromoCodeDialogResult(PromoCodeResult.PCR_CANCELED);
                }
            }
        }
    }

    /**
     * doInBackground returns the PromoCodeResult from checkPromoCode, and onResult casts its
     * argument back to PromoCodeResult before handing it to the dialog.
     */
    static final class PromoCodeCheckTask extends BackgroundTask {
        final WeakReference<PromoCodeDialogResultHandler> handlerRef;
        final WeakReference<PromoCodeDialogFragment> dialogRef;

        public PromoCodeCheckTask(PromoCodeDialogResultHandler resultHandler, PromoCodeDialogFragment promoCodeDialogFragment) {
            // Weak references let the activity and fragment be collected while a request is
            // pending; if the fragment is gone, onResult and onFailed drop the outcome.
            handlerRef = new WeakReference<>(resultHandler);
            dialogRef = new WeakReference<>(promoCodeDialogFragment);
        }

        private PromoCodeResult checkPromoCode(String... strings) {
            HttpURLConnection urlConnection = null;
            // Only the first string is used; it is URL-encoded as UTF-8 into the query.
            String promoCode = strings[0];
            try {
                String surl = "https://www.vendor-site.example/download/promocode/check_promo_code.php?pc="
                        + URLEncoder.encode(promoCode, "UTF-8");
                // check if should try to connect if NETWORK INTERFACE is valid
                boolean isAvail = Connectivity.isNetworkConnected(dialogRef.get().getContext());
                // The host is resolved and probed only when a network is connected; a failure at
                // any of the three steps returns PCR_NO_INTERNET before any connection is opened.
                if(isAvail) {
                    // if so, try to resolve host
                    InetAddress address = Connectivity.resolveHost("www.vendor-site.example");
                    isAvail = address != null && Connectivity.isReachable(address);
                }

                if (!isAvail) {
                    return PromoCodeResult.PCR_NO_INTERNET;
                }

                // both are available, try to connect
                URL url = new URL(surl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                int responseCode = urlConnection.getResponseCode();
                // result is encoded as status code 512 + result ordinal
                if(responseCode >= 512) {
                    // For example, 514 gives index 2, PCR_UNLOCK_LEVELS; 517 gives index 5, past
                    // the five constants, so like any status below 512 it falls through to
                    // PCR_CANCELED.
                    if((responseCode - 512) < PromoCodeResult.values().length) {
                        return PromoCodeResult.values()[responseCode - 512];
                    }
                }
            }
            catch (IOException e)
            {
                // A failed connect or read leaves doInBackground as an unchecked exception instead
                // of a result.
                throw new RuntimeException(e);
            }
            finally
            {
                // Runs on every path, so a connection that was opened is closed whether a result
                // came back or an exception was thrown.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            return PromoCodeResult.PCR_CANCELED;
        }

        @Override
        public void onFailed(Exception ex) {
            super.onFailed(ex);
            // Any failure is reported as PCR_CANCELED, but only while the fragment still exists.
            if(dialogRef.get() != null) {
                dialogRef.get().returnResult(PromoCodeResult.PCR_CANCELED);
            }
        }

        @Override
        public void onResult(Object result) {
            // call super to perform dispose
            super.onResult(result);

            if(dialogRef.get() != null) {
                // A null result would pass through the cast and reach the activity as null.
                dialogRef.get().returnResult((PromoCodeResult) result);
            }
        }

        @Override
        public Object doInBackground(Object[] objects) {
            return checkPromoCode((String[])objects);
        }
    }

    /**
     * Dismisses before calling back; the task's result and failure paths both end here, while
     * cancel paths report on their own.
     */
    void returnResult(PromoCodeResult result) {
        dismiss(); // call after dialog is still alive !
        resultHandler.onPromoCodeDialogResult(result);
    }


    // Instance members
    private PromoCodeDialogResultHandler resultHandler;
    private Button positiveButton;
    private Button negativeButton;
    private EditText codeInput;
    private PromoCodeClickListener clickListener;

    private void hideKeyboard() {
        // Uses the window token of the fragment's root view, so it needs both the activity and the
        // view to still exist.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    // Methods
    @Override
    public final void onAttach(Context att) {
        super.onAttach(att);
        try
        {
            resultHandler = (PromoCodeDialogResultHandler) att;
        } catch(ClassCastException cce) {
            throw new ClassCastException(att.toString()
                    + " must implement IRWResultHandler");
        }
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // The keyboard is hidden first, since a cancel closes the dialog without going through the
        // click listener.
        hideKeyboard();
        // return result here !
        resultHandler.onPromoCodeDialogResult(PromoCodeResult.PCR_CANCELED);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set style of the dialog
        int style = 1;
        int theme = R.style.AppTheme_Dialog_Alert;

        Bundle args = getArguments();

        setStyle(style, theme);

        clickListener = new PromoCodeClickListener(this);
    }


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = R.layout.dialog_promo_code;
        getDialog().setCanceledOnTouchOutside(false); // don't close on outside touch

        View view = inflater.inflate(layoutId, container, false);

        positiveButton = (Button) view.findViewById(R.id.md_positiveButton);
        negativeButton = (Button) view.findViewById(R.id.md_negativeButton);
        codeInput = (EditText) view.findViewById(R.id.promo_code_text);

        positiveButton.setText(R.string.promo_code_apply);
        positiveButton.setTag(1);
        negativeButton.setTag(2);

        // assign listeners
        positiveButton.setOnClickListener(clickListener);
        negativeButton.setOnClickListener(clickListener);

        // Stays disabled until the watcher below sees a text of exactly 10 characters.
        positiveButton.setEnabled(false);

        // only a complete code of 10 characters can be applied
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only an exact length of 10 enables apply: 9 or 11 characters leave it disabled.
                positiveButton.setEnabled(s.toString().length() == 10);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        codeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus forces the soft keyboard open; losing focus hides it again.
                if(hasFocus){
                    codeInput.requestFocus();
                    final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(codeInput, InputMethodManager.SHOW_FORCED);
                }
                else {
                    hideKeyboard();
                }
            }
        });
        return view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if(clickListener != null)
            clickListener.dialog = null;
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // try to force
        codeInput.post(new Runnable() {
            @Override
            public void run() {
                codeInput.requestFocus();
                final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(codeInput, InputMethodManager.SHOW_FORCED);
            }
        });
    }
}
