/*
 * Shows a three-stage rating dialog and reports a star count back to the hosting activity, which
 * must implement RateResultHandler. The static show method adds the fragment only when none is
 * tagged "RDFragment". onCreate sets the stage to prompt or restores it, onCreateView binds the
 * views and calls showStage, and RateButtonListener reads the stage on each click. Each button's
 * tag holds a zero-based index into the StarRating values, so a click either moves from prompt to
 * feedback or thanks, or, in those two stages, closes the dialog after a delay and reports the
 * indexed star count. Cancelling reports five stars.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;


public final class RateDialogFragment extends DialogFragment {

    // interface through which the fragment notifies the calling activity of a dialog box action result
    public interface RateResultHandler {
        /**
         * Receives a StarRating value from 1 to 5; cancelling the dialog or failing to show it
         * both report 5.
         */
        void onRateDialogResult(int selectedStarsCount);
    }

    public static final class StarRating {
        public static final int oneStar       = 1;
        public static final int twoStars      = 2;
        public static final int threeStars    = 3;
        public static final int fourStars     = 4;
        public static final int fiveStars     = 5;

        /**
         * Ordered so index i holds i+1 stars; button tags store the star count minus one and are
         * mapped back through this array.
         */
        private static final int[] values = {oneStar, twoStars, threeStars, fourStars, fiveStars};

        protected StarRating() {}

        public static int[] getValues() {
            // Returns a copy so callers cannot alter the shared lookup array.
            return values.clone();
        }
    }

    public static final class RateStage {
        public static final int prompt        = 1;
        public static final int feedback      = 2;
        public static final int thanks        = 3;

        /**
         * Index i holds stage i+1, which lets onSaveInstanceState store stage-1 and onCreate map
         * it back.
         */
        private static final int[] values = {prompt, feedback, thanks};

        protected RateStage() {}

        public static int[] getValues() {
            return values.clone();
        }
    }

    // various dialog stage views
    private TextView introText;
    private TextView feedbackText;
    private TextView errorText;
    private Button primaryButton;
    private Button secondaryButton;
    private TextView titleText;

    private RateButtonListener clickListener;

    /**
     * Current RateStage constant (1 to 3); written by onCreate and showStage, and read by the
     * click listener and by onSaveInstanceState.
     */
    private int stage;

    // callback interface object obtained from the calling activity
    RateResultHandler resultHandler;

    // transition the dialog to a specified rating stage
    private void showStage(int stage) {
        // The stage is recorded first because the click listener and the state save read this
        // field, not the views.
        this.stage = stage;
        switch (stage) {
            case RateStage.prompt:
                // display intro prompt, hide feedback and error views
                introText.setText(String.format(getString(R.string.settings_rate_text1a), getString(R.string.app_name)));
                introText.setVisibility(View.VISIBLE);
                feedbackText.setVisibility(View.INVISIBLE);
                errorText.setVisibility(View.INVISIBLE);
                titleText.setText(R.string.app_name);
                primaryButton.setText(R.string.settings_rate_text4);
                secondaryButton.setText(R.string.settings_rate_text5);
                // Tags are zero-based StarRating indices: here 0 maps to one star, which leads to
                // feedback, and 4 to five stars, which leads to thanks.
                primaryButton.setTag(StarRating.oneStar-1);
                secondaryButton.setTag(StarRating.fiveStars-1);
                break;
            case RateStage.feedback:
                // hide intro, display feedback prompt, hide error view
                introText.setVisibility(View.INVISIBLE);
                feedbackText.setVisibility(View.VISIBLE);
                errorText.setVisibility(View.INVISIBLE);
                titleText.setText(R.string.settings_rate_text3a);
                primaryButton.setText(R.string.settings_rate_text6);
                secondaryButton.setText(R.string.settings_rate_text7);
                // In this stage tag 0 reports one star and tag 1 reports two stars when the dialog
                // closes.
                primaryButton.setTag(StarRating.oneStar-1);
                secondaryButton.setTag(StarRating.twoStars-1);
                break;
            case RateStage.thanks:
                // hide intro, feedback views and display rating error view
                introText.setVisibility(View.INVISIBLE);
                feedbackText.setVisibility(View.INVISIBLE);
                errorText.setVisibility(View.VISIBLE);
                titleText.setText(R.string.settings_rate_text2a);
                primaryButton.setText(R.string.settings_rate_text6);
                secondaryButton.setText(R.string.settings_rate_text7);
                // In this stage tag 3 reports four stars and tag 4 reports five stars.
                primaryButton.setTag(StarRating.fourStars-1);
                secondaryButton.setTag(StarRating.fiveStars-1);
                break;
        }
    }

    // display the dialog on a specified activity
    public static void show(FragmentActivity activity) {
        // Skipped when a dialog with this tag already exists, so repeated calls do not stack
        // dialogs.
        if (activity.getSupportFragmentManager().findFragmentByTag("RDFragment") == null) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            DialogFragment frag = new RateDialogFragment();
            try {
                frag.show(ft, "RDFragment");
            }
            catch (IllegalStateException e) {
                // can't commit fragment transactions after activity state has been saved,
                // gracefully notify activity observer that rate dialog failed
                ((RateResultHandler)activity).onRateDialogResult(StarRating.fiveStars);
            }
        }
    }

    // remove active rate dialog (hide it) from a specified activity
    public static void hide(FragmentActivity activity) {
        Fragment existingRateDialog;
        // The assignment inside the condition keeps the looked-up fragment for the remove call;
        // nothing happens when no rate dialog is present.
        if ((existingRateDialog = activity.getSupportFragmentManager().findFragmentByTag("RDFragment")) != null) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.remove(existingRateDialog);
            ft.commit();
        }
    }

    // validate and bind result handler interface
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Bound here so onCancel and the delayed click callback can call it; an activity
            // without the interface fails at attach time with a descriptive exception.
            resultHandler = (RateResultHandler) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IRDResultHandler");
        }
    }

    // handle cancel dialog action
    @Override
    public final void onCancel(DialogInterface dialog) {
        // simulate a 5-star rating input, notify activity
        dismiss();
        resultHandler.onRateDialogResult(StarRating.fiveStars);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run in onCreate, before the dialog is built.
        setStyle(STYLE_NO_TITLE, R.style.AppTheme_Dialog_Base);
        // One listener per fragment instance, shared by both buttons and kept across view
        // recreation.
        clickListener = new RateButtonListener(this);
        // "ps" holds the zero-based stage index written by onSaveInstanceState; for example the
        // feedback stage 2 is saved as 1, and RateStage.getValues()[1] restores 2.
        if (savedInstanceState != null) {
            // restore previous state
            stage = RateStage.getValues()[savedInstanceState.getInt("ps")];
        }
        else {
            // set state to default (start prompt)
            stage = RateStage.prompt;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_rate, container, false);

        // init all control references
        primaryButton = (Button)v.findViewById(R.id.rate_primary_button);
        secondaryButton = (Button)v.findViewById(R.id.rate_secondary_button);

        primaryButton.setOnClickListener(clickListener);
        secondaryButton.setOnClickListener(clickListener);

        titleText = (TextView)v.findViewById(R.id.rate_dialog_title);
        introText = (TextView)v.findViewById(R.id.rate_intro_text);
        feedbackText = (TextView)v.findViewById(R.id.rate_feedback_text);
        errorText = (TextView)v.findViewById(R.id.rate_error_text);

        // Applies the initial or restored stage to the freshly inflated views, so a recreated
        // dialog comes back on the same stage.
        showStage(stage);
        return v;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (clickListener != null) {
            // Cuts the listener's link to this fragment; onClick checks for null, so clicks
            // arriving after the view is torn down do nothing.
            clickListener.fragment = null;
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save state
        outState.putInt("ps", stage-1);
    }

    // handler for rate dialog button actions
    static final class RateButtonListener implements View.OnClickListener {
        /**
         * Back-reference to the owning fragment; set in the constructor and cleared to null by
         * onDestroyView.
         */
        RateDialogFragment fragment;

        public RateButtonListener(RateDialogFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(View v) {
            if (fragment != null) {
                // In the prompt stage a click only moves to another stage; in feedback and thanks
                // it ends the dialog with a rating.
                switch (fragment.stage) {
                    case RateStage.prompt:
                        Button selectedButton = (Button) v;
                        // The tag is a zero-based index: tag 4 gives StarRating.getValues()[4] = 5
                        // stars, which takes the else branch to the thanks stage, while tag 0
                        // gives 1 star and the feedback stage.
                        int selectedStarsCount = StarRating.getValues()[(int)selectedButton.getTag()];
                        if (selectedStarsCount == StarRating.oneStar) {
                            // 1 star selected, display feedback prompt
                            fragment.showStage(RateStage.feedback);
                        } else {
                            // more stars selected, display thank you prompt
                            fragment.showStage(RateStage.thanks);
                        }
                        break;
                    case RateStage.feedback:
                    case RateStage.thanks:
                        // The fragment is copied into a final local so the delayed runnable still
                        // reaches it after onDestroyView nulls the listener's field.
                        final RateDialogFragment fragRef = fragment;
                        final int selectedstarsCount = StarRating.getValues()[(int)((Button) v).getTag()];
                        // dismiss the dialog after a short delay, notify activity
                        Handler h = new Handler();
                        // The Handler is bound to the current thread's looper (the UI thread for a
                        // click), so the runnable runs there after 500 ms;
                        // dismissAllowingStateLoss avoids the exception a plain dismiss throws if
                        // the activity saved its state during the delay.
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fragRef.dismissAllowingStateLoss();
                                // resultHandler was bound in onAttach; the rating sent is the one
                                // read from the tag at click time.
                                fragRef.resultHandler.onRateDialogResult(selectedstarsCount);
                            }
                        }, 500);
                        break;
                }
            }
        }
    }
}
