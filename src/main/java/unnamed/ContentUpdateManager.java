/*
 * Coordinates start-up loading and reports on it through two weakly held listeners. refresh() runs
 * DataInitializer. On success, onInitFinished starts one LoadGameTypesTask, whose progress, result
 * or error reaches the language listener through onProgress, onLoaded and onError. The stats
 * converter callbacks (onProgress2, onLoaded2, onError2) fill or clear the shared lessonManager
 * tables and are passed on to the update listener. Billing errors fall through to onHasPurchased,
 * which calls refresh() again.
 */
package unnamed;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.lang.ref.WeakReference;
import java.util.List;

public final class ContentUpdateManager implements
	PlayerStats.StatsConverter.StatsListener,
	Language.GameTypeUtil.GameTypeListener,
	DataInitializer.InitListener,
	BillingManager.InventoryListener,
	BillingManager.SetupListener
{
	/**
	 * Holds the application context taken in the constructor, not the caller's context, so keeping
	 * it does not keep an Activity alive.
	 */
	private Context appContext;

	/**
	 * Set when LoadGameTypesTask is started and cleared by refresh() or by an error; it keeps
	 * onInitFinished from starting a second task.
	 */
	private boolean loadStarted;
	public boolean ready;
	/**
	 * Set once DataInitializer succeeds; together with loadStarted it lets refresh() replay the
	 * held language list instead of initializing again.
	 */
	private boolean loadPending;
	private List<PlayerStats> levels;

	@Override
	public final Context getContext()
	{
		return appContext;
	}

	/**
	 * Listeners are held weakly, so a collected listener silently drops callbacks; each
	 * notification checks both the reference and its target.
	 */
	private WeakReference<LanguageListener> languageListenerRef = null;
	private WeakReference<UpdateListener> updateListenerRef = null;

	public List<Language> languages = null;

	@Override
	public final void onProgress2(int value, int totalLevels)
	{
		if (updateListenerRef != null && updateListenerRef.get() != null)
		{
			updateListenerRef.get().onUProgress(value, totalLevels);
		}
	}

	@Override
	public final void onError2(Exception exception)
	{
		// A failed stats load clears every derived table, so nothing from an earlier load stays in
		// lessonManager next to the error.
		levels = null;
		UserProgress lessonManager = AppGlobal.getInstance().lessonManager;
		lessonManager.userStats = null;
		lessonManager.totalPoints = null;
		lessonManager.statValues = null;
		lessonManager.statGroupIndex = null;
		lessonManager.groupMembers = null;
		lessonManager.averages = null;
		if (updateListenerRef != null && updateListenerRef.get() != null)
		{
			updateListenerRef.get().onUProgressLResult(exception);
		}
	}

	@Override
	public final void onLoaded2(List<PlayerStats> playerStats)
	{
		// A null list leaves lessonManager untouched, but the listener is still told of success
		// with a null exception.
		if (playerStats != null)
		{
			// record current stats
			UserProgress lessonManager = AppGlobal.getInstance().lessonManager;
			lessonManager.totalPoints = new SparseIntArray();
			lessonManager.statValues = new SparseArray<>(playerStats.size());
			lessonManager.userStats = new SparseArray<>(playerStats.size());
			// The category averages start empty; the course fills them from its categories.
			lessonManager.averages = new SparseArray<>();
			lessonManager.statGroupIndex = new SparseIntArray();
			lessonManager.groupMembers = new SparseArray<>();
			for (PlayerStats level : playerStats)
			{
				// Creates the stat's slot, sized to the number of difficulties, before recordStat
				// runs for that stat.
				lessonManager.statValues.put(level.key, new SparseArray<>(UserProgress.difficulties.length));
				lessonManager.recordStat(level);
			}
			Course course = AppGlobal.getInstance().gameSettings.dataManager;
			// Grouping runs only when a course exists and its word store is already loaded.
			if (course != null && course.wordStore.loaded)
				course.wordStore.groupStats();
			AppGlobal.getInstance().stateManager.setProgress(playerStats);
		}
		if (updateListenerRef != null && updateListenerRef.get() != null)
		{
			updateListenerRef.get().onUProgressLResult(null);
		}
	}

	public ContentUpdateManager(Context ctx)
	{
		appContext = ctx.getApplicationContext();
		loadStarted = false;
		ready = false;
		loadPending = false;
		levels = null;
	}

	public final void setLanguageListener(LanguageListener listener)
	{
		languageListenerRef = new WeakReference<>(listener);
	}

	public final void setUpdateListener(UpdateListener listener)
	{
		updateListenerRef = new WeakReference<>(listener);
	}

	@Override
	public final void onProgress(int value, int languageCount)
	{
		if (languageListenerRef != null && languageListenerRef.get() != null)
		{
			languageListenerRef.get().onLangLProgress(value, languageCount);
		}
	}

	@Override
	public final void onError(Exception exception)
	{
		languages = null;
		loadStarted = false;
		if (languageListenerRef != null && languageListenerRef.get() != null)
		{
			languageListenerRef.get().onLangLResult(exception);
		}
	}

	@Override
	public final void onLoaded(List<Language> loadedLanguages)
	{
		languages = loadedLanguages;
		if (languageListenerRef != null && languageListenerRef.get() != null)
		{
			languageListenerRef.get().onLangLResult(null);
		}
	}

	public final boolean isReady()
	{
		// Ready means a game type load was started and produced a list; an error clears both
		// conditions.
		return (loadStarted && languages != null);
	}

	public final void refresh()
	{
		// After a successful init with the load already started, the current list is replayed to
		// the listener; it may still be null if the task has not finished.
		if (loadPending && loadStarted)
		{
			onLoaded(languages);
		}
		else
		{
			// Clearing loadStarted first lets the next successful onInitFinished start a fresh
			// LoadGameTypesTask.
			loadStarted = false;
			DataInitializer.initialize(this);
		}
	}

	@Override
	public final void onInitFinished(Exception exception)
	{
		if (exception != null)
		{
			// An init failure is reported as a language result and clears both flags, so the next
			// refresh() starts from scratch.
			if (languageListenerRef != null && languageListenerRef.get() != null)
			{
				languageListenerRef.get().onLangLResult(exception);
			}
			loadPending = false;
			loadStarted = false;
		}
		else
		{
			loadPending = true;
			if (!loadStarted)
			{
				loadStarted = true;
				new Language.GameTypeUtil.LoadGameTypesTask(this).execute();
			}
		}
	}

	@Override
	public final void onHasPurchased(int purchaseState, int productState)
	{
		refresh();
		AppGlobal.getInstance().soundManager.dispose();
	}

	@Override
	public final void onIABSetupError(Exception exception)
	{
		Analytics.logException(exception, false);
		// onHasPurchased does not read the two states, so a setup error leads to the same refresh
		// as a completed check.
		onHasPurchased(BillingManager.PurchaseState.RESULT_2, BillingManager.ProductState.STATE_2);
	}

	@Override
	public final void onIABSetupFinished()
	{
		AppGlobal.getInstance().soundManager.checkPurchases(this, false);
	}

	@Override
	public final void onInventoryError(Exception exception)
	{
		Analytics.logException(exception, false);
		onHasPurchased(BillingManager.PurchaseState.RESULT_2, BillingManager.ProductState.STATE_2);
	}

	public interface LanguageListener
	{
		void onLangLProgress(int value, int languageCount);
		void onLangLResult(Exception exception);
	}

	public interface UpdateListener
	{
		void onUProgress(int value, int levelCount);
		void onUProgressLResult(Exception exception);
	}
}
