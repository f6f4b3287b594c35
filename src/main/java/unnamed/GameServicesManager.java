/*
 * Connects to Google Play Games through a GameHelper and keeps one cloud save, the snapshot named
 * by snapshotName. setupGameHelper creates the helper with this object as its listener, and
 * beginUserInitiatedSignIn2 starts a sign-in; onSignInSucceeded or onSignInFailed then update
 * status, the stored Hsi flag and any StatusListener. loadSavedGame and saveGame run the blocking
 * snapshot calls in an AsyncTask; when not connected they only set loadOnConnect or saveOnConnect,
 * which onSignInSucceeded replays. A load resolves conflicting versions by merging them, then
 * merges the save into the word, lesson and statistics managers. A save refuses to run until
 * loaded is true.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.plus.Plus;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class GameServicesManager implements GameHelper.GameHelperListener {
    /**
     * Last activity passed to beginUserInitiatedSignIn2; onSignInSucceeded uses it to attach the
     * games popup view.
     */
    public WeakReference<Activity> activityRef;
    public GameHelper gameHelper;
    /**
     * One of the GpStatus constants; it starts as OFFLINE when Play services are missing and is
     * changed through setStatus.
     */
    public int status;
    /**
     * True from setupGameHelper until the next sign-in callback, which then notifies the
     * StatusListener even if the status did not change.
     */
    public boolean signInPending;
    public WeakReference<StatusListener> statusListenerRef;

    /**
     * Listeners are held weakly; if a listener has been collected, its result is dropped without
     * notice.
     */
    public WeakReference<LoadListener> loadListenerRef;
    WeakReference<SaveListener> saveListenerRef;
    final String snapshotName;
    /**
     * Set when a load could not run, or failed while its listener was reachable; onSignInSucceeded
     * retries the load and clears it.
     */
    boolean loadOnConnect;
    private final Context context;
    private boolean saveOnConnect;
    /**
     * Last name read from the Plus API, returned when a later read throws.
     */
    private String accountName;
    /**
     * Gate for saveGame. It is set by a successful load, or by resolveConflicts when the open
     * reports 4000, so a first save can create the snapshot.
     */
    boolean loaded;

    public GameServicesManager(Context context) {
        this.context = context;

        if (isPlayServicesAvailable())
            status = GpStatus.STATUS_SIGNED_OUT;
        else
            status = GpStatus.STATUS_OFFLINE;

        signInPending = false;
        snapshotName = "Snapshot-en";
        loadOnConnect = false;
        saveOnConnect = false;
        accountName = "";

        loaded = false;
    }

    private boolean isPlayServicesAvailable() {
        // 0: services available
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0;
    }

    /**
     * Turns an open result into a readable snapshot, blocking on each Games call, so it must run
     * off the main thread; loadSavedGame calls it from doInBackground. Status 0 or 4002 returns
     * the snapshot, and other non-conflict statuses return null. On a conflict it keeps the
     * version with the higher progress value and resolves with it. It then merges both versions
     * into a freshly opened snapshot, commits that, and loops on the resolve result. count is
     * raised before each check, so starting from 0 a third consecutive conflict throws.
     */
    final Snapshot resolveConflicts(Snapshots.OpenSnapshotResult result, int count) throws Exception {
        Snapshot snapshot = null;

        while (true) {
            int status;

            count++;
            status = result.getStatus().getStatusCode();

            // 0: success, 4002: contents unavailable, 4004: conflict, 4000: not found
            if (status == 0) {
                snapshot = result.getSnapshot();
                break;
            } else if (status == 4002) {
                snapshot = result.getSnapshot();
                break;
            } else if (status == 4004) {
                Snapshot mSnapshot = result.getSnapshot();
                Snapshot mConflictSnapshot = result.getConflictingSnapshot();

                // keep the snapshot with the higher progress value
                Snapshot mResolvedSnapshot;
                // Ties keep the snapshot from result; e.g. progress 40 versus 55 picks the
                // conflicting one, while 55 versus 55 keeps the first.
                if (mConflictSnapshot.getMetadata().getProgressValue() > mSnapshot.getMetadata().getProgressValue())
                    mResolvedSnapshot = mConflictSnapshot;
                else
                    mResolvedSnapshot = mSnapshot;


                Snapshots.OpenSnapshotResult resolveResult = Games.Snapshots.resolveConflict(gameHelper.getApiClient(), result.getConflictId(), mResolvedSnapshot).await();
                // Reopened with createIfMissing false; if this open fails, nothing is merged and
                // the loop still continues with resolveResult.
                Snapshots.OpenSnapshotResult mainResult = Games.Snapshots.open(gameHelper.getApiClient(), snapshotName, false).await();
                Snapshot mainSnapshot;

                if (mainResult.getStatus().isSuccess()) {
                    mainSnapshot = mainResult.getSnapshot();

                    try {
                        SaveData data1 = new SaveData(mResolvedSnapshot.getSnapshotContents().readFully());
                        SaveData data2 = new SaveData((mResolvedSnapshot == mSnapshot ? mConflictSnapshot : mSnapshot).getSnapshotContents().readFully());

                        // data1 is parsed from the chosen snapshot and data2 from the other one.
                        // lastData is a copy of data1 that receives the merged entries.
                        SaveData lastData = data1.copy();

                        List<PlayerStats> games = lastData.games;
                        PlayerStats stats2;
                        PlayerStats stats1;

                        // data2.games has no null guard, unlike the merged games. Null entries are
                        // skipped, and games are matched on key with ==.
                        for (PlayerStats g : data2.games) {
                            if (g != null) {
                                stats2 = g;
                                stats1 = null;

                                if (games != null) {
                                    for (PlayerStats candidate : games) {
                                        if (candidate.key == stats2.key) {
                                            stats1 = candidate;
                                            break;
                                        }
                                    }
                                }

                                // An unmatched remote game is added as a copy; a matched one is
                                // merged into the chosen entry in place.
                                if (stats1 == null) {
                                    games.add(stats2.copy());
                                } else {
                                    stats1.mergeFrom(stats2);
                                }
                            }
                        }

                        // Words are keyed by wordId: a remote word missing locally becomes a new
                        // WordStat built from its id, parent and stats; otherwise the two are
                        // merged.
                        SparseArray<WordStat> localWords = lastData.words;
                        WordStat remoteStat, localStat;
                        for (int i = 0; i < data2.words.size(); i++) {
                            remoteStat = data2.words.valueAt(i);
                            localStat = localWords.get(remoteStat.wordId);

                            if (localStat == null)
                                localWords.put(remoteStat.wordId, new WordStat(remoteStat.wordId, remoteStat.parentId, remoteStat.stats));
                            else
                                localStat.mergeFrom(remoteStat);
                        }

                        SparseArray<SavedEntry> localFavorites = lastData.favorites;
                        SavedEntry localFavorite, remoteFavorite;

                        for (int i = 0; i < data2.favorites.size(); i++) {
                            remoteFavorite = data2.favorites.valueAt(i);
                            localFavorite = localFavorites.get(remoteFavorite.index);

                            // For favorites already present, only enabled is taken from the other
                            // snapshot, so its value wins; missing ones are added by reference.
                            if (localFavorite == null)
                                localFavorites.put(remoteFavorite.index, remoteFavorite);
                            else
                                localFavorite.enabled = remoteFavorite.enabled;
                        }

                        // A missing stats object is replaced by the other snapshot's object
                        // instead of being merged.
                        if (lastData.gameStats == null)
                            lastData.gameStats = data2.gameStats;
                        else
                            lastData.gameStats.mergeFrom(data2.gameStats);

                        if (lastData.reviewStats == null)
                            lastData.reviewStats = data2.reviewStats;
                        else
                            lastData.reviewStats.mergeFrom(data2.reviewStats);

                        // The merged data goes to the reopened snapshot, and its entryCount
                        // becomes the progress value that the next conflict compares.
                        mainSnapshot.getSnapshotContents().writeBytes(lastData.toString().getBytes());
                        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().setProgressValue(lastData.entryCount()).build();
                        Games.Snapshots.commitAndClose(gameHelper.getApiClient(), mainSnapshot, metadataChange).await();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // After a resolve the loop examines resolveResult, so a success there returns the
                // snapshot from resolveConflict, and another conflict repeats the merge.
                if (count < 3) {
                    result = resolveResult;
                    continue;
                }
                Log.e("GPS", "Could not resolve snapshot conflicts");
                throw new Exception("Could not resolve snapshot conflicts");
            } else {
                // A not-found open marks the save as loaded so saveGame may create the first
                // snapshot; the method then returns null.
                if (status == 4000)
                    loaded = true;
                break;
            }
        }

        return snapshot;
    }

    /**
     * Returns "" unless signed in with a helper. When the Plus call throws, it returns the last
     * name read successfully, which starts as "".
     */
    public final String getAccountName() {

        if (status == GpStatus.STATUS_SIGNED_IN && gameHelper != null) {
            try {
                String name = Plus.AccountApi.getAccountName(gameHelper.getApiClient());
                accountName = name;
                return name;
            } catch (Exception e) {
                return accountName;
            }
        }

        return "";
    }

    /**
     * Without Play services, achievements are switched off and gameHelper becomes null, so
     * isConnected is false and loads and saves only set their pending flags. Otherwise a new
     * GameHelper replaces any previous one, receives the games options, and is set up with this
     * object as listener.
     */
    public final void setupGameHelper(Activity activity) {
        if (!isPlayServicesAvailable()) {
            AchievementsManager achievementsManager = AppGlobal.getInstance().stateManager;
            achievementsManager.disabled = true;
            achievementsManager.typeAchievementsByType = null;
            achievementsManager.countAchievements = null;
            achievementsManager.diffAchievementsByCategory = null;
            achievementsManager.achievementsLoaded = false;
            gameHelper = null;
        } else {
            gameHelper = new GameHelper(activity, 11);

            GameHelper helper = gameHelper;
            Games.GamesOptions.Builder builder = Games.GamesOptions.builder();
            builder.setShowConnectingPopup(true, 17);
            Games.GamesOptions options = builder.build();

            // api options can only be set before the client builder exists
            if (helper.mGoogleApiClientBuilder != null) {
                GameHelper.logError("GameHelper: you cannot call set*ApiOptions after the client builder has been created. Call it before calling createApiClientBuilder() or setup().");
                throw new IllegalStateException("GameHelper: you cannot call set*ApiOptions after the client builder has been created. Call it before calling createApiClientBuilder() or setup().");
            }
            helper.mGamesApiOptions = options;

            gameHelper.mShowErrorDialogs = true;
            gameHelper.setConnectOnStart(false);

            // Makes the first sign-in callback after setup notify the StatusListener even when
            // status is unchanged.
            signInPending = true;

            gameHelper.setup(this);
        }
    }

    /**
     * Runs the helper's sign-out steps inline. Whether or not a helper exists or is connected,
     * status becomes SIGNED_OUT, with the listener notified only if it changed, and the stored Hsi
     * flag is cleared.
     */
    public final void signOut() {
        if (gameHelper != null) {
            GameHelper helper = gameHelper;

            if (!helper.mGoogleApiClient.isConnected()) {
                helper.debugLog("signOut: was already disconnected, ignoring.");
            } else {
                // Bit 2 of mRequestedClients gates clearing the Plus default account; bit 1 gates
                // the Games sign-out.
                if ((helper.mRequestedClients & 2) != 0) {
                    helper.debugLog("Clearing default account on PlusClient.");
                    Plus.AccountApi.clearDefaultAccount(helper.mGoogleApiClient);
                }

                if ((helper.mRequestedClients & 1) != 0) {
                    helper.debugLog("Signing out from the Google API Client.");
                    Games.signOut(helper.mGoogleApiClient);
                }

                helper.debugLog("Disconnecting client.");
                helper.mConnectOnStart = false;
                helper.mConnecting = false;
                helper.mGoogleApiClient.disconnect();
            }
        }

        setStatus(GpStatus.STATUS_SIGNED_OUT, false);
        AppGlobal.getInstance().preferences.setHsi(false);
    }

    public final boolean isConnected() {
        return gameHelper != null && gameHelper.isSignedIn();
    }

    public final void showGamesPopup(Activity activity) {
        if (gameHelper != null && gameHelper.getApiClient().isConnected())
            Games.setViewForPopups(gameHelper.getApiClient(), activity.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    /**
     * Notifies when the status changes or forceCall is true; status is stored first so the
     * listener sees the new value. Example: SIGNED_OUT to SIGNED_OUT notifies only with forceCall.
     */
    public final void setStatus(int newStatus, boolean forceCall) {
        boolean invoke = forceCall || status != newStatus;
        status = newStatus;

        if (invoke && statusListenerRef != null && statusListenerRef.get() != null)
            statusListenerRef.get().onGPStatusChanged(status);
    }

    /**
     * Does nothing without a helper. It records the activity, then returns early when
     * requestAccountsPermission returns false. When the stored Hsi flag is false, the helper is
     * rebuilt first, which also sets signInPending.
     */
    public final void beginUserInitiatedSignIn2(Activity activity) {
        if (gameHelper != null) {
            activityRef = new WeakReference<Activity>(activity);

            if (!AndroidUtils.requestAccountsPermission(activity))
                return;

            //update UI only if needed
            if (status != GpStatus.STATUS_SIGNED_IN)
                setStatus(GpStatus.STATUS_SIGNING_IN, false);

            if (!AppGlobal.getInstance().preferences.isHsi())
                setupGameHelper(activity);

            GameHelper helper = gameHelper;

            helper.debugLog("beginUserInitiatedSignIn: resetting attempt count.");
            // Resets the helper's stored cancellation count to 0 before the user-initiated
            // attempt; commit writes synchronously.
            SharedPreferences.Editor editor = helper.mAppContext.getSharedPreferences("GAMEHELPER_SHARED_PREFS", 0).edit();
            editor.putInt("KEY_SIGN_IN_CANCELLATIONS", 0);
            editor.commit();

            helper.mSignInCancelled = false;
            helper.mConnectOnStart = true;

            // If already connected, success is reported right away; if a connection is in
            // progress, this only logs. Otherwise a pending ConnectionResult is resolved, or a new
            // connect is started.
            if (helper.mGoogleApiClient.isConnected()) {
                GameHelper.logWarn("beginUserInitiatedSignIn() called when already connected. Calling listener directly to notify of success.");
                helper.notifyListener(true);
            } else if (helper.mConnecting) {
                GameHelper.logWarn("beginUserInitiatedSignIn() called when already connecting. Be patient! You can only call this method after you get an onSignInSucceeded() or onSignInFailed() callback. Suggestion: disable the sign-in button on startup and also when it's clicked, and re-enable when you get the callback.");
            } else {
                helper.debugLog("Starting USER-INITIATED sign-in flow.");
                helper.mUserInitiatedSignIn = true;

                if (helper.mConnectionResult != null) {
                    helper.debugLog("beginUserInitiatedSignIn: continuing pending sign-in flow.");
                    helper.mConnecting = true;
                    helper.resolveConnectionResult();
                } else {
                    helper.debugLog("beginUserInitiatedSignIn: starting new sign-in flow.");
                    helper.mConnecting = true;
                    helper.connect();
                }
            }
        }
    }

    /**
     * The listener is stored even when not connected; in that case no callback is made now, and
     * the load waits for onSignInSucceeded.
     */
    public final void loadSavedGame(LoadListener listener) {
        loadListenerRef = new WeakReference<LoadListener>(listener);

        if (!isConnected()) {
            loadOnConnect = true;
            return;
        }

        new AsyncTask<Void, Void, Pair<SaveData, Exception>>() {
            @Override
            protected final void onPreExecute() {
            }

            @Override
            protected final Pair<SaveData, Exception> doInBackground(Void[] params) {
                // Connection is checked again on the worker thread; a null result tells
                // onPostExecute that the client went away.
                if (isConnected()) {
                    Snapshots.OpenSnapshotResult openResult = Games.Snapshots.open(gameHelper.getApiClient(), snapshotName, false).await();
                    Snapshot snapshot = null;
                    Exception mException = null;
                    SaveData saveData = null;

                    try {
                        snapshot = resolveConflicts(openResult, 0);
                    } catch (Exception e) {
                        mException = e;
                    }

                    if (snapshot != null) {
                        byte[] data = null;
                        try {
                            data = snapshot.getSnapshotContents().readFully();
                            saveData = new SaveData(data);
                        } catch (Exception e) {
                            mException = e;
                        }
                    }

                    // saveData is null when no snapshot came back or parsing failed; mException is
                    // set only by a thrown failure.
                    return new Pair<>(saveData, mException);
                }
                return null;
            }

            @Override
            protected final void onPostExecute(Pair<SaveData, Exception> result) {
                // Branches in order: disconnected, data loaded, failure, and no data, as after a
                // not-found open. Each error path reports only to a reachable listener and then
                // also sets loadOnConnect.
                if (result == null) {
                    if (loadListenerRef != null && loadListenerRef.get() != null) {
                        loadListenerRef.get().onLoadingGameError("not signed in");
                        loadOnConnect = true;
                    }
                } else if (result.first != null) {
                    SaveData saveData = result.first;

                    List<WordStat> list = new ArrayList<>();
                    WordLoader mContentManager = AppGlobal.getInstance().contentManager;
                    SparseArray<WordStat> words = saveData.words;

                    // Words changed by merging into the data store are gathered with the lesson
                    // rewards and written by SaveStatsTask in the background.
                    list.addAll(mContentManager.dataStore == null ? new ArrayList<WordStat>() : mContentManager.dataStore.mergeWords(words));

                    list.addAll(AppGlobal.getInstance().lessonManager.collectRewards(saveData.games));

                    new SparseArray<>(list.size());
                    new WordStat.WordStatStorage.SaveStatsTask(saveData, true).execute(new List[]{list});

                    // load favorites
                    WordLoader mWordLoader = AppGlobal.getInstance().contentManager;
                    SparseArray<SavedEntry> favorites = saveData.favorites;

                    if (mWordLoader.wordList == null)
                        new ArrayList<Word>();
                    else {
                        // Favorites are merged only when the word list is already loaded.
                        mWordLoader.wordList.mergeFavorites(favorites);
                    }

                    // update stats
                    AppGlobal.getInstance().trackingManager.defaultGameStats.mergeFrom(saveData.gameStats);
                    AppGlobal.getInstance().trackingManager.reviewGameStats.mergeFrom(saveData.reviewStats);

                    // loaded becomes true even when the listener is no longer reachable.
                    loaded = true;
                    if (loadListenerRef != null && loadListenerRef.get() != null) {
                        loadListenerRef.get().onLoadingGameSuccess();
                    }
                } else if (result.second != null) {
                    if (loadListenerRef != null && loadListenerRef.get() != null) {
                        loadListenerRef.get().onLoadingGameError(result.second.getMessage());
                        loadOnConnect = true;
                    }
                } else {
                    if (loadListenerRef != null && loadListenerRef.get() != null) {
                        loadListenerRef.get().onLoadingGameError("No saved data found");
                        loadOnConnect = true;
                    }
                }
            }
        }.execute();
    }

    /**
     * The SaveData is built and serialised on the calling thread from the current in-memory state;
     * only the snapshot I/O runs in the background. When not connected it sets saveOnConnect and
     * returns. Before a load has set loaded, it reports an error straight to the listener passed
     * in.
     */
    public final void saveGame(SaveListener listener) {
        saveListenerRef = new WeakReference<SaveListener>(listener);

        if (!isConnected()) {
            saveOnConnect = true;
            return;
        }

        if (!loaded) {
            if (listener != null)
                listener.onSavingGameError("no save initialized");
            return;
        }

        WordLoader mContentManager = AppGlobal.getInstance().contentManager;

        SaveData mData = new SaveData(mContentManager.getSparseData(), AppGlobal.getInstance().lessonManager.getAllStats(),
                mContentManager.wordList == null ? null : mContentManager.wordList.favorites, AppGlobal.getInstance().trackingManager.defaultGameStats,
                AppGlobal.getInstance().trackingManager.reviewGameStats);

        final byte[] data = mData.toString().getBytes();
        final SaveData saveData = mData;

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected final void onPreExecute() {
            }

            @Override
            protected final Boolean doInBackground(Void[] params) {
                if (isConnected()) {
                    // createIfMissing is true here, unlike the load and merge paths, so the first
                    // save creates the snapshot.
                    Snapshots.OpenSnapshotResult openResult = Games.Snapshots.open(gameHelper.getApiClient(), snapshotName, true).await();
                    if (!openResult.getStatus().isSuccess()) {
                        Log.w("GPS", "Could not open Snapshot for update.");
                        return Boolean.FALSE;
                    }
                    SnapshotMetadataChange mSnapshotMetadataChange;
                    Snapshot snapshot = openResult.getSnapshot();
                    // The whole snapshot is replaced by the new bytes, and entryCount becomes the
                    // progress value used to pick a side in resolveConflicts.
                    snapshot.getSnapshotContents().writeBytes(data);

                    mSnapshotMetadataChange = (new SnapshotMetadataChange.Builder()).setProgressValue(saveData.entryCount()).build();

                    Snapshots.CommitSnapshotResult commitResult = Games.Snapshots.commitAndClose(gameHelper.getApiClient(), snapshot, mSnapshotMetadataChange).await();

                    if (!commitResult.getStatus().isSuccess()) {
                        Log.w("GPS", "Failed to commit Snapshot.");
                        return Boolean.FALSE;
                    }

                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            }

            @Override
            protected final void onPostExecute(Boolean result) {
                if (result) {
                    if (saveListenerRef != null && saveListenerRef.get() != null)
                        saveListenerRef.get().onSavingGameSuccess();
                } else if (saveListenerRef != null && saveListenerRef.get() != null)
                    saveListenerRef.get().onSavingGameError("Error");
            }
        }.execute();
    }

    /**
     * Example: status is SIGNED_OUT after setup and sign-in fails. signInPending forces one
     * notification of SIGNED_OUT; a later failure with the same status notifies nothing.
     */
    @Override
    public final void onSignInFailed() {
        setStatus(GpStatus.STATUS_SIGNED_OUT, signInPending);

        signInPending = false;

        AppGlobal.getInstance().preferences.setHsi(false);
    }

    @Override
    public final void onSignInSucceeded() {
        setStatus(GpStatus.STATUS_SIGNED_IN, signInPending);
        signInPending = false;

        AppGlobal.getInstance().preferences.setHsi(true);

        if (activityRef != null && activityRef.get() != null)
            showGamesPopup(activityRef.get());

        // load achievements once, unless play services are unavailable
        final AchievementsManager achievementsManager = AppGlobal.getInstance().stateManager;
        // Loads achievements while achievementsLoaded is false and the manager is not disabled. A
        // non-zero status, or no signed-in helper, reports onSnapshotError.
        if (!achievementsManager.achievementsLoaded && !achievementsManager.disabled) {
            GameServicesManager gamesManager = AppGlobal.getInstance().gamesManager;

            if (gamesManager.gameHelper != null && gamesManager.gameHelper.isSignedIn()) {
                Games.Achievements.load(gamesManager.gameHelper.getApiClient()).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
                    @Override
                    public final void onResult(Achievements.LoadAchievementsResult achievementsResult) {
                        if (achievementsResult.getStatus().getStatusCode() == 0)
                            achievementsManager.onSnapshotLoaded(achievementsResult);
                        else
                            achievementsManager.onSnapshotError();
                    }
                });
            } else {
                achievementsManager.onSnapshotError();
            }
        }

        // A pending load takes precedence: if both are pending, only the load is replayed, and
        // both flags are cleared afterwards. The clear runs before any AsyncTask result arrives,
        // so a failed replayed load can set loadOnConnect again.
        if (loadOnConnect && loadListenerRef != null)
            loadSavedGame(loadListenerRef.get());
        else if (saveOnConnect && saveListenerRef != null)
            saveGame(saveListenerRef.get());

        loadOnConnect = false;
        saveOnConnect = false;
    }

    public interface StatusListener {
        void onGPStatusChanged(int status);
    }

    public static final class GpStatus {
        public static final int STATUS_OFFLINE = 1;
        public static final int STATUS_SIGNED_IN = 2;
        public static final int STATUS_SIGNING_IN = 3;
        public static final int STATUS_SIGNED_OUT = 4;

        private static final int[] ALL = {STATUS_OFFLINE, STATUS_SIGNED_IN, STATUS_SIGNING_IN, STATUS_SIGNED_OUT};

        public static int[] values() {
            // Returns a clone so callers cannot change ALL.
            return ALL.clone();
        }
    }

    public interface LoadListener {
        void onLoadingGameSuccess();
        void onLoadingGameError(String errorInfo);
    }

    public interface SnapshotCallback {
        void onSnapshotLoaded(Achievements.LoadAchievementsResult achievementsResult);
        void onSnapshotError();
    }

    public interface SaveListener {
        void onSavingGameSuccess();
        void onSavingGameError(String errorInfo);
    }
}
