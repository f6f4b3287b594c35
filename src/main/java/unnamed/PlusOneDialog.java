/*
 * Shows a +1 prompt built around a Google Play services PlusOneButton plus a dismiss button, and
 * reports to the host activity through PlusOneResultHandler. show() replaces any fragment tagged
 * "GPFragment". The +1 button is initialized in onResume. When clicked it hands its intent to the
 * activity with request code 10, dismisses and reports true. The dismiss button reports false, as
 * does cancelling, whose report is posted to a Handler.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.google.android.gms.plus.PlusOneButton;

public final class PlusOneDialog extends DialogFragment
{
    //region Public classes

    public interface PlusOneResultHandler
    {
        void onPlusOneButtonPressed(boolean pressed);
    }

    //endregion

    //region Static methods

    public static void show(FragmentActivity context)
    {
        FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();

        Fragment prev = context.getSupportFragmentManager().findFragmentByTag("GPFragment");

        // Any earlier +1 dialog is detached and removed in the same back-stacked transaction that
        // adds the new one.
        if(prev != null)
        {
            ft.detach(prev);
            ft.remove(prev);
        }

        ft.addToBackStack(null);
        DialogFragment dialog = new PlusOneDialog();

        try
        {
            // If the state is already saved the exception is ignored and the host gets no result.
            dialog.show(ft, "GPFragment");
        }
        catch (IllegalStateException ignore) {}
    }

    //endregion

    //region Instance members

    private PlusOneButton plusOneButton;
    private Button dismissButton;
    private PlusOneClickListener clickListener;
    private PlusOneResultHandler resultHandler;

    //endregion

    //region Overriden methods

    @Override
    public final void onAttach(Activity context)
    {
        super.onAttach(context);

        try
        {
            resultHandler = (PlusOneResultHandler) context;
        }
        catch (ClassCastException e)
        {
            // A host without PlusOneResultHandler fails with a descriptive ClassCastException.
            throw new ClassCastException(context.toString() + " must implement IMDResultHandler");
        }
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        Handler handler = new Handler();

        // Posted so the host runs after the cancel handling finishes.
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                if (resultHandler != null)
                {
                    resultHandler.onPlusOneButtonPressed(false);
                }
            }
        });
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialogTheme);
        clickListener = new PlusOneClickListener(this);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View dialogView = inflater.inflate(R.layout.dialog_plus_one, container, false);

        plusOneButton = (PlusOneButton)dialogView.findViewById(R.id.plus_one_button);

        if(plusOneButton != null)
        {
            // Tag 0 marks the +1 button; both click paths report tag == 0, so it reports true.
            plusOneButton.setTag(0);
        }

        dismissButton = (Button)dialogView.findViewById(R.id.dialogDismissButton);
        dismissButton.setOnClickListener(clickListener);
        // Tag 1 makes the dismiss button report false.
        dismissButton.setTag(1);
        TextView textView = (TextView)dialogView.findViewById(R.id.plusOneDetails);

        // The description is built from the plus_description format resource.
        String formattedDescription = String.format(getString(R.string.plus_description), 5);

        textView.setText(formattedDescription);

        return dialogView;
    }

    @Override
    public final void onDestroyView()
    {
        super.onDestroyView();

        if(clickListener != null)
        {
            // Drops the listener's reference so the dialog can be collected once its view is gone.
            clickListener.dialog = null;
        }
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        if(plusOneButton != null)
        {
            // Runs on every resume, so the button is initialized again each time the dialog
            // returns to the foreground.
            plusOneButton.initialize("https://play.google.com/store/apps/details?id=com.example.english", new PlusOneButton.OnPlusOneClickListener()
            {
                @Override
                public final void onPlusOneClick(Intent _plusIntent)
                {
                    // A null intent leaves the dialog open and reports nothing.
                    if (_plusIntent != null)
                    {
                        // Started from the activity, so request code 10 reaches the activity's
                        // onActivityResult rather than this fragment, which is dismissed next.
                        getActivity().startActivityForResult(_plusIntent, 10);
                        dismiss();

                        int tag = (int) plusOneButton.getTag();

                        if(resultHandler != null)
                        {
                            resultHandler.onPlusOneButtonPressed(tag == 0);
                        }
                    }
                }
            });
        }
    }

    //endregion

    //region Button click Listener

    static final class PlusOneClickListener implements View.OnClickListener
    {
        PlusOneDialog dialog;

        public PlusOneClickListener(PlusOneDialog dialog)
        {
            this.dialog = dialog;
        }

        @Override
        public final void onClick(View v)
        {
            // dismiss() does not trigger onCancel, so this click reports exactly once.
            dialog.dismiss();
            int tag = (int)v.getTag();

            if(dialog.resultHandler != null)
            {
                // The only view using this listener is the dismiss button (tag 1), so this reports
                // false.
                dialog.resultHandler.onPlusOneButtonPressed(tag == 0);
            }
        }
    }

    //endregion
}
