/*
 * Shows a progress dialog that checks whether media files can be downloaded and reports one of
 * four result codes to the hosting activity. The check runs in stages. The network manager fetches
 * a manifest, and if it passes isValidUpTo(3) the result is SUCCESS at once. Otherwise a
 * reachability test runs, then a test file is downloaded into the cache directory and read on a
 * background task, whose Boolean gives SUCCESS or FAILED. The static checkTask and checkStarted
 * outlive a fragment instance within one process, so a recreated dialog reattaches its listeners
 * instead of starting over. Every result path except cancellation dismisses the dialog before
 * calling the handler.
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

import com.norvotix.base.global.FileDownload;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.ref.WeakReference;

public final class CheckMediafilesDialog extends DialogFragment implements FileDownload.DownloadListener, ManifestFetcher.ManifestListener, Connectivity.ReachabilityListener
{
    //region Public classes

    public static final class CheckMediafilesResult
    {
        /**
         * Result codes passed to CheckMediafilesResultHandler; show() also reports CANCELLED when
         * the dialog cannot be shown.
         */
        public static final int SUCCESS = 1;
        public static final int UNREACHABLE = 2;
        public static final int FAILED = 3;
        public static final int CANCELLED = 4;

        private static final int[] VALUES = {SUCCESS, UNREACHABLE, FAILED, CANCELLED};

        public static int[] values()
        {
            // Returns a copy, so a caller that edits the array cannot change the shared table.
            return VALUES.clone();
        }

        protected CheckMediafilesResult() {}
    }

    /**
     * The hosting activity must implement this: onAttach casts its context to it, and show() casts
     * the activity when showing fails.
     */
    public interface CheckMediafilesResultHandler
    {
        void onCheckMediafilesDialogResult(int result);
    }

    //endregion

    //region Static members

    private static CheckMediafilesTask checkTask = null;

    /**
     * Removes any dialog already tagged "CMFFragment" and adds the new one in the same
     * back-stacked transaction, so at most one check dialog is shown.
     */
    public static void show(FragmentActivity context)
    {
        FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();

        Fragment prev = context.getSupportFragmentManager().findFragmentByTag("CMFFragment");

        if(prev != null)
        {
            ft.detach(prev);
            ft.remove(prev);
        }

        ft.addToBackStack(null);
        DialogFragment dialog = new CheckMediafilesDialog();

        try
        {
            // Committing after the activity has saved its state throws IllegalStateException; the
            // catch turns that into a CANCELLED result, which needs the activity to implement the
            // handler or the cast throws ClassCastException.
            dialog.show(ft, "CMFFragment");
        }
        catch (IllegalStateException ex)
        {
            // Report as cancelled when the dialog can't be shown
            ((CheckMediafilesResultHandler)context).onCheckMediafilesDialogResult(CheckMediafilesResult.CANCELLED);
        }
    }

    //endregion

    //region Instance members

    // Holds reference of 'Dialog result handler'
    private CheckMediafilesResultHandler resultHandler;

    // Holds path to test file
    private String testFilePath;

    /**
     * Set once this dialog is registered with the shared downloader, either because downloads were
     * already active at creation or because the reachability test passed.
     */
    private boolean reachabilityTested;
    /**
     * True when the manifest fetch was already issued; onCreateView then only reattaches listeners
     * instead of fetching again. Saved under "siCheck".
     */
    private boolean checkRequested;
    // Set once this process has asked for the manifest. A dialog restored after the process was
    // killed finds it false and starts the check again, as nothing is left to listen to.
    private static boolean checkStarted = false;

    //endregion

    //region Download listener methods

    @Override
    public final void onError(Exception error)
    {
        // A failed dismiss is swallowed so the handler still receives the result.
        try
        {
            dismiss();
        }
        catch (Exception ignore) {}

        if(resultHandler != null)
        {
            resultHandler.onCheckMediafilesDialogResult(CheckMediafilesResult.FAILED);
        }
    }

    /**
     * Progress of the test download is not shown.
     */
    @Override
    public final void onProgress(String id, int progress, int of) {}

    @Override
    public final void onComplete(String id, File file)
    {
        // Any completed download starts the file check. The task is kept in a static field so a
        // dialog recreated while it runs can repoint it (see onCreate).
        checkTask = new CheckMediafilesTask(this);
        checkTask.execute(new String[]{file.getAbsolutePath()});
    }

    //endregion

    //region Other Methods

    final void finishCheck(boolean result)
    {
        // Cleared first so a later dialog does not repoint a finished task at itself.
        checkTask = null;

        try
        {
            dismiss();
        }
        catch (Exception ignore) {}

        if(resultHandler != null)
        {
            resultHandler.onCheckMediafilesDialogResult(result ?
                    CheckMediafilesResult.SUCCESS :
                    CheckMediafilesResult.FAILED);
        }
    }

    @Override
    public final Context getContext()
    {
        // Goes through getActivity(), so it requires the fragment to be attached.
        return this.getActivity().getApplicationContext();
    }

    //endregion

    //region Overriden Methods

    @Override
    public final void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            resultHandler = (CheckMediafilesResultHandler) context;
        }
        catch (ClassCastException e)
        {
            // Rethrown with a message naming the context that lacks the interface.
            throw new ClassCastException(context.toString() + " must implement ICMFResultHandler");
        }
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        // Back press cancels the dialog; resultHandler was set in onAttach, which runs before any
        // cancel.
        resultHandler.onCheckMediafilesDialogResult(CheckMediafilesResult.CANCELLED);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialogTheme);

        if (savedInstanceState != null)
        {
            // Restored after recreation in this process; false on first creation and after the
            // process was killed.
            checkRequested = savedInstanceState.getBoolean("siCheck") && checkStarted;
        }
        else
        {
            checkRequested = false;
        }

        // The external cache directory is null when external storage is unavailable, so the
        // internal cache is used instead.
        File cacheDir = getActivity().getExternalCacheDir();

        if (cacheDir == null)
        {
            cacheDir = getActivity().getCacheDir();
        }

        testFilePath = cacheDir.toString() + File.separator + "test_file.txt";

        // Downloads already running mean the test download may be in flight from an earlier
        // instance, so this instance registers for its completion.
        reachabilityTested = AppGlobal.getInstance().fileDownload.hasActiveDownloads();

        if (reachabilityTested)
        {
            AppGlobal.getInstance().fileDownload.addListener(this);
        }

        // Points the running check at this new instance; the weak reference lets the destroyed
        // instance be collected.
        if(checkTask != null)
        {
            checkTask.dialogRef = new WeakReference<>(this);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View dialogView = inflater.inflate(R.layout.dialog_check_media_files, container, false);

        // Leaves back press as the only way to cancel.
        getDialog().setCanceledOnTouchOutside(false);

        // First creation issues the fetch and sets the static checkStarted, which onCreate later
        // combines with the saved flag.
        if (!checkRequested)
        {
            AppGlobal.getInstance().networkManager.fetch(this);
            checkRequested = checkStarted = true;
        }
        else
        {
            // Fetch already issued: register again for the manifest result and for the
            // reachability result that may still be pending.
            AppGlobal.getInstance().networkManager.setListener(this);
            Connectivity.addListener(this);
        }

        dialogView.findViewById(R.id.progressBarCircle);

        return dialogView;
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();

        // Unregisters from the static connectivity listeners and the shared downloader so a
        // destroyed dialog is not called back.
        Connectivity.removeListener(this);
        AppGlobal.getInstance().fileDownload.removeListener(this);
    }

    @Override
    public final void onFilesToDownloadException(Exception ex)
    {
        try
        {
            dismiss();
        }
        catch (Exception ignore) {}

        if(resultHandler != null)
        {
            // A manifest fetch failure is reported as CANCELLED, not FAILED.
            resultHandler.onCheckMediafilesDialogResult(CheckMediafilesResult.CANCELLED);
        }
    }

    @Override
    public final void onFilesToDownloadFound(ManifestFetcher.DownloadManifest manifest)
    {
        // Passing isValidUpTo(3) ends the check with SUCCESS; otherwise connectivity is tested
        // before the test file is downloaded.
        if(manifest.isValidUpTo(3))
        {
            try
            {
                dismiss();
            }
            catch (Exception ignore) {}

            if(resultHandler != null)
            {
                resultHandler.onCheckMediafilesDialogResult(CheckMediafilesResult.SUCCESS);
            }
        }
        else
        {
            // The result arrives in onReachabilityTestResult.
            Connectivity.startTest(this, "www.lingua-courses.example");
        }
    }

    @Override
    public final void onReachabilityTestResult(boolean reachable)
    {
        if (reachable)
        {
            reachabilityTested = true;
            AppGlobal.getInstance().fileDownload.addListener(this);
            // Registers before enqueueing; completion arrives in onComplete and failure in
            // onError.
            AppGlobal.getInstance().fileDownload.enqueueDownload("http://www.lingua-courses.example/download/check_download.php", testFilePath);
        }
        else
        {
            try
            {
                dismiss();
            }
            catch (Exception ignore) {}

            if(resultHandler != null)
            {
                resultHandler.onCheckMediafilesDialogResult(CheckMediafilesResult.UNREACHABLE);
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        // Restored in onCreate only when checkStarted is also true in this process.
        outState.putBoolean("siCheck", checkRequested);
        super.onSaveInstanceState(outState);
    }

    //endregion

    static final class CheckMediafilesTask extends BackgroundTask
    {
        //region Instance members

        WeakReference<CheckMediafilesDialog> dialogRef;

        //endregion

        //region Constructors

        public CheckMediafilesTask(CheckMediafilesDialog dialog)
        {
            // A weak reference, so a running task does not keep a destroyed dialog alive.
            dialogRef = new WeakReference<>(dialog);
        }

        //endregion

        //region BackgroundTask overriden methods

        @Override
        public final void onFailed(Exception ex)
        {
            super.onFailed(ex);

            // When the dialog has been collected the result is dropped and no handler is told.
            if (dialogRef != null && dialogRef.get() != null)
            {
                dialogRef.get().finishCheck(false);
            }
        }

        @Override
        public final void onResult(Object result)
        {
            // doInBackground always returns a Boolean from readTestFile, so the cast holds.
            Boolean res = (Boolean)result;
            super.onResult(res);

            if (dialogRef != null && dialogRef.get() != null)
            {
                dialogRef.get().finishCheck(res);
            }
        }

        @Override
        public final void onProgressUpdate(Object... progress)
        {
            super.onProgressUpdate((Integer[]) progress);
        }

        @Override
        public final Object doInBackground(Object[] params)
        {
            return readTestFile((String[])params);
        }

        //endregion

        //region Other methods

        private static Boolean readTestFile(String... params)
        {
            try
            {
                // Reads only the first line, then deletes the file so the next check downloads a
                // fresh copy.
                BufferedReader br = new BufferedReader(new FileReader(params[0]));
                String line = br.readLine();

                new File(params[0]).delete();

                // True only when the first line equals "FEL". An empty file gives a null line,
                // whose NullPointerException is caught, so it returns false like any other
                // failure.
                return line.equals("FEL");
            }
            catch(Exception ignore) {}

            return false;
        }

        //endregion
    }
}
