/*
 * Shows a confirmation and progress dialog that downloads every manifest entry whose version is at
 * most the tag given to show(). Each entry becomes two downloads, a checksum request and the file
 * itself, both run through the shared FileDownload service. onCreate builds the URL and name lists
 * from the network manager's last manifest. It finishes at once when there is nothing to download,
 * and re-registers directly when downloads are already running. The OK button queues the downloads
 * after a short delay. Each completion updates an aggregated progress bar, and once the shared
 * queue is empty the host gets result 1; cancelling removes all pending downloads and reports 2,
 * and an error reports 3. Per-entry progress, completion flags and total size are kept across
 * recreation through the saved state.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvotix.base.global.FileDownload;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class DownloadDialog extends DialogFragment implements FileDownload.DownloadListener
{
    //region Public classes

    public static final class DownloadType
    {
        /**
         * Type constants passed to show(); onCreateView picks the title and details texts from
         * them.
         */
        public static final int TYPE_PRIMARY = 1;
        public static final int TYPE_SECONDARY = 2;
        public static final int TYPE_TERTIARY = 3;

        /**
         * The order matters: show() stores type - 1 and onCreate uses it as an index into this
         * array.
         */
        private static final int[] VALUES = {TYPE_PRIMARY, TYPE_SECONDARY, TYPE_TERTIARY};

        public static int[] values()
        {
            return VALUES.clone();
        }

        protected DownloadType() {}
    }

    /**
     * result is 1 when all downloads complete, 2 when cancelled and 3 on error (with ex set); tag
     * echoes the value given to show().
     */
    public interface DownloadResultHandler
    {
        void onDownloadDialogResult(int result, int tag, Exception ex);
    }

    //endregion

    //region Static Members

    @SuppressLint("CommitTransaction")
    public static void show(FragmentActivity context, int tag, int type)
    {
        FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();

        Fragment prev = context.getSupportFragmentManager().findFragmentByTag("DownloadDialogFragment");

        if(prev != null)
        {
            ft.remove(prev);
        }

        ft.addToBackStack(null);

        DialogFragment dialog = new DownloadDialog();

        // A fresh fragment has no arguments, so a new Bundle is created.
        Bundle args = dialog.getArguments();

        if(args == null)
        {
            args = new Bundle();
        }

        args.putInt("tag", tag);
        // Stored zero-based: TYPE_SECONDARY (2) is saved as 1, and onCreate reads VALUES[1], which
        // is 2 again.
        args.putInt("type", type - 1);

        dialog.setArguments(args);

        dialog.show(ft, "DownloadDialogFragment");
    }

    //endregion

    //region Instance Members

    // Holds reference to button 'listener'
    private DownloadButtonListener buttonListener;

    // Holds reference to 'Dialog result handler'
    private DownloadResultHandler resultHandler;

    // Holds the download manifest
    private ManifestFetcher.DownloadManifest manifest;

    // Holds reference to 'Confirm' button
    private Button confirmButton;

    // Holds reference to 'Cancel' button
    private Button cancelButton;

    // Holds reference to progress bar
    ProgressBar progressBar;

    // Holds 'has download been started' flag
    private boolean downloading;

    // Holds reference to view holding download components
    private View downloadPanel;

    // Holds list of all files that are to be downloaded
    private List<String> fileUrls;

    // Holds list of file names
    private List<String> fileNames;

    // Holds progress for each file
    private ArrayList<Integer> progressList;

    // Holds completion flags for each file
    private boolean[] completedFlags;

    // Holds tag' value
    private int resourceTag;

    // Holds type' value
    private int downloadType;

    // Holds total download size
    private int totalSize;

    // Holds whether the dialog is started and may be dismissed
    private boolean started;

    //endregion

    //region Downloading methods

    private void computeTotalSize(ManifestFetcher.DownloadManifest downloadManifest)
    {
        // Sums the sizes of selected items whose version is at most resourceTag; an item with no
        // size entry counts 0. For example, versions [1, 3, 2], sizes [10, 20, 30] and tag 2 give
        // 10 + 30 = 40.
        int result = 0;

        for(int i = 0; i < downloadManifest.getSelectedCount(); i++)
        {
            int tag = downloadManifest.getSelectedVersion(i);

            if(tag <= resourceTag)
            {
                result += downloadManifest.selectedSizes != null && i >= 0 && i < downloadManifest.selectedSizes.size() ? downloadManifest.selectedSizes.get(i) : 0;
            }
        }

        totalSize = result;
    }

    /**
     * fileUrls and fileNames are parallel lists, so download i is saved under name i.
     */
    final void startDownloads()
    {
        downloading = true;

        AppGlobal.getInstance().fileDownload.addListener(this);

        for(int i = 0; i < fileUrls.size(); i++)
        {
            AppGlobal.getInstance().fileDownload.enqueueDownload(fileUrls.get(i), fileNames.get(i));
        }
    }

    //endregion

    //region Download listener methods

    @Override
    public final void onError(Exception error)
    {
        // The error is the dialog's result: downloads still running must not report another one
        // before the dismissed dialog is destroyed.
        AppGlobal.getInstance().fileDownload.removeListener(this);
        // Allows dismissal even after the state was saved. Result 3 carries the error.
        this.dismissAllowingStateLoss();
        resultHandler.onDownloadDialogResult(3, resourceTag, error);
    }

    @Override
    public final void onProgress(String id, int progress, int of)
    {
        // Clamps the reported values. For progress 50 of 200 the entry becomes 25. For progress -1
        // of 0, progress becomes 0 and of becomes 0, so 0/0 gives NaN, which Math.round turns into
        // 0.
        progressBar.setVisibility(View.VISIBLE);

        if(progress <= 0)
        {
            progress = 0;
        }

        if(of <= 0 || of < progress)
        {
            of = progress;
        }

        // Ids are URLs, so the checksum request and the file itself each have their own progress
        // entry.
        int fileIndex = fileUrls.indexOf(id);
        int currentProgress = Math.max(0, Math.round(((float)progress / of) * 100f));
        // Each entry contributes up to 100: two qualifying items make four entries and a maximum
        // of 400. Entries start at -1 until their first report.
        int totalProgress = progressList.size() * 100;
        progressList.set(fileIndex, currentProgress);

        progressBar.setMax(totalProgress);

        int progressSum = 0;

        for(Integer value : progressList)
        {
            progressSum += value;
        }

        // Capped so the bar never passes its maximum.
        progressBar.setProgress(Math.min(progressSum, totalProgress));
    }

    @Override
    public final void onComplete(String id, File result)
    {
        boolean allComplete = false;

        // Forces this entry to 100% before checking for completion.
        onProgress(id, 100, 100);

        int idx = 0;

        for(int i = 0; i < completedFlags.length; i++)
        {
            if(fileUrls.get(i).equals(id))
            {
                idx = i;
                break;
            }
        }

        if(idx >= 0)
        {
            completedFlags[idx] = true;
        }

        if(resultHandler != null)
        {
            FileDownload download = AppGlobal.getInstance().fileDownload;
            // Completion is decided by the shared service's URL map and pending tasks both being
            // empty, not by completedFlags. Downloads queued by others therefore delay the result.
            allComplete = download.downloadUrls.size() == 0 && download.pendingTasks.size() == 0;

            if(allComplete)
            {
                // Only dismissed between onStart and onSaveInstanceState, since dismiss() after
                // the state is saved throws. The result is reported either way.
                if(started)
                {
                    this.dismiss();
                }

                resultHandler.onDownloadDialogResult(1, resourceTag, null);
            }
        }
    }

    //endregion

    //region Other methods

    private void finishDownload()
    {
        // Used from onCreate when there is no manifest or nothing to download; reports result 1,
        // as for a completed download.
        this.dismiss();
        resultHandler.onDownloadDialogResult(1, resourceTag, null);
    }

    //endregion

    //region Overriden methods

    @Override
    public final void onAttach(Activity context)
    {

        // The cast is made before super.onAttach; a host without DownloadResultHandler fails with
        // a descriptive ClassCastException.
        try
        {
            resultHandler = (DownloadResultHandler)context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement IDDResultHandler");
        }

        super.onAttach(context);
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        FileDownload download = AppGlobal.getInstance().fileDownload;
        // The system DownloadManager, taken from the service's context, is needed to cancel the
        // queued system downloads.
        DownloadManager downloadManager = (DownloadManager)download.context.getSystemService(Context.DOWNLOAD_SERVICE);

        // The poll task reads the map on its own thread, under the same lock.
        synchronized (download)
        {
            // The keys of downloadUrls are DownloadManager ids; remove() cancels each download and
            // deletes its file.
            for(int i = 0; i < download.downloadUrls.size(); i++)
            {
                long value = download.downloadUrls.keyAt(i);
                downloadManager.remove(value);
            }

            for (int i = 0; i < download.pendingTasks.size(); i++)
            {
                download.pendingTasks.get(i).cancel();
            }

            // Cleared only after each task has been cancelled, so none keeps running.
            download.pendingTasks.clear();

            if (download.pollTask != null && download.pollTask.get() != null)
            {
                download.pollTask.get().cancel();
            }

            download.downloadUrls.clear();

            // Persists the emptied state so a later start does not resume these downloads.
            download.saveState();
        }

        // Result 2 reports cancellation. The cancel button also reaches this method through a
        // direct call.
        resultHandler.onDownloadDialogResult(2, resourceTag, null);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialogTheme);

        buttonListener = new DownloadButtonListener(this);

        // Both values come from the arguments set by show().
        resourceTag = getArguments().getInt("tag");
        downloadType = DownloadType.values()[getArguments().getInt("type")];

        manifest = AppGlobal.getInstance().networkManager.getResult();

        if(manifest == null)
        {
            // Without a manifest there is nothing to download, so the dialog finishes with result
            // 1.
            finishDownload();
        }
        else
        {
            int manifestCount = manifest.getSelectedCount();
            fileUrls = new ArrayList<>(manifestCount);
            fileNames = new ArrayList<>(manifestCount);

            // Each item at or below resourceTag adds two entries: the URL with "&checksum=true",
            // saved as the name plus ".MD5", then the plain URL, saved under the name. An item
            // without a URL adds null entries.
            for (int i = 0; i < manifestCount; i++)
            {
                if(manifest.getSelectedVersion(i) <= resourceTag)
                {
                    fileUrls.add(manifest.selectedUrls != null && i >= 0 && i < manifest.selectedUrls.size() ? manifest.selectedUrls.get(i) + "&checksum=true" : null);
                    fileUrls.add(manifest.selectedUrls != null && i >= 0 && i < manifest.selectedUrls.size() ? manifest.selectedUrls.get(i) : null);

                    fileNames.add(manifest.getSelectedName(i) + ".MD5");
                    fileNames.add(manifest.getSelectedName(i));
                }
            }

            // Restored arrays are indexed like the lists rebuilt above, so they must match the
            // manifest's current selection.
            if (savedInstanceState != null)
            {
                progressList = savedInstanceState.getIntegerArrayList("progList");
                completedFlags = savedInstanceState.getBooleanArray("dlList");
                totalSize = savedInstanceState.getInt("size");
            }
            else
            {
                // Every entry starts at -1 and becomes 0 to 100 once its first progress report
                // arrives.
                progressList = new ArrayList<>(Collections.nCopies(fileUrls.size(), -1));
                completedFlags = new boolean[fileUrls.size()];
                Arrays.fill(completedFlags, false);
                computeTotalSize(manifest);
            }

            // Becomes true in onStart; onComplete only dismisses while it is true.
            started = false;

            if (fileUrls.size() <= 0)
            {
                finishDownload();
            }
            else
            {
                // Downloads already running mean this dialog was recreated mid-download, so it
                // re-registers and requeues without asking for confirmation again.
                downloading = AppGlobal.getInstance().fileDownload.hasActiveDownloads();

                if(downloading)
                {
                    startDownloads();
                }
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View dialogView = inflater.inflate(R.layout.dialog_download, container, false);

        getDialog().setCanceledOnTouchOutside(false);
        downloadPanel = dialogView.findViewById(R.id.downloadPanel);
        confirmButton = (Button)dialogView.findViewById(R.id.btnDownloadOK);
        cancelButton = (Button)dialogView.findViewById(R.id.dialogDismissButton);
        // DownloadButtonListener reads these tags: 1 starts the downloads, 2 cancels.
        confirmButton.setTag(1);
        cancelButton.setTag(2);
        confirmButton.setText(R.string.ok);
        progressBar = (ProgressBar)dialogView.findViewById(R.id.downloadProgress);

        // The total from computeTotalSize is formatted into the size description.
        String descriptionText = String.format(this.getResources().getString(R.string.Download_updateSizeP), totalSize);
        TextView downloadDescription = (TextView)dialogView.findViewById(R.id.download_description);
        downloadDescription.setText(descriptionText);

        String titleText = "";
        String detailsText = "";

        // Primary and tertiary show the same update texts; only secondary differs.
        switch (downloadType)
        {
            case DownloadType.TYPE_SECONDARY:
                titleText = getResources().getString(R.string.Download_StrongConnectionFound);
                detailsText = getResources().getString(R.string.Download_DetailsStrong);
                break;
            case DownloadType.TYPE_PRIMARY:
                titleText = getResources().getString(R.string.Download_updateTitle);
                detailsText = getResources().getString(R.string.Download_updateDetails);
                break;
            case DownloadType.TYPE_TERTIARY:
                titleText = getResources().getString(R.string.Download_updateTitle);
                detailsText = getResources().getString(R.string.Download_updateDetails);
                break;
        }

        TextView dlTitle = (TextView)dialogView.findViewById(R.id.updateTitle);
        dlTitle.setText(titleText);

        TextView dlDetails = (TextView)dialogView.findViewById(R.id.downloadDescription);
        dlDetails.setText(detailsText);

        confirmButton.setOnClickListener(buttonListener);
        cancelButton.setOnClickListener(buttonListener);

        // During running downloads the confirmation panel is hidden and progress is shown instead.
        if(AppGlobal.getInstance().fileDownload.hasActiveDownloads())
        {
            downloadPanel.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }

        return dialogView;
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();

        // Breaks the listener's link to this dialog and drops the handler so nothing refers to the
        // destroyed instance.
        if(buttonListener != null)
        {
            buttonListener.dialog = null;
            buttonListener = null;
        }

        resultHandler = null;

        // Downloads keep running in the shared service, but they no longer report to this dialog.
        AppGlobal.getInstance().fileDownload.removeListener(this);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putBoolean("downloading", downloading);
        outState.putIntegerArrayList("progList", progressList);
        outState.putBooleanArray("dlList", completedFlags);
        outState.putInt("size", totalSize);

        // Cleared after saving so onComplete does not call dismiss(), which would throw at this
        // point.
        started = false;
    }

    @Override
    public final void onStart()
    {
        super.onStart();
        started = true;
    }

    //endregion

    //region Button Listener

    static final class DownloadButtonListener implements View.OnClickListener
    {
        /**
         * Cleared by onDestroy.
         */
        DownloadDialog dialog;

        public DownloadButtonListener(DownloadDialog dialog)
        {
            this.dialog = dialog;
        }

        @Override
        public final void onClick(View v)
        {
            Button b = (Button)v;
            // Tags set in onCreateView: 1 is confirm, 2 is cancel.
            int buttonType = (int)b.getTag();

            if(buttonType == 1)
            {
                final DownloadDialog target = dialog;

                // Hides the confirmation panel at once and starts the downloads 500 ms later on
                // the main thread.
                target.downloadPanel.setVisibility(View.INVISIBLE);
                new android.os.Handler().postDelayed(new Runnable() {
                    public final void run()
                    {
                        // The dialog may have been cancelled or destroyed during the delay.
                        if(dialog != target || target.isRemoving())
                        {
                            return;
                        }

                        target.progressBar.setProgress(0);
                        target.progressBar.setVisibility(View.VISIBLE);

                        target.startDownloads();
                    }
                }, 500);
            }
            else
            {
                // dismiss() does not call onCancel, so onCancel is called directly to cancel all
                // downloads and report result 2.
                dialog.dismiss();
                dialog.onCancel(dialog.getDialog());
            }
        }
    }

    //endregion
}
