/*
 * Shows a confirm-or-dismiss prompt and tells the host activity through LikeResultHandler whether
 * confirm was pressed. show() adds nothing while a fragment tagged "LDFragment" exists. Confirm
 * dismisses the dialog and reports true, and cancelling reports false. The dismiss button only
 * closes the dialog and reports nothing. Reports are posted to a main-thread Handler, so they run
 * after the current click or cancel handling returns.
 */
package unnamed;

import android.content.Context;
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

public final class LikeDialog extends DialogFragment
{
    //region Public classes

    public interface LikeResultHandler
    {
        void onLikeButtonPressed(boolean pressed);
    }

    //endregion

    //region Static methods

    public static void show(FragmentActivity context)
    {
        FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();
        Fragment prev = context.getSupportFragmentManager().findFragmentByTag("LDFragment");

        // A dialog already present is kept, so the prompt is never stacked.
        if(prev == null)
        {
            ft.addToBackStack(null);
            DialogFragment dialog = new LikeDialog();

            try
            {
                // If the state is already saved the IllegalStateException is ignored, the prompt
                // is not shown and the host is not told.
                dialog.show(ft, "LDFragment");
            }
            catch (IllegalStateException ignore) {}
        }
    }

    //endregion

    //region Instance members

    LikeResultHandler resultHandler;

    /**
     * Holds a reference back to this dialog until onDestroyView clears it.
     */
    private LikeClickListener clickListener;

    //endregion

    //region Overriden methods

    @Override
    public final void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            resultHandler = (LikeResultHandler) context;
        }
        catch (ClassCastException e)
        {
            // A host without LikeResultHandler fails with a descriptive ClassCastException.
            throw new ClassCastException(context.toString() + " must implement IMDResultHandler");
        }
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        Handler handler = new Handler();

        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                if (resultHandler != null)
                {
                    // Posted, not called directly, so the host runs after the cancel handling
                    // finishes.
                    resultHandler.onLikeButtonPressed(false);
                }
            }
        });
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialogTheme);
        clickListener = new LikeClickListener(this);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        getDialog().setCanceledOnTouchOutside(false);
        View dialogView = inflater.inflate(R.layout.dialog_facebook_like, container, false);

        Button confirmButton = (Button)dialogView.findViewById(R.id.like_confirm);
        // The tags tell the buttons apart in LikeClickListener: 1 confirms, 0 dismisses.
        confirmButton.setTag(1);

        Button dismissButton = (Button)dialogView.findViewById(R.id.dialogDismissButton);
        dismissButton.setTag(0);

        confirmButton.setOnClickListener(clickListener);
        dismissButton.setOnClickListener(clickListener);

        dialogView.findViewById(R.id.plusOneDetails);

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

    //endregion

    //region Button click Listener

    static final class LikeClickListener implements View.OnClickListener
    {
        LikeDialog dialog;

        public LikeClickListener(LikeDialog dialog)
        {
            this.dialog = dialog;
        }

        @Override
        public final void onClick(View v)
        {
            int tag = (int)v.getTag();

            // Kept in a local so the posted Runnable still reaches this dialog after onDestroyView
            // clears the field.
            final LikeDialog target = dialog;

            target.dismiss();

            // Only a non-zero tag (confirm) reports; the dismiss button closes the dialog without
            // calling the handler.
            boolean approved = tag != 0;

            if(approved)
            {
                Handler handler = new Handler();

                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        if(target.resultHandler != null)
                        {
                            target.resultHandler.onLikeButtonPressed(true);
                        }
                    }
                });
            }
        }
    }

    //endregion
}
