/*
 * Shows a modal unlock dialog. showDialog packs counts, an icon, a return code and a 1-based type
 * into the arguments, and onCreate unpacks them. onCreateView then builds a progress display and
 * picks one of four layout variants. Every option button carries an integer tag, and clicks flow
 * through ButtonClickListener to onOptionClicked. That method dismisses the dialog and reports a
 * result to the hosting activity through UnlockResultHandler, which the activity must implement
 * (checked in onAttach).
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.plus.PlusOneButton;

import java.util.Locale;

public final class UnlockDialogFragment extends DialogFragment {
    private Button leftButton;
    private Button rightButton;

    private TextView currentCountText;
    private TextView neededCountText;
    private ImageView iconView;
    private ProgressBar progressBar;

    private UnlockResultHandler resultHandler;
    private ButtonClickListener clickListener;
    private PlusOneButton plusOneButton;

    /**
     * Passed back unchanged as the resultCode for most outcomes.
     */
    private int retResult;
    private int stCurrent;
    private int stNeeded;
    private int drawableId;
    /**
     * One of the DialogType constants, 1 to 4, restored from the 0-based index kept in the
     * arguments.
     */
    private int dialogType;

    /**
     * Does nothing if a fragment tagged DialogFragmentUnlock already exists, so repeated calls do
     * not stack dialogs. dialogTypeId must be 1 to 4, because it is stored minus one and used as
     * an array index in onCreate.
     */
    public static void showDialog(FragmentActivity activity, int current, int needed, int drawableId, int retResult, int dialogTypeId) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment dialogFragment = activity.getSupportFragmentManager().findFragmentByTag("DialogFragmentUnlock");
        if (dialogFragment == null) {
            ft.addToBackStack(null);
            UnlockDialogFragment dialog = new UnlockDialogFragment();
            Bundle args = dialog.getArguments();
            if (args == null) {
                args = new Bundle();
            }
            args.putInt("retResult", retResult);
            args.putInt("stCurrent", current);
            args.putInt("stNeeded", needed);
            args.putInt("drawableId", drawableId);
            // Example: type 3 is stored as 2, and DialogType.values()[2] is TYPE_THREE.
            args.putInt("dialog type", dialogTypeId - 1);
            dialog.setArguments(args);
            dialog.show(ft, "DialogFragmentUnlock");
        }
    }

    // ===========================================================
    // Static inner types - constants
    // ===========================================================
    public static final class DialogType {
        public static final int TYPE_FOUR = 4;
        public static final int TYPE_ONE = 1;
        public static final int TYPE_THREE = 3;
        public static final int TYPE_TWO = 2;
        private static final int[] VALUES = new int[]{TYPE_ONE, TYPE_TWO, TYPE_THREE, TYPE_FOUR};

        public static int[] values() {
            // Returns a copy so callers cannot change the shared table that onCreate indexes into.
            return (int[]) VALUES.clone();
        }

        protected DialogType() {
        }
    }

    public static interface UnlockResultHandler {
        /**
         * result is an UnlockResult constant; resultCode is the retResult given to showDialog,
         * except for the like branch.
         */
        void onUnlockDialogResult(int result, int resultCode);
    }

    public static final class UnlockResult {
        public static final int CANCEL = 1;
        public static final int FACEBOOK_LIKE = 3;
        public static final int FIFTH_OPTION = 6;
        public static final int FIRST_OPTION = 2;
        public static final int FOURTH_OPTION = 5;
        public static final int THIRD_OPTION = 4;
        private static final int[] VALUES = new int[]{CANCEL, FIRST_OPTION, FACEBOOK_LIKE, THIRD_OPTION, FOURTH_OPTION, FIFTH_OPTION};

        protected UnlockResult() {
        }
    }

    // Handles a click on one of the dialog options, identified by the view's tag
    private void onOptionClicked(View v) {
        // Each tag reports the constant one above it: tag 1 gives FIRST_OPTION (2), 3 gives
        // THIRD_OPTION (4), 4 gives FOURTH_OPTION (5) and 5 gives FIFTH_OPTION (6). Any other tag
        // is ignored.
        switch ((Integer) v.getTag()) {
            case UnlockResult.FIRST_OPTION /*2*/:
                // Tag 2 opens an external page and records the like if the prompt is still
                // pending. It then reports FACEBOOK_LIKE with a fixed resultCode of 2 instead of
                // retResult and logs the action.
                AndroidUtils.openUrl("https://www.facebook.com/ExampleLanguageApp", getActivity());
                if (AppGlobal.getInstance().preferences.shouldShowLikePrompt()) {
                    AppGlobal.getInstance().preferences.setFacebookLiked();
                }
                // In every branch, dismiss is requested before the handler is called.
                dismiss();
                this.resultHandler.onUnlockDialogResult(UnlockResult.FACEBOOK_LIKE, 2);
                Analytics.logUserAction(Analytics.ActionId.LIKE, "yes");
                return;
            case UnlockResult.FACEBOOK_LIKE /*3*/:
                dismiss();
                this.resultHandler.onUnlockDialogResult(UnlockResult.THIRD_OPTION, this.retResult);
                return;
            case UnlockResult.THIRD_OPTION /*4*/:
                dismiss();
                this.resultHandler.onUnlockDialogResult(UnlockResult.FOURTH_OPTION, this.retResult);
                return;
            case UnlockResult.FOURTH_OPTION /*5*/:
                dismiss();
                this.resultHandler.onUnlockDialogResult(UnlockResult.FIFTH_OPTION, this.retResult);
                return;
            case UnlockResult.CANCEL /*1*/:
                dismiss();
                this.resultHandler.onUnlockDialogResult(UnlockResult.FIRST_OPTION, this.retResult);
                return;
            default:
                return;
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Keeps the hosting activity as the result receiver. A context that does not implement
            // UnlockResultHandler fails at once with a ClassCastException that names it.
            this.resultHandler = (UnlockResultHandler) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement IUDResultHandler");
        }
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancelling reports CANCEL (1) with retResult. Touching outside cannot trigger this,
        // because onCreateView switches that off.
        this.resultHandler.onUnlockDialogResult(1, this.retResult);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // style 1: dialog without title
        setStyle(STYLE_NO_TITLE, R.style.DialogFullScreenTheme);
        // Expects the bundle built by showDialog; without it getArguments() returns null and the
        // reads below fail.
        Bundle args = getArguments();
        this.retResult = args.getInt("retResult");
        this.stCurrent = args.getInt("stCurrent");
        this.stNeeded = args.getInt("stNeeded");
        this.drawableId = args.getInt("drawableId");
        // Turns the stored 0-based index back into a DialogType constant; an index outside 0..3
        // throws.
        this.dialogType = DialogType.values()[args.getInt("dialog type")];
        // A single listener instance is shared by every option button, and onDestroyView detaches
        // it.
        this.clickListener = new ButtonClickListener(this);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(false);
        View v = inflater.inflate(R.layout.dialog_fragment_unlock, container, false);
        this.leftButton = (Button) v.findViewById(R.id.btnFirst);
        this.rightButton = (Button) v.findViewById(R.id.btnFifth);
        this.currentCountText = (TextView) v.findViewById(R.id.tvCurrent);
        this.neededCountText = (TextView) v.findViewById(R.id.tvNeeded);
        this.iconView = (ImageView) v.findViewById(R.id.ivUnlocked);
        this.progressBar = (ProgressBar) v.findViewById(R.id.pbUnlock);
        // The max is set before the progress so the current count is measured against the needed
        // count. Example: 3 of 10 fills 30%.
        this.progressBar.setMax(this.stNeeded);
        this.progressBar.setProgress(this.stCurrent);
        // These tags drive onOptionClicked. Two buttons share tag 1 and two share tag 5, so each
        // pair reports the same result.
        this.leftButton.setTag(Integer.valueOf(1));
        this.rightButton.setTag(Integer.valueOf(5));
        this.leftButton.setOnClickListener(this.clickListener);
        this.rightButton.setOnClickListener(this.clickListener);
        this.rightButton.setText(R.string.udialog_fifth_option_with_counter);
        Locale lc = AndroidUtils.getCurrentLocale();
        // Counts are formatted with the app's current locale so the digits match the UI language.
        this.currentCountText.setText(String.format(lc, "%d", Integer.valueOf(this.stCurrent)));
        this.neededCountText.setText(String.format(lc, "%d", Integer.valueOf(this.stNeeded)));
        this.iconView.setImageResource(this.drawableId);
        this.plusOneButton = (PlusOneButton) v.findViewById(R.id.plus_one_button);
        // The +1 button may be missing from the layout, so it is null-checked here and again in
        // onResume.
        if (this.plusOneButton != null) {
            this.plusOneButton.setTag(Integer.valueOf(4));
            this.plusOneButton.setOnClickListener(this.clickListener);
        }
        Button btnSecond = (Button) v.findViewById(R.id.btnSecond);
        btnSecond.setTag(Integer.valueOf(2));
        btnSecond.setOnClickListener(this.clickListener);
        Button btnThird = (Button) v.findViewById(R.id.btnThird);
        btnThird.setTag(Integer.valueOf(5));
        btnThird.setOnClickListener(this.clickListener);
        Button btnFirst = (Button) v.findViewById(R.id.btnFirstExtra);
        btnFirst.setTag(Integer.valueOf(1));
        btnFirst.setOnClickListener(this.clickListener);
        View firstLevelView = v.findViewById(R.id.firstLevelLayout);
        View secondLevelView = v.findViewById(R.id.secondLevelLayout);
        View thirdLevelView = v.findViewById(R.id.thirdLevelLayout);
        View employeeVideoOptionsLayout = v.findViewById(R.id.employeeVideoOptionsLayout);
        View likeFacebookLayout = v.findViewById(R.id.layoutLikeFB);
        View layoutIncorrectResUnlockingVideo = v.findViewById(R.id.layoutIncorrectResUnlockingVideo);
        // Types 1 and 4 show the first level, while types 2 and 3 show the second, with type 3
        // adding the third. Only type 4 shows the video options and the alternate layout and hides
        // the like section. Views that a type does not touch keep their layout defaults.
        switch (this.dialogType) {
            case DialogType.TYPE_ONE /*1*/:
                secondLevelView.setVisibility(View.GONE);
                firstLevelView.setVisibility(View.VISIBLE);
                employeeVideoOptionsLayout.setVisibility(View.GONE);
                likeFacebookLayout.setVisibility(View.VISIBLE);
                layoutIncorrectResUnlockingVideo.setVisibility(View.GONE);
                break;
            case DialogType.TYPE_TWO /*2*/:
                firstLevelView.setVisibility(View.GONE);
                secondLevelView.setVisibility(View.VISIBLE);
                thirdLevelView.setVisibility(View.GONE);
                likeFacebookLayout.setVisibility(View.VISIBLE);
                layoutIncorrectResUnlockingVideo.setVisibility(View.GONE);
                break;
            case DialogType.TYPE_THREE /*3*/:
                firstLevelView.setVisibility(View.GONE);
                secondLevelView.setVisibility(View.VISIBLE);
                thirdLevelView.setVisibility(View.VISIBLE);
                likeFacebookLayout.setVisibility(View.VISIBLE);
                layoutIncorrectResUnlockingVideo.setVisibility(View.GONE);
                break;
            case DialogType.TYPE_FOUR /*4*/:
                secondLevelView.setVisibility(View.GONE);
                firstLevelView.setVisibility(View.VISIBLE);
                employeeVideoOptionsLayout.setVisibility(View.VISIBLE);
                likeFacebookLayout.setVisibility(View.GONE);
                layoutIncorrectResUnlockingVideo.setVisibility(View.VISIBLE);
                break;
        }
        // When offline, the +1 button becomes INVISIBLE rather than GONE, so it keeps its space in
        // the layout.
        if (!Connectivity.isNetworkConnected(getContext()) && this.plusOneButton != null) {
            this.plusOneButton.setVisibility(View.INVISIBLE);
        }
        return v;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Cutting the listener's back reference makes later clicks from a torn-down view do
        // nothing instead of reaching this fragment.
        if (this.clickListener != null) {
            this.clickListener.fragmentRef = null;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The button is initialized on every resume with a fresh listener. A non-null intent is
        // launched for a result with request code 10, then handled as a click on tag 4, which
        // reports FOURTH_OPTION.
        if (this.plusOneButton != null) {
            PlusOneButton.OnPlusOneClickListener plusOneListener = new PlusOneButton.OnPlusOneClickListener() {
                @Override
                public final void onPlusOneClick(Intent plusOneIntent) {
                    if (plusOneIntent != null) {
                        UnlockDialogFragment.this.getActivity().startActivityForResult(plusOneIntent, 10);
                        UnlockDialogFragment.this.onOptionClicked(UnlockDialogFragment.this.plusOneButton);
                    }
                }
            };
            this.plusOneButton.initialize("https://play.google.com/store/apps/details?id=com.example.english", plusOneListener);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    /**
     * Holds a strong reference that onDestroyView sets to null; onClick checks it so that stale
     * clicks are dropped.
     */
    static final class ButtonClickListener implements View.OnClickListener {
        UnlockDialogFragment fragmentRef;

        public ButtonClickListener(UnlockDialogFragment fragment) {
            this.fragmentRef = fragment;
        }

        @Override
        public final void onClick(final View v) {
            if (this.fragmentRef != null) {
                this.fragmentRef.onOptionClicked(v);
            }
        }
    }
}
