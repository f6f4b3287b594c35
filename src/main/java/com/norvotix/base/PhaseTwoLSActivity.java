/*
 * Runs a start-up loading sequence as a chain of asynchronous callbacks and ends by finishing with
 * a result code for the caller. onResume starts a stats load through the shared update manager, a
 * successful result loads word data, and after a storage permission check contains stores the
 * level and fetches the download manifest. The manifest leads straight to loadLesson, to an error
 * dialog, or to a network test that offers a download dialog, and loadLesson clamps the level and
 * starts the index loader, whose completion builds the course data. The boolean flags are saved
 * across recreation so that callbacks already in flight are re-attached instead of restarted.
 */
package com.norvotix.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

import unnamed.AchievementsManager;
import unnamed.AndroidUtils;
import unnamed.Analytics;
import unnamed.AppGlobal;
import unnamed.PlayerStats;
import unnamed.Connectivity;
import unnamed.ContentUpdateManager;
import unnamed.Course;
import unnamed.GamePager;
import unnamed.DownloadDialog;
import unnamed.FavoriteManager;
import unnamed.IndexLoader;
import unnamed.ManifestFetcher;
import unnamed.MessageDialogFragment;
import unnamed.TutorialManager;
import unnamed.UserPrefs;
import unnamed.Word;
import unnamed.WordLoader;
import unnamed.WordStat;

public class PhaseTwoLSActivity extends FragmentActivity implements GamePager.LoadingHost, IndexLoader.IndexListener, WordLoader.WordLoaderListener, ContentUpdateManager.UpdateListener, ManifestFetcher.ManifestListener, DownloadDialog.DownloadResultHandler, MessageDialogFragment.IMDResultHandler, Connectivity.ReachabilityListener {
	// Loading stages shown in the status text
	static final class Stage
	{
		/**
		 * Consecutive codes 1 to 6, passed to showStage.
		 */
		public static final int START = 1;
		public static final int CHECKING_FILES = START + 1;
		public static final int DOWNLOADING = CHECKING_FILES + 1;
		public static final int LOADING_DATA = DOWNLOADING + 1;
		public static final int CHECKING_NETWORK = LOADING_DATA + 1;
		public static final int ERROR = CHECKING_NETWORK + 1;
		
		private static final int[] STAGE_VALUES = {START, CHECKING_FILES, DOWNLOADING, LOADING_DATA, CHECKING_NETWORK, ERROR};
		
		protected Stage()
		{
		}
		
		/**
		 * Returns a copy, so callers cannot change the shared array.
		 */
		public static int[] getValues()
		{
			return STAGE_VALUES.clone();
		}
	}
	
	/**
	 * Bundle keys under which onSaveInstanceState stores the flags that onCreate reads back.
	 */
	private static final String IS_PENDING_START = "p2lsa_is0";
	private static final String IS_LOADING_DATA = "p2lsa_is1";
	private static final String IS_MAX_LESSON = "p2lsa_is2";
	private static final String IS_STAGE = "p2lsa_is4";
	private static final String IS_CHECKING_REACHABILITY = "p2lsa_is6";
	private static final String IS_SEARCHING_LANGS = "p2lsa_is7";
	private static final String IS_ERROR_SHOWN = "p2lsa_is8";
	
	/**
	 * True from onResumeFragments until onPause; the reachability result and handleError open a
	 * dialog only while it is set, and otherwise defer or finish.
	 */
	private boolean resumed = false;
	/**
	 * Set when a reachable network is found while not resumed; onResumeFragments then reruns
	 * checkReachability, which starts a new test rather than reusing the old result.
	 */
	private boolean pendingStart = false;
	
	private ProgressBar progressBar;
	private TextView statusText;
	
	/**
	 * Makes onResume start the stats load only once per load; it is restored from the bundle so a
	 * recreated activity re-attaches as listener instead of starting again.
	 */
	private boolean loadingData = false;
	private boolean checkingReachability;
	private boolean searchingLangs;
	
	/**
	 * Difficulty captured when the reachability test starts, and used as the lesson when its
	 * result arrives.
	 */
	private int savedLevel;
	private int stage = 0;
	
	/**
	 * While true, showStage writes empty text; it is set just before each error or download dialog
	 * and cleared when a dialog result arrives or contains runs.
	 */
	private boolean errorShown;
	/**
	 * Set when onCreate returned early because the profile manager was not ready; onResume and
	 * onResumeFragments then do nothing, since no views or listeners were set up.
	 */
	private boolean aborted;
	
	private void checkReachability()
	{
		savedLevel = AppGlobal.getInstance().preferences.getDifficulty();
		
		showStage(Stage.CHECKING_NETWORK);
		
		checkingReachability = true;
		Connectivity.startTest(this, "www.lessons.example");
	}
	
	/**
	 * Stores maxLesson as the difficulty and asks the network manager for the manifest, which
	 * answers in onFilesToDownloadFound or onFilesToDownloadException. Callers pass at least 1,
	 * except after a granted permission with the ndap extra, where a stored 0 passes through.
	 */
	private void contains(int maxLesson)
	{
		errorShown = false;
		
		View snackbarParent = findViewById(R.id.rootScreen);
		if(snackbarParent != null)
		{
			snackbarParent.setVisibility(View.GONE);
		}
		
		AppGlobal.getInstance().preferences.setDifficulty(maxLesson);
		
		AppGlobal.getInstance().networkManager.fetch(this);
	}
	
	/**
	 * Hands out the application context, which outlives this activity.
	 */
	@Override
	public Context getContext()
	{
		return getApplicationContext();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 19 is the VideoActivity started by onLoadingDataFinished; whatever its result
		// code, the flag is stored under "ivid", which onLoadingDataFinished reads, and this
		// activity ends with RESULT_OK.
		switch(requestCode)
		{
			case 19:
			{
				UserPrefs prefs = AppGlobal.getInstance().preferences;
				prefs.reservedFlag = true;
				SharedPreferences preferences = prefs.prefs;
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("ivid", prefs.reservedFlag);
				editor.apply();
				
				setResult(Activity.RESULT_OK);
				finish();
				
				break;
			}
			default:
			{
				super.onActivityResult(requestCode, resultCode, data);
				
				break;
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Without a ready profile manager nothing else is set up: the caller gets result 7, and
		// aborted blocks the later lifecycle callbacks.
		if(!AppGlobal.getInstance().profileManager.isReady())
		{
			setResult(7);
			finish();
			
			aborted = true;
			
			return;
		}
		
		aborted = false;
		
		AndroidUtils.applyLocale(this);
		
		setContentView(R.layout.activity_p2ls);
		
		statusText = (TextView) findViewById(R.id.status);
		progressBar = (ProgressBar) findViewById(R.id.buffering_progress_bar);
		
		// The pb extra chooses which of the two indicators is visible; exactly one of them is
		// shown.
		boolean showProgress = getIntent().getBooleanExtra("pb", false);
		
		progressBar.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
		statusText.setVisibility(showProgress ? View.INVISIBLE : View.VISIBLE);
		
		showStage(Stage.START);
		
		if(savedInstanceState != null)
		{
			pendingStart = savedInstanceState.getBoolean(IS_PENDING_START);
			savedLevel = savedInstanceState.getInt(IS_MAX_LESSON);
			loadingData = savedInstanceState.getBoolean(IS_LOADING_DATA);
			checkingReachability = savedInstanceState.getBoolean(IS_CHECKING_REACHABILITY);
			searchingLangs = savedInstanceState.getBoolean(IS_SEARCHING_LANGS);
			errorShown = savedInstanceState.getBoolean(IS_ERROR_SHOWN);
		}
		else
		{
			pendingStart = false;
			loadingData = false;
			savedLevel = 0;
			checkingReachability = false;
			searchingLangs = false;
			errorShown = false;
		}
		
		// A load started before recreation is still running, so only the listener is re-attached;
		// onResume starts no second load because loadingData is already true.
		if(loadingData)
		{
			showStage(Stage.LOADING_DATA);
			
			AppGlobal.getInstance().profileManager.setUpdateListener(this);
		}
		
		// Likewise, a reachability test in progress gets this activity as its listener again
		// instead of a new test being started.
		if(checkingReachability)
		{
			showStage(Stage.CHECKING_NETWORK);
			
			Connectivity.addListener(this);
		}
		
		AppGlobal.getInstance().networkManager.setListener(this);
		
		stage = 1;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		Connectivity.removeListener(this);
		
		System.gc();
	}
	
	@Override
	public void onDownloadDialogResult(int code, int level, Exception exception)
	{
		errorShown = false;
		
		pendingStart = false;
		
		// Code 1 fetches the manifest again at the chosen level, code 2 goes straight to
		// loadLesson, and code 3 stores the level and shows a retry dialog.
		if(code == 1)
		{
			contains(level);
		}
		else if(code == 2)
		{
			loadLesson(level);
		}
		else if(code == 3)
		{
			AppGlobal.getInstance().preferences.setDifficulty(level);
			
			errorShown = true;
			
			showStage(Stage.ERROR);
			
			// Dialog 101 retries loadLesson with the level stored just above.
			MessageDialogFragment.show(this, MessageDialogFragment.MessageDialogType.TYPE_CONFIRM, getResources().getString(R.string.lbl_Warning), (exception != null) ? exception.getMessage() : getString(R.string.err_base_64), 101);
		}
	}
	
	@Override
	public void onFilesToDownloadException(Exception exception)
	{
		handleError(exception);
	}
	
	@Override
	public void onFilesToDownloadFound(ManifestFetcher.DownloadManifest manifest)
	{
		// Records the highest of levels 2 and 3 that the manifest covers, or 1 if it covers
		// neither: valid up to 2 but not 3 gives version 2. Unlike loadLesson, the lower level is
		// not required, so 3 valid with 2 invalid gives 3.
		int level = 1;
		
		for(int i = 2; i <= 3; i++)
		{
			if(manifest.isValidUpTo(i))
			{
				level = i;
			}
		}
		
		AppGlobal.getInstance().networkManager.version = level;
		
		// From here on, level is the stored difficulty: if it is covered, the lesson loads now; a
		// scan that is neither READY nor HAS_UPDATES is an error; otherwise the network is tested
		// before a download is offered.
		level = AppGlobal.getInstance().preferences.getDifficulty();
		
		if(manifest.isValidUpTo(level))
		{
			loadLesson(level);
		}
		else if(manifest.status != ManifestFetcher.DownloadManifest.ScanStatus.READY && manifest.status != ManifestFetcher.DownloadManifest.ScanStatus.HAS_UPDATES)
		{
			// The level is reset to 1 before dialog 101, so that dialog's result runs loadLesson(1).
			AppGlobal.getInstance().preferences.setDifficulty(1);
			
			Analytics.logException(new RuntimeException(getResources().getString(R.string.err_base_31)), false);
			
			errorShown = true;
			
			showStage(Stage.ERROR);
			
			MessageDialogFragment.show(this, MessageDialogFragment.MessageDialogType.TYPE_CONFIRM, getResources().getString(R.string.lbl_Warning), getResources().getString(R.string.err_base_31), 101);
		}
		else
		{
			checkReachability();
		}
	}
	
	@Override
	public void onISPIndexException(Exception exception)
	{
		handleError(exception);
	}
	
	@Override
	public void onISPIndexFinished()
	{
		showStage(Stage.CHECKING_FILES);
		
		// Builds the course from the just-indexed resources and loads its word store with this
		// activity as listener, so this step needs the index to be finished.
		AppGlobal.getInstance().gameSettings.dataManager = new Course(getApplicationContext().getApplicationContext(), AppGlobal.getInstance().gameResources);
		AppGlobal.getInstance().gameSettings.dataManager.wordStore.load(this);
	}
	
	@Override
	public void onISPIndexProgress(int progress, int max)
	{}
	
	@Override
	public void onLoadingDataException(Exception exception)
	{
		handleError(exception);
	}
	
	@Override
	public void onLoadingDataFinished()
	{
		// Last step of the chain. The in-memory flag is refreshed from the ivid preference; if it
		// is still unset, AT_MAIN is set false and the video screen opens with request 19,
		// otherwise the activity ends with RESULT_OK.
		loadingData = false;
		
		if(progressBar != null)
		{
			progressBar.setVisibility(View.INVISIBLE);
		}
		
		UserPrefs prefs = AppGlobal.getInstance().preferences;
		
		if(!prefs.reservedFlag)
		{
			prefs.reservedFlag = prefs.prefs.getBoolean("ivid", false);
		}
		
		if(!prefs.reservedFlag)
		{
			AppGlobal.getInstance().crashReporter.state.activeFlags.put(TutorialManager.ScreenType.AT_MAIN, false);
			
			Intent intent = new Intent(this, VideoActivity.class);
			startActivityForResult(intent, 19);
		}
		else
		{
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
	@Override
	public void onLoadingDataProgress(int progress, int max)
	{}
	
	@Override
	public void onMessageDialogResult(int code)
	{
		// Codes 101 and 8 retry loadLesson with the stored difficulty, which the code opening
		// those dialogs set beforehand; 102 restarts at level 1, and 103 asks for storage
		// permission. Any other code, including 2 from handleError, ends the activity with that
		// code as its result.
		errorShown = false;
		
		if(code == 101)
		{
			loadLesson(AppGlobal.getInstance().preferences.getDifficulty());
		}
		else if(code == 102)
		{
			contains(1);
		}
		else if(code == 103)
		{
			AndroidUtils.requestStoragePermission(this);
		}
		else if(code == 8)
		{
			loadLesson(AppGlobal.getInstance().preferences.getDifficulty());
		}
		else
		{
			if(progressBar != null)
			{
				progressBar.setVisibility(View.INVISIBLE);
			}
			
			setResult(code);
			finish();
		}
	}
	
	@Override
	protected void onPause()
	{
		resumed = false;
		
		super.onPause();
	}
	
	@Override
	public void onRMDataLoaded(Exception exception)
	{
		if(exception != null)
		{
			handleError(exception);
		}
		else
		{
			AchievementsManager stateManager = AppGlobal.getInstance().stateManager;
			SparseArray<WordStat> words = AppGlobal.getInstance().contentManager.getSparseData();
			
			// Progress is handed to the achievements manager only when it is not disabled.
			if(!stateManager.disabled)
			{
				stateManager.progressByCategory = words;
				stateManager.applyPendingProgress();
			}
			
			// On API 23 and later, a missing storage permission first shows dialog 103, whose
			// result requests the permission. When the permission is present, the flow still stops
			// here if requestStoragePermission returns false.
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				if(!AndroidUtils.hasStoragePermission(this))
				{
					MessageDialogFragment.show(this, MessageDialogFragment.MessageDialogType.TYPE_INFO, getString(R.string.lbl_warning_title), getString(R.string.lbl_permission_hint_storage), 103);
					
					return;
				}
				
				if(!AndroidUtils.requestStoragePermission(this))
				{
					return;
				}
			}
			
			// A stored difficulty of 0 or less becomes 1.
			contains(Math.max(AppGlobal.getInstance().preferences.getDifficulty(), 1));
		}
	}
	
	@Override
	public void onReachabilityTestResult(boolean result)
	{
		checkingReachability = false;
		
		if(result)
		{
			// The primary download type is used unless a manifest exists and reports the lesson as
			// not up to date, which selects the tertiary type.
			int lesson = savedLevel;
			
			int tab = DownloadDialog.DownloadType.TYPE_PRIMARY;
			
			ManifestFetcher.DownloadManifest manifest = AppGlobal.getInstance().networkManager.getResult();
			if(manifest != null)
			{
				if(!manifest.isUpToDate(lesson))
				{
					tab = DownloadDialog.DownloadType.TYPE_TERTIARY;
				}
			}
			
			// Shows the dialog only while fragments are resumed; otherwise pendingStart makes
			// onResumeFragments test the network again.
			if(resumed)
			{
				pendingStart = false;
				
				errorShown = true;
				
				showStage(Stage.ERROR);
				
				DownloadDialog.show(this, lesson, tab);
			}
			else
			{
				pendingStart = true;
				
				savedLevel = lesson;
			}
		}
		else
		{
			// Without a network it warns and goes on with whatever loadLesson finds in the
			// manifest.
			AndroidUtils.showToast(this, getResources().getString(R.string.err_base_39));
			loadLesson(savedLevel);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
			{
				// Request code 1: a granted permission goes on to contains, keeping a stored 0
				// only when the ndap extra is true, and a denial still goes on, but at level 1.
				// Other request codes are ignored.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					boolean autoPlay = getIntent().getBooleanExtra("ndap", false);
					
					if(autoPlay)
					{
						contains(AppGlobal.getInstance().preferences.getDifficulty());
					}
					else
					{
						contains(Math.max(AppGlobal.getInstance().preferences.getDifficulty(), 1));
					}
				}
				else
				{
					contains(1);
				}
				
				break;
			}
			default:
			{
				break;
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if(aborted)
		{
			return;
		}
		
		// If the update manager is already ready and user stats exist, it is told to proceed with
		// no list at once; otherwise ready is set before the stats load task is executed.
		if(!loadingData)
		{
			loadingData = true;
			
			showStage(Stage.LOADING_DATA);
			
			AppGlobal.getInstance().profileManager.setUpdateListener(this);
			
			ContentUpdateManager updateManager = AppGlobal.getInstance().profileManager;
			
			if(updateManager.ready && AppGlobal.getInstance().lessonManager.userStats != null)
			{
				updateManager.onLoaded2((List) null);
			}
			else
			{
				updateManager.ready = true;
				new PlayerStats.StatsConverter.StatsLoadTask(updateManager).execute(new Void[0]);
			}
		}
	}
	
	@Override
	protected void onResumeFragments()
	{
		super.onResumeFragments();
		
		if(aborted)
		{
			return;
		}
		
		// A network result that arrived while paused is acted on here by running the test again.
		resumed = true;
		
		if(pendingStart)
		{
			checkReachability();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outstate)
	{
		outstate.putBoolean(IS_PENDING_START, pendingStart);
		outstate.putBoolean(IS_LOADING_DATA, loadingData);
		outstate.putInt(IS_MAX_LESSON, savedLevel);
		outstate.putInt(IS_STAGE, stage);
		outstate.putBoolean(IS_CHECKING_REACHABILITY, checkingReachability);
		outstate.putBoolean(IS_SEARCHING_LANGS, searchingLangs);
		outstate.putBoolean(IS_ERROR_SHOWN, errorShown);
		
		super.onSaveInstanceState(outstate);
	}
	
	/**
	 * Both outcomes only clear searchingLangs.
	 */
	public void onSearchLangsPrepareEror(Exception exception)
	{
		searchingLangs = false;
	}
	
	public void onSearchLangsPrepared()
	{
		searchingLangs = false;
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		Analytics.trackScreen(this);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		Analytics.initTracker();
	}
	
	@Override
	public void onUProgress(int progress, int max)
	{}
	
	@Override
	public void onUProgressLResult(Exception exception)
	{
		if(exception != null)
		{
			handleError(exception);
		}
		else
		{
			showStage(Stage.LOADING_DATA);
			
			// The content manager holds this activity through a weak reference, so it does not
			// keep the activity alive; both loaded flags are reset before the stats and word loads
			// start.
			AppGlobal.getInstance().contentManager.listener = new WeakReference<WordLoader.WordLoaderListener>(this);
			
			WordLoader wordLoader = AppGlobal.getInstance().contentManager;
			
			if(wordLoader.listener != null)
			{
				wordLoader.listener.get();
			}
			
			wordLoader.dataLoaded = false;
			wordLoader.wordsLoaded = false;
			
			WordStat.WordStatStorage.loadStats(wordLoader, 0);
			FavoriteManager.loadWords(wordLoader, 3);
		}
	}
	
	private void showStage(int stage)
	{
		// There is no status view before setContentView, as after an aborted onCreate, so nothing
		// happens.
		if(statusText == null)
		{
			return;
		}
		
		String text = "";
		
		// Only three stages have text: START, CHECKING_NETWORK and ERROR leave it empty, and
		// errorShown empties any stage.
		switch(stage)
		{
			case Stage.CHECKING_FILES:
			{
				text = getString(R.string.lbl_updating_data_files);
				break;
			}
			case Stage.DOWNLOADING:
			{
				text = getString(R.string.lbl_downloading_data_files);
				break;
			}
			case Stage.LOADING_DATA:
			{
				text = getString(R.string.lbl_loading_words);
				break;
			}
			default:
			{
				break;
			}
		}
		
		if(errorShown)
		{
			text = "";
		}
		
		statusText.setText(text);
	}
	
	/**
	 * Clamps the requested lesson twice: to the lesson count, and to the highest level reachable
	 * from 1 through the manifest without a gap. For example, with 5 lessons, lesson 3, and a
	 * manifest with level 2 but not 3, maxAvailable is 2 and the level is stored as 2. Because 2 <
	 * 3, dialog 8 is shown, and its result calls loadLesson(2), which then passes and starts the
	 * index task.
	 */
	private void loadLesson(int lesson)
	{
		showStage(Stage.CHECKING_FILES);
		
		int minLesson = Math.min(AppGlobal.getInstance().lessonManager.recommendedLevel(), lesson);
		
		int maxAvailable = 1;
		
		ManifestFetcher.DownloadManifest manifest = AppGlobal.getInstance().networkManager.getResult();
		
		// With no manifest only level 1 counts as available, so a request for 3 with 5 lessons
		// stores 1 and shows dialog 8.
		if(manifest == null)
		{
			maxAvailable = 1;
		}
		else
		{
			int i = 1;
			
			// The walk is bounded by the requested lesson, not by minLesson, and stops at the
			// first level the manifest does not cover.
			while(i < lesson)
			{
				if(!manifest.isValidUpTo(i + 1))
				{
					break;
				}
				
				++i;
			}
			
			maxAvailable = i;
		}
		
		AppGlobal.getInstance().preferences.setDifficulty(Math.min(minLesson, maxAvailable));
		
		if(maxAvailable < minLesson)
		{
			errorShown = true;
			
			showStage(Stage.ERROR);
			
			// Posting to the handler opens the dialog after the current callback returns, not
			// inside it.
			Handler handler = new Handler();
			
			handler.post(new Runnable()
			{
				public void run()
				{
					MessageDialogFragment.show(PhaseTwoLSActivity.this, MessageDialogFragment.MessageDialogType.TYPE_INFO, getResources().getString(R.string.err_base_37), getResources().getString(R.string.err_base_38), 8);
				}
			});
		}
		else
		{
			ManifestFetcher.DownloadManifest manifest2 = AppGlobal.getInstance().networkManager.getResult();
			
			AppGlobal.getInstance().gameResources.addListener(this);
			
			// Here maxAvailable is at least minLesson, so minLesson equals the stored difficulty
			// and is the level the index loader builds; its result arrives in onISPIndexFinished
			// or onISPIndexException.
			IndexLoader indexLoader = AppGlobal.getInstance().gameResources;
			indexLoader.indexed = false;
			indexLoader.running = true;
			indexLoader.loader = new IndexLoader.CompositeLoader(indexLoader, manifest2, minLesson);
			indexLoader.loader.startLoading();
		}
	}
	
	private void handleError(Exception e)
	{
		// Every load failure resets the stored difficulty to 1. When resumed, it shows a warning
		// dialog with code 2, whose result finishes the activity with that code in
		// onMessageDialogResult; when not resumed, the activity ends at once with result 2.
		e.printStackTrace();
		
		Analytics.logException(e, true);
		
		AppGlobal.getInstance().preferences.setDifficulty(1);
		
		if(resumed)
		{
			errorShown = true;
			
			showStage(Stage.ERROR);
			
			MessageDialogFragment.show(this, MessageDialogFragment.MessageDialogType.TYPE_CONFIRM, getResources().getString(R.string.lbl_Warning), getResources().getString(R.string.err_base_64), 2);
		}
		else
		{
			if(progressBar != null)
			{
				progressBar.setVisibility(View.INVISIBLE);
			}
			
			setResult(2);
			finish();
		}
	}
}
