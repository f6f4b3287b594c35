package com.norvotix.base.global;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.Pair;

import com.norvotix.base.R;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.AndroidUtils;
import unnamed.Analytics;
import unnamed.AppGlobal;
import unnamed.BackgroundTask;
import unnamed.DownloadTask;
import unnamed.UserPrefs;

/**
 * Tracks downloads made through the system DownloadManager. The request-id to URL map is kept in
 * the "ActiveDownloads" preferences, so a new instance can go on tracking them. When the
 * DownloadManager path throws, it falls back to a DownloadTask. onReceive gets both system
 * DOWNLOAD_COMPLETE broadcasts and the "up" intents from PollTask.
 */
public class FileDownload extends BroadcastReceiver implements DownloadTask.DownloadCallback
{
    /**
     * An interface to receive events about downloaded files
     */
    public interface DownloadListener
    {
        /* Notifies about download progress for a file */
        void onProgress(String url, int progress, int total);

        /* Notifies that the download has been finished for a file */
        void onComplete(String url, File file);

        /* Notifies an error during the download process */
        void onError(Exception ex);
    }

    /*
    * Polls the DownloadManager service and broadcasts update events using a
    * BroadcastReceiver object. The FileDownload class must keep an object reference to the instance of the
    * PollTask which has been launched. This reference must be used to check whether an instance
    * is already running.
    */
    public static final class PollTask extends BackgroundTask<Void, Integer, Boolean>
    {
        /* A map used to correlate the URL of download files to their Download Request IDs. */
        private final LongSparseArray<String> urls;

        /* A receiver object which has been already registered and is waiting to receive notifications. */
        private final BroadcastReceiver receiver;

        private final Context context;

        /**
         * @param context   a context object
         * @param receiver  the BroadcastReceiver instance
         * @param map       the correlation map
         */
        public PollTask(Context context, BroadcastReceiver receiver, LongSparseArray<String> map)
        {
            this.urls = map;
            this.receiver = receiver;
            this.context = context;
        }

        /* Reads the map size under the receiver's lock, which guards the map */
        private boolean hasUrls()
        {
            synchronized (receiver)
            {
                return urls.size() > 0;
            }
        }

        /* Polls the DownloadManager service in a loop until all files have been downloaded */
        private Boolean pollUpdates()
        {
            // Must match the "up" action that onReceive treats as a progress update.
            Intent service = new Intent("up");
            // Entries leave the map when onReceive, on a completion broadcast or the start-up
            // check in restoreState, finds them finished, failed or no longer known to
            // DownloadManager, so the loop ends once the map is empty. onReceive is called
            // directly here, not sent through the system, so it and the listeners' onProgress run
            // on this task's thread.
            while (hasUrls())
            {
                Log.i("DPTask", "doInBackground >> broadcasting update");
                receiver.onReceive(context, service);
                try
                {
                    // Progress is polled every 500 ms, about twice a second. An interrupt is
                    // swallowed and polling goes on; only an empty map stops it.
                    Thread.sleep(500);
                }
                catch (InterruptedException ex)
                {
                }
            }

            return true;
        }

        @Override
        public final void onFailed(Exception ex)
        {
            super.onFailed(ex);
        }

        @Override
        public final void onResult(Boolean success)
        {
            super.onResult(success);
        }

        @Override
        public final void onProgressUpdate(Integer[] progress)
        {
            super.onProgressUpdate(progress);
        }

        @Override
        public final Boolean doInBackground(Void[] params)
        {
            return pollUpdates();
        }
    }

    /* An object reference to the context which created this instance of the class */
    public final Context context;

    /* A list of the registered listeners */
    private final List<WeakReference<DownloadListener>> listeners;

    /* A map used to correlate the URLs of downloaded files with DownloadManager request IDs */
    public final LongSparseArray<String> downloadUrls;

    /* An object reference to a preferences object that helps with restoring Downloads state */
    private final SharedPreferences prefs;

    /* Holds the fallback download tasks started when the DownloadManager service could not be used.
     * An entry is removed when its task completes or fails.
     */
    public final List<DownloadTask> pendingTasks;

    /* If no download is in progress a poll task is not needed
     * If poll task is running no need to create a new one
     */
    public WeakReference<PollTask> pollTask;

    public FileDownload(Context ctx)
    {
        Log.i("DownloadManager", "FileDownloadManager >> constructor call");
        this.context = ctx;
        this.listeners = new ArrayList<>();
        this.downloadUrls = new LongSparseArray<>();
        // Mode 0 is Context.MODE_PRIVATE.
        this.prefs = context.getSharedPreferences("ActiveDownloads", 0);
        this.pendingTasks = new ArrayList<>();

        this.restoreState();
    }

    /**
     * Checks the status of files downloaded using the DownloadManager request object.
     *
     * @param downloadCursor a database cursor pointing to the result set of a query to the DM service
     */
    private void handleDownloadStatus(Cursor downloadCursor)
    {
        boolean more = downloadCursor.moveToFirst();
        while (more)
        {
            final int columnStatus = downloadCursor.getColumnIndex("status");
            final int columnId = downloadCursor.getColumnIndex("_id");
            final int columnLocalUri = downloadCursor.getColumnIndex("local_uri");
            final int columnReason = downloadCursor.getColumnIndex("reason");

            final int status = downloadCursor.getInt(columnStatus);
            final long requestId = downloadCursor.getLong(columnId);
            final String url = downloadUrls.get(requestId);

            /* remove the entry from downloadUrls */
            if (status == DownloadManager.STATUS_SUCCESSFUL)
            {
                // Removed and saved before listeners run, so inside their callbacks the map no
                // longer holds this URL.
                removeDownload(url);
                // local_uri is a file URI, and getPath turns it into a filesystem path.
                String localFile = Uri.parse(downloadCursor.getString(columnLocalUri)).getPath();
                finishDownload(url, localFile);
            }
            else if (status == DownloadManager.STATUS_FAILED)
            {
                removeDownload(url);
                int reason = downloadCursor.getInt(columnReason);
                // reason is DownloadManager's COLUMN_REASON code for the failure.
                notifyError(new RuntimeException("failed to download file, reason = " + reason));
            }

            more = downloadCursor.moveToNext();
        }
    }

    /* Notifies all registered listeners about encountered errors */
    private void notifyError(Exception ex)
    {
        AndroidUtils.removeClearedRefs(listeners);
        for (int i = 0; i < listeners.size(); i++)
        {
            listeners.get(i).get().onError(ex);
        }
    }

    /* removes the entry for a url from downloadUrls map and saves changes to preferences */
    private void removeDownload(String url)
    {
        // remove the entry from downloadUrls
        for (int i = 0; i < downloadUrls.size(); i++)
        {
            if (downloadUrls.valueAt(i).equals(url))
            {
                downloadUrls.removeAt(i);
                saveState();
                break;
            }
        }
    }

    /* Removes tracked ids that have no row in the cursor, as DownloadManager no longer knows them */
    private void dropUnknownDownloads(Cursor downloadCursor)
    {
        final int columnId = downloadCursor.getColumnIndex("_id");
        LongSparseArray<Boolean> known = new LongSparseArray<>();
        boolean more = downloadCursor.moveToFirst();
        while (more)
        {
            known.put(downloadCursor.getLong(columnId), Boolean.TRUE);
            more = downloadCursor.moveToNext();
        }

        boolean changed = false;
        for (int i = downloadUrls.size() - 1; i >= 0; i--)
        {
            if (known.get(downloadUrls.keyAt(i)) == null)
            {
                String url = downloadUrls.valueAt(i);
                downloadUrls.removeAt(i);
                changed = true;
                notifyError(new RuntimeException("download is no longer available, url = " + url));
            }
        }

        if (changed)
        {
            saveState();
        }
    }

    /**
     * Handles the progress of files downloaded using DownloadManager.
     *
     * @param downloadCursor a cursor pointing to a result set for a query executed via DM service
     */
    private void handleProgress(Cursor downloadCursor)
    {
        boolean more = downloadCursor.moveToFirst();
        while (more)
        {
            final int columnStatus = downloadCursor.getColumnIndex("status");
            final int columnId = downloadCursor.getColumnIndex("_id");
            final int columnProgress = downloadCursor.getColumnIndex("bytes_so_far");
            final int columnTotal = downloadCursor.getColumnIndex("total_size");

            final int status = downloadCursor.getInt(columnStatus);
            final long requestId = downloadCursor.getLong(columnId);
            final String url = downloadUrls.get(requestId);
            // Only running and paused rows report progress. Pending, successful and failed rows
            // are skipped here.
            if (status == DownloadManager.STATUS_RUNNING ||
                    status == DownloadManager.STATUS_PAUSED)
            {
                int progress = downloadCursor.getInt(columnProgress);
                // DownloadManager reports -1 for total_size until the size is known. Sizes above
                // Integer.MAX_VALUE bytes do not fit these ints.
                int total = downloadCursor.getInt(columnTotal);
                notifyProgress(url, progress, total);
            }
            more = downloadCursor.moveToNext();
        }
    }

    /* Notifies all registered listeners about download progress for a <code>url</code> */
    private void notifyProgress(String url, int progress, int total)
    {
        AndroidUtils.removeClearedRefs(listeners);
        for (int i = 0; i < listeners.size(); i++)
        {
            listeners.get(i).get().onProgress(url, progress, total);
        }
    }

    /**
     * Notifies all registered listeners that the download for the given <code>url</code>
     * has been completed.
     */
    private void notifyComplete(String url, File file)
    {
        AndroidUtils.removeClearedRefs(listeners);
        for (int i = 0; i < listeners.size(); i++)
        {
            listeners.get(i).get().onComplete(url, file);
        }
    }

    /* Stores the hash of a downloaded MD5 file, deletes that file and notifies listeners about the completed download */
    private void finishDownload(String url, String path)
    {
        // Names ending in "MD5" are hash sidecars. The first 32 characters are stored under the
        // name of the file they describe, and the sidecar is deleted. Listeners are still notified
        // with the sidecar's File. Any other file is passed on unchanged.
        File md5File = new File(path);
        if (md5File.getName().endsWith("MD5"))
        {
            String mediafile = md5File.getPath();
            if (mediafile.endsWith("MD5"))
            {
                // The -1 also drops the separator before "MD5". For example, "/d/words.zip.MD5"
                // gives "/d/words.zip".
                String trunc = mediafile.substring(0, mediafile.lastIndexOf("MD5") - 1);
                try
                {
                    // we read the hash file and store it into preferences
                    FileReader in = new FileReader(md5File);

                    // 32 characters is the hex length of an MD5 digest. The whole buffer is
                    // appended on each pass, so the result is cut to its first 32 characters.
                    char[] buffer = new char[32];

                    int block = in.read(buffer);
                    int counter = block;

                    String md5 = "";

                    while (true)
                    {
                        md5 += String.valueOf(buffer);
                        if (block > 0)
                        {
                            block = in.read(buffer);
                            counter += block;
                        }

                        if (counter >= 32 || block <= 0)
                        {
                            break;
                        }
                    }

                    if (md5.length() > 32)
                    {
                        md5 = md5.substring(0, 32);
                    }

                    in.close();

                    AppGlobal.getInstance().preferences.saveMd5(UserPrefs.getFileName(trunc), md5);
                }
                catch (IOException e)
                {
                    Log.e("DownloadManager", "unable to retrieve the md5 hash from : " + md5File.getAbsolutePath());
                }

                // Deleted even when reading the hash failed.
                md5File.delete();
            }
        }

        notifyComplete(url, md5File);
    }

    /* Restores the state of active downloads and broadcast update events using a BroadcastReceiver */
    private void restoreState()
    {
        // The map is rebuilt from the "dc" count and the "id<i>"/"url<i>" keys that saveState
        // wrote for i in 0..dc-1.
        this.downloadUrls.clear();

        final int downloadCount = this.prefs.getInt("dc", 0);
        for (int i = 0; i < downloadCount; i++)
        {
            String sId = "id" + i;
            String sUrl = "url" + i;

            long id = this.prefs.getLong(sId, 0);
            String url = this.prefs.getString(sUrl, "");

            this.downloadUrls.put(id, url);
        }

        // The receiver and the poll task start only when downloads were persisted.
        if (downloadCount > 0)
        {
            context.registerReceiver(this,
                    new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
            // Downloads that finished or were removed while the program was not running get no
            // broadcast, so their status is checked once here, on this thread.
            onReceive(context, new Intent("android.intent.action.DOWNLOAD_COMPLETE"));
            PollTask task = new PollTask(context, this, this.downloadUrls);
            // Only a weak reference is kept. enqueueDownload starts a new task when this one is
            // cleared or IDLE.
            pollTask = new WeakReference<>(task);

            pollTask.get().execute();
        }
    }

    /* receivers use this class to register DownloadListener objects to receive event messages
     * it stores weak references to clients to avoid memory leaks
     */
    public final void addListener(DownloadListener listener)
    {
        // Listeners are matched by identity, so adding the same object twice keeps one entry.
        int index = -1;
        for (int i = 0; i < listeners.size(); i++)
        {
            if (listeners.get(i).get() == listener)
            {
                index = i;
                break;
            }

        }
        if (index < 0)
        {
            listeners.add(new WeakReference<DownloadListener>(listener));
        }
    }

    @Override
    public final void onProgress(String url, int progress, int total)
    {
        this.notifyProgress(url, progress, total);
    }

    @Override
    public final void onComplete(String url, File path)
    {
        // Only the first task with this URL is removed. The file then goes through finishDownload,
        // so MD5 sidecars are handled as on the DownloadManager path.
        for (int i = 0; i < pendingTasks.size(); i++)
        {
            if (pendingTasks.get(i).url.equals(url))
            {
                pendingTasks.remove(i);
                break;
            }
        }

        this.finishDownload(url, path.getAbsolutePath());
    }

    @Override
    public final void onError(String url, Exception ex)
    {
        for (int i = 0; i < pendingTasks.size(); i++)
        {
            if (pendingTasks.get(i).url.equals(url))
            {
                // Cancelled before removal, so the failed task's worker is stopped as well as
                // untracked.
                pendingTasks.get(i).cancel();
                pendingTasks.remove(i);
                break;
            }
        }

        notifyError(ex);
    }

    /**
     * Enqueues an asynchronous download request using the DownloadManager service.
     * Receivers should use this method to queue a download request for a URL.
     *
     * @param url  the URL of the network resource to download
     * @param path the output file path
     **/
    public synchronized final void enqueueDownload(String url, String path)
    {
        // check current download urls table
        boolean found = false;
        // A URL already in the map or in pendingTasks is skipped. For a new URL, any existing file
        // at path is deleted first.
        boolean present = false;
        for (int i = 0; i < downloadUrls.size(); i++)
        {
            if (downloadUrls.valueAt(i).equals(url))
            {
                present = true;
                break;
            }
        }

        // check currently downloading files using the DownloadTask for the given file url
        for (int i = 0; i < pendingTasks.size(); i++)
        {
            if (pendingTasks.get(i).url.equals(url))
            {
                found = true;
                break;
            }
        }

        boolean ignore = false;

        // not currently asked to download and currently not downloading
        if (!present && !found)
        {
            // delete the output file
            File delMe = new File(path);
            delMe.delete();
            ignore = false;
        }
        else if (present || found)
        {
            // already queued or being downloaded
            ignore = true;
        }
        else
        {
            ignore = false;
        }

        if (!ignore)
        {
            try
            {
                // use system service to retrieve a download manager object
                DownloadManager downloader = (DownloadManager) this.context
                        .getSystemService("download");

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                request.setDestinationUri(Uri.fromFile(new File(path)));
                request.setVisibleInDownloadsUi(false);
                // The number shown is the count of DownloadManager downloads before this one, so
                // the first is titled "<app name> (0)".
                request.setTitle(this.context.getString(R.string.app_name) + " (" + downloadUrls.size() + ")");

                long id = downloader.enqueue(request);
                // The id is mapped and persisted right after enqueue, so restoreState can resume
                // tracking it in a new instance.
                downloadUrls.put(id, url);

                this.saveState();

                context.registerReceiver(this,
                        new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));

                // create the poll task if none was previously created or a previous instance finished its execution
                if (pollTask == null || pollTask.get() == null ||
                        pollTask.get().status == BackgroundTask.TaskStatus.IDLE)
                {
                    PollTask task = new PollTask(context, this, this.downloadUrls);
                    pollTask = new WeakReference<>(task);

                    pollTask.get().execute();
                }
            }
            catch (Exception ex)
            {
                // we log the exception to analytics
                Analytics.logException(ex, false);

                // then launch our own download task
                DownloadTask task = new DownloadTask();
                task.file = new File(path);
                task.url = url;
                if (task.worker != null && task.worker.status != BackgroundTask.TaskStatus.IDLE)
                {
                    throw new IllegalStateException("download task is already running");
                }
                task.worker = new DownloadTask.Worker(this);
                task.worker.execute(new Pair[]{new Pair<>(task.url, task.file)});
                // DownloadTask.taskCount is static and counts every fallback task started here.
                DownloadTask.taskCount++;

                this.pendingTasks.add(task);
            }
        }
    }

    /**
     * @return true if a download is currently in progress using the <code>DownloadManager</code> service or a fallback task
     */
    public synchronized final boolean hasActiveDownloads()
    {
        // True while either path has work: DownloadManager entries or fallback tasks.
        return downloadUrls.size() > 0 || pendingTasks.size() > 0;
    }

    /* Saves the state of the table correlating requests IDs and URLs to the Preferences */
    public synchronized final void saveState()
    {
        SharedPreferences.Editor editor = prefs.edit();
        // Stale keys above the new count are left in place. restoreState reads only "dc" entries,
        // so they are ignored.
        editor.putInt("dc", downloadUrls.size());

        for (int i = 0; i < downloadUrls.size(); i++)
        {
            String sId = "id" + i;
            String sUrl = "url" + i;

            editor.putLong(sId, downloadUrls.keyAt(i));
            editor.putString(sUrl, downloadUrls.valueAt(i));
        }

        // apply() writes asynchronously and does not report failure.
        editor.apply();
    }

    public final void removeListener(DownloadListener listener)
    {
        int index = -1;
        for (int i = 0; i < listeners.size(); i++)
        {
            if (listeners.get(i).get() == listener)
            {
                index = i;
                break;
            }
        }

        if (index >= 0)
        {
            listeners.remove(index);
        }
    }

    /* returns the Context object this instance was constructed with */
    @Override
    public final Context getContext()
    {
        return this.context;
    }

    /**
     * Triggered when the status of DownloadManager requests changes.
     * The app should check for the status and verify the integrity of the downloaded file.
     *
     * @param context an Android Context object
     * @param intent  the Intent object used to reference this Broadcast message
     */
    @Override
    public synchronized void onReceive(Context context, Intent intent)
    {
        // no download active
        if (downloadUrls == null || downloadUrls.size() == 0)
        {
            // Nothing is tracked, so both broadcast kinds are ignored.
            return;
        }

        String action = intent.getAction();

        boolean isComplete = "android.intent.action.DOWNLOAD_COMPLETE".equals(action);
        boolean isUpdate = "up".equals(action);

        Cursor cursor = null;

        // scenario 1 : user notifications/download monitor ( completed / running )
        // scenario 2 : our own intent ( periodic update notifications )

        if (isComplete || isUpdate)
        {
            // use system service to retrieve a download manager object
            DownloadManager downloader = (DownloadManager) this.context
                    .getSystemService("download");

            // All tracked ids are queried together. The cursor holds rows only for ids
            // DownloadManager still knows.
            long[] requestIdsArray = new long[downloadUrls.size()];
            for (int i = 0; i < downloadUrls.size(); i++)
            {
                requestIdsArray[i] = downloadUrls.keyAt(i);
            }

            if (requestIdsArray.length > 0)
            {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(requestIdsArray);

                cursor = downloader.query(query);
            }
        }

        if (cursor != null)
        {
            // The completion broadcast is not matched to its own request id. Every tracked
            // request's status is checked instead.
            if (isComplete)
            {
                this.handleDownloadStatus(cursor);
                this.dropUnknownDownloads(cursor);
            }
            else if (isUpdate)
            {
                this.handleProgress(cursor);
            }
            cursor.close();
        }

    }
}
