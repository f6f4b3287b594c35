/*
 * Lets the user report a problem with a word (wrong word, translation, image, phoneme or sound),
 * sends the report to a server, and tells the hosting activity through ReportWordResultHandler
 * whether it was accepted. The static show method stores the media id, word, translation and
 * phoneme in the fragment arguments; onCreate reads them and builds the spinner labels.
 * onCreateView wires a spinner listener, a comment text watcher and a button listener that all
 * switch on the same spinner positions 0 to 4. On submit, ReportButtonListener builds a
 * ReportRequest for the selected type, and sendReport hands it to a ReportWordTask whose
 * postReport fills in a GET URL and treats only HTTP 202 as success. A cancel through onCancel, a
 * failed show, a failed task or any other response code reports false.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ReportWordDialogFragment extends DialogFragment {

    // interface through which the fragment notifies the calling activity of a dialog box action result
    public interface ReportWordResultHandler {
        // notifies the calling activity of the report submit result
        void onReportWordDialogResult(boolean reportSent);
    }

    // container for a word report request
    static final class ReportRequest {
        /**
         * One report's values; the fields map one-to-one onto the query parameters filled in by
         * postReport.
         */
        final int mediaId;
        final String languageCode;
        final String errorCode;
        final String word;
        final String comment;
        final String data;
        final String uid;

        ReportRequest(int mediaId, String languageCode, String errorCode, String word, String comment, String data) {
            this.mediaId = mediaId;
            this.languageCode = languageCode;
            this.errorCode = errorCode;
            this.word = word;
            this.comment = comment;
            this.data = data;
            // The uid is read from the global preferences when the request is built, not passed in
            // by the caller.
            uid = AppGlobal.getInstance().preferences.uid;
        }
    }

    // report word asynchronous task
    static final class ReportWordTask extends BackgroundTask {
        /**
         * A weak reference, so a running task does not keep the activity alive; if the activity
         * has been collected, the result is dropped.
         */
        final WeakReference<ReportWordResultHandler> handlerRef;

        public ReportWordTask(ReportWordResultHandler handler) {
            handlerRef = new WeakReference<>(handler);
        }

        // sends the report to the server
        private static Boolean postReport(ReportRequest... reports) {
            // Declared outside the try so the finally block can disconnect whatever was opened,
            // even when connect or getResponseCode throws.
            HttpURLConnection urlConnection = null;
            try {
                // create url using report data
                ReportRequest r = reports[0];
                String baseReportUrl = "http://www.vendor.example/report/report.php?media_id=?&lang_code=?&error_code=?&db_word=?&data=?&comment=?&uid=?&submit=submit";
                StringBuilder reportUrlBuilder = new StringBuilder(baseReportUrl);
                // The first "?" is the query-string separator after report.php, so the search is
                // repeated to land on the media_id placeholder.
                int currentParamIndex = baseReportUrl.indexOf("?");
                currentParamIndex = baseReportUrl.indexOf("?", currentParamIndex + 1);
                // Each step swaps one "?" for a value, then searches on from just past its start,
                // filling the placeholders in template order: media_id, lang_code, error_code,
                // db_word, data, comment, uid; for example media_id=? with id 42 becomes
                // media_id=42.
                reportUrlBuilder.replace(currentParamIndex, currentParamIndex + 1, Integer.toString(r.mediaId));
                currentParamIndex = reportUrlBuilder.indexOf("?", currentParamIndex + 1);
                // Uri.encode escapes "?" along with other reserved characters, so an inserted
                // value is never mistaken for the next placeholder.
                reportUrlBuilder.replace(currentParamIndex, currentParamIndex + 1, Uri.encode(r.languageCode));
                currentParamIndex = reportUrlBuilder.indexOf("?", currentParamIndex + 1);
                reportUrlBuilder.replace(currentParamIndex, currentParamIndex + 1, Uri.encode(r.errorCode));
                currentParamIndex = reportUrlBuilder.indexOf("?", currentParamIndex + 1);
                reportUrlBuilder.replace(currentParamIndex, currentParamIndex + 1, Uri.encode(r.word));
                currentParamIndex = reportUrlBuilder.indexOf("?", currentParamIndex + 1);
                reportUrlBuilder.replace(currentParamIndex, currentParamIndex + 1, Uri.encode(r.data));
                currentParamIndex = reportUrlBuilder.indexOf("?", currentParamIndex + 1);
                reportUrlBuilder.replace(currentParamIndex, currentParamIndex + 1, Uri.encode(r.comment));
                currentParamIndex = reportUrlBuilder.indexOf("?", currentParamIndex + 1);
                reportUrlBuilder.replace(currentParamIndex, currentParamIndex + 1, Uri.encode(r.uid));
                String reportUrl = reportUrlBuilder.toString();
                URL url = new URL(reportUrl);

                // create url connection
                urlConnection = (HttpURLConnection) url.openConnection();
                // All report data travels in the query string; no request body is written.
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                // check for the accepted server response (signifying the word report has been accepted)
                return urlConnection.getResponseCode() == 202;
            } catch (IOException e) {
                // I/O failures are wrapped in an unchecked exception instead of returning false,
                // so a network error does not produce a normal result.
                throw new RuntimeException(e);
            } finally {
                if (urlConnection != null) {
                    // Releases the connection on both success and failure.
                    urlConnection.disconnect();
                }
            }
        }

        // notifies activity result handler that the report word task has failed
        @Override
        public final void onFailed(Exception e) {
            super.onFailed(e);
            // get() returns null once the activity has been garbage collected, in which case
            // nobody is told of the failure.
            if (handlerRef.get() != null) {
                handlerRef.get().onReportWordDialogResult(false);
            }
        }

        // notifies activity result handler of the report word task result
        @Override
        public final void onResult(Object result) {
            // The result is the Boolean from postReport: true only for a 202 response.
            Boolean reportSent = (Boolean) result;
            super.onResult(reportSent);
            if (handlerRef.get() != null) {
                handlerRef.get().onReportWordDialogResult(reportSent);
            }
        }

        @Override
        public final Object doInBackground(Object[] params) {
            // The cast needs the params array to be a ReportRequest[], which is what sendReport
            // builds.
            return postReport((ReportRequest[]) params);
        }
    }

    /**
     * The order of these strings fixes spinner positions 0 to 4, which the text watcher,
     * ReportSpinnerListener and ReportButtonListener all switch on; reordering it changes which
     * report type each position sends.
     */
    private static final int[] optionStringIds = {
            R.string.dialog_report_word_option_wrong_english_word,
            R.string.dialog_report_word_option_wrong_word_translation,
            R.string.dialog_report_word_option_wrong_image,
            R.string.dialog_report_word_option_wrong_pronunciation_phoneme,
            R.string.dialog_report_word_option_wrong_pronunciation_audio,
    };

    private Spinner reportTypeSpinner;
    private ReportButtonListener buttonListener;
    private ReportSpinnerListener spinnerListener;

    // labels whose text is altered based on the spinner's currently selected option
    private TextView promptLabel;
    /**
     * Holds the comment and suggestion inputs; it is hidden for the image and sound types, which
     * send no comment.
     */
    private View inputContainer;

    private EditText commentInput;
    private EditText suggestionInput;

    private Button submitButton;
    private Button cancelButton;

    /**
     * Localized labels built once in onCreate, in optionStringIds order.
     */
    private String[] spinnerItems;

    /**
     * Copied from the fragment arguments in onCreate.
     */
    private int mediaId;
    private String word;
    /**
     * Holds the phoneme argument already wrapped in square brackets.
     */
    private String phoneme;
    private String translation;

    // callback interface object obtained from the calling activity
    ReportWordResultHandler resultHandler;

    // display the dialog on a specified activity
    public static void show(FragmentActivity activity, int mediaId, String word, String translation, String phoneme) {
        // The transaction is begun first so that removing an older dialog and showing the new one
        // happen in one commit.
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment existingWordDialog = activity.getSupportFragmentManager().findFragmentByTag("MDFragment");
        if (existingWordDialog != null) {
            // drop the report dialog that is already shown
            ft.detach(existingWordDialog);
            ft.remove(existingWordDialog);
        }
        // The back stack entry lets a back press undo this whole transaction, including the
        // removal of the old dialog.
        ft.addToBackStack(null);
        ReportWordDialogFragment rwDialogFrag = new ReportWordDialogFragment();
        // A newly constructed fragment has no arguments yet, so a fresh Bundle is made.
        Bundle args = rwDialogFrag.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        AppGlobal.getInstance();
        // These keys are shared with onCreate; translation goes under dfrw_ba3 and phoneme under
        // dfrw_ba2, so both sides must change together.
        args.putInt("dfrw_ba0", mediaId);
        args.putString("dfrw_ba1", word);
        args.putString("dfrw_ba3", translation);
        args.putString("dfrw_ba2", phoneme);
        rwDialogFrag.setArguments(args);
        try {
            rwDialogFrag.show(ft, "MDFragment");
        }
        catch (IllegalStateException e) {
            // can't commit fragment transactions after activity state has been saved,
            // gracefully notify activity observer that report word dialog failed
            ((ReportWordResultHandler)activity).onReportWordDialogResult(false);
        }
    }

    // send the report to server using a background task
    private void sendReport(ReportRequest report) {
        // A new task is created for each report and given the activity handler, so the result
        // reaches the activity even though the dialog is already dismissed.
        new ReportWordTask(resultHandler).execute(new ReportRequest[]{report});
    }

    // validate and bind result handler interface
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // Bound here so onCancel and ReportWordTask can call it; an activity without the interface
        // fails at attach time with a descriptive exception.
        try {
            resultHandler = (ReportWordResultHandler) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IRWResultHandler");
        }
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // A cancel (back press, since outside touches are disabled in onCreateView) sends nothing
        // and reports false.
        resultHandler.onReportWordDialogResult(false);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get parsed args
        Bundle args = getArguments();
        // The keys match those written by show.
        mediaId = args.getInt("dfrw_ba0");
        word = args.getString("dfrw_ba1");
        // Wrapped in brackets once here; for example kat becomes "[kat]", which serves as the
        // phoneme hint and as part of the wrong_phoneme report.
        phoneme = "[" + args.getString("dfrw_ba2") + "]";
        translation = args.getString("dfrw_ba3");

        setStyle(STYLE_NO_TITLE, R.style.AppTheme_Dialog_Base);

        buttonListener = new ReportButtonListener(this);
        spinnerListener = new ReportSpinnerListener(this);

        // construct report types
        spinnerItems = new String[optionStringIds.length];
        for (int i = 0; i < optionStringIds.length; i++) {
            // Resources are resolved through the attached activity, so this runs in onCreate
            // rather than at construction.
            spinnerItems[i] = getResources().getString(optionStringIds[i]);
        }
        // The first two labels name the item in question, for example the wrong-word label
        // followed by " (" + word + ")".
        spinnerItems[0] += " (" + word + ")";
        spinnerItems[1] += " (" + translation + ")";
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Outside touches are ignored, so the dialog closes only through its buttons or back, and
        // back goes through onCancel.
        getDialog().setCanceledOnTouchOutside(false);
        View v = inflater.inflate(R.layout.dialog_report_word, container, false);

        // init all control references
        submitButton = (Button)v.findViewById(R.id.dialog_report_word_submit_button);
        cancelButton = (Button)v.findViewById(R.id.cancel);
        promptLabel = (TextView)v.findViewById(R.id.dialog_report_word_prompt_label);
        inputContainer = v.findViewById(R.id.dialog_report_word_input_layout);
        reportTypeSpinner = (Spinner)v.findViewById(R.id.dialog_report_word_report_types);

        submitButton.setText(R.string.control_button_submit_report);
        // Tags tell ReportButtonListener which button was pressed: 1 submits and 2 cancels.
        submitButton.setTag(1);
        cancelButton.setTag(2);

        submitButton.setOnClickListener(buttonListener);
        cancelButton.setOnClickListener(buttonListener);

        suggestionInput = (EditText)v.findViewById(R.id.dialog_report_word_suggestion_input);
        commentInput = (EditText)v.findViewById(R.id.dialog_report_word_input);

        // setup spinner
        final ArrayAdapter<String> dropdownArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.item_spinner, spinnerItems);
        dropdownArrayAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        // The listener is set before the adapter and the initial selection, so the selection of
        // position 0 reaches ReportSpinnerListener and sets up the first type's prompt.
        reportTypeSpinner.setOnItemSelectedListener(spinnerListener);
        reportTypeSpinner.setAdapter(dropdownArrayAdapter);
        reportTypeSpinner.setSelection(0);

        // disable submit button (comment field must not be empty)
        submitButton.setEnabled(false);

        // deal with editable text change
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public final void afterTextChanged(Editable editable) {
            }

            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, including the setText("") that ReportSpinnerListener
                // performs on each selection, which disables submit for types 0, 1 and 3.
                switch (reportTypeSpinner.getSelectedItemPosition()) {
                    case 0:
                    case 1:
                    case 3:
                        // enable submit button if the comment is non-empty
                        submitButton.setEnabled(s.toString().length() != 0);
                        break;
                    case 2:
                    case 4:
                        // these report types need no input
                        break;
                }
            }
        });
        return v;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Clears the back-references; both listeners check for null, so events after the view is
        // gone are ignored.
        if (buttonListener != null) {
            buttonListener.fragment = null;
        }
        if (spinnerListener != null) {
            spinnerListener.fragment = null;
        }
    }

    @Override
    public final void onStart() {
        // Only defers to DialogFragment, which shows the dialog in its own onStart.
        super.onStart();
    }

    // handler for report word dialog buttons
    static final class ReportButtonListener implements View.OnClickListener {
        /**
         * The owning fragment, cleared to null by onDestroyView.
         */
        ReportWordDialogFragment fragment;

        public ReportButtonListener(ReportWordDialogFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(View v) {
            if (fragment != null) {
                Button button = (Button) v;
                // close the dialog
                fragment.dismiss();
                // Tag 1 is submit and tag 2 is cancel, as set in onCreateView; the cancel path
                // reports nothing to the activity, because dismiss does not call onCancel.
                switch ((int)button.getTag()) {
                    case 1:
                        // user has submitted the report
                        String language = AppGlobal.getInstance().preferences.getLangCode();
                        String data;
                        String comment;
                        ReportRequest currentReport;
                        switch (fragment.reportTypeSpinner.getSelectedItemPosition()) {
                            case 0:
                                // wrongEnglishWord
                                comment = fragment.commentInput.getText().toString();
                                data = fragment.suggestionInput.getText().toString();
                                // The comment comes from the main input and data from the
                                // suggestion input; the error code string identifies the report
                                // type to the server.
                                currentReport = new ReportRequest(fragment.mediaId, language, "wrong_word", fragment.word, comment, data);
                                fragment.sendReport(currentReport);
                                break;
                            case 1:
                                // wrongWordTranslation (English)
                                comment = fragment.commentInput.getText().toString();
                                data = fragment.suggestionInput.getText().toString();
                                currentReport = new ReportRequest(fragment.mediaId, "en", "wrong_translation", fragment.translation, comment, data);
                                fragment.sendReport(currentReport);
                                break;
                            case 2:
                                // wrongImage
                                data = fragment.suggestionInput.getText().toString();
                                // Image and sound reports send an empty comment, matching the
                                // hidden input container for these types.
                                currentReport = new ReportRequest(fragment.mediaId, "en", "wrong_image", fragment.translation, "", data);
                                fragment.sendReport(currentReport);
                                break;
                            case 3: {
                                // wrongPhoneme
                                comment = fragment.commentInput.getText().toString();
                                data = fragment.suggestionInput.getText().toString();
                                // The phoneme already has brackets, so translation cat with
                                // phoneme kat sends the word "cat[kat]".
                                String phonemeWord = fragment.translation + fragment.phoneme;
                                currentReport = new ReportRequest(fragment.mediaId, "en", "wrong_phoneme", phonemeWord, comment, data);
                                fragment.sendReport(currentReport);
                                break;
                            }
                            case 4:
                                // wrongSound
                                data = fragment.suggestionInput.getText().toString();
                                currentReport = new ReportRequest(fragment.mediaId, "en", "wrong_sound", fragment.translation, "", data);
                                fragment.sendReport(currentReport);
                                break;
                            default:
                                Log.e("MDFragment", "reportWord >> invalid spinner position");
                                break;
                        }
                        // Submit is disabled after every submit, whatever the type.
                        fragment.submitButton.setEnabled(false);
                        break;
                    case 2:
                        // user has cancelled the report
                        break;
                }
            }
        }
    }

    // handler for report word dialog spinner items
    static final class ReportSpinnerListener implements AdapterView.OnItemSelectedListener {
        ReportWordDialogFragment fragment;

        public ReportSpinnerListener(ReportWordDialogFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (fragment != null) {
                boolean disableSubmitButton = false;
                // Clearing the comment on every selection fires the text watcher with empty text
                // before the switch below sets the final button state.
                fragment.commentInput.setText("");
                switch (position) {
                    case 0:
                        // wrongEnglishWord
                        fragment.promptLabel.setText(fragment.getString(R.string.dialog_report_word_prompt_correction));
                        // The hint shows the word being reported, in parentheses.
                        fragment.commentInput.setHint("(" + fragment.word + ")");
                        fragment.inputContainer.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        // wrongWordTranslation (English)
                        fragment.promptLabel.setText(fragment.getString(R.string.dialog_report_word_prompt_correction));
                        fragment.commentInput.setHint("(" + fragment.translation + ")");
                        fragment.inputContainer.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        // wrongImage
                        fragment.inputContainer.setVisibility(View.GONE);
                        // Hiding the container leaves only the submit and cancel controls for this
                        // type.
                        disableSubmitButton = true;
                        break;
                    case 3:
                        // wrongPhoneme
                        fragment.promptLabel.setText(fragment.getString(R.string.dialog_report_word_prompt_comment));
                        // The hint is the bracketed phoneme built in onCreate.
                        fragment.commentInput.setHint(fragment.phoneme);
                        fragment.inputContainer.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        // wrongSound
                        fragment.inputContainer.setVisibility(View.GONE);
                        disableSubmitButton = true;
                        break;
                    default:
                        Log.e("MDFragment", "reportWord >> invalid spinner position");
                        disableSubmitButton = true;
                        break;
                }
                // The flag is passed straight to setEnabled: it is true for positions 2, 4 and the
                // default case, so those types can be submitted without text, and false for 0, 1
                // and 3, which stay disabled until the text watcher sees a comment.
                fragment.submitButton.setEnabled(disableSubmitButton);
            }
        }

        @Override
        public final void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
