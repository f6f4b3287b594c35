/*
 * Runs a word search screen. onCreate reads two category lists from the word store, sorts them by
 * id, shows them in the category recycler and hands one list to a shared words loader. When
 * onLoadingWordsFinished fires, the results recycler is built, the saved query is applied again
 * and tutorial steps are queued. Each text change calls search, which filters the results adapter
 * and mirrors the kept headers into the category adapter. A query that exactly matches a
 * SpecialCommand label opens a dialog. That dialog's result code comes back through
 * onMessageDialogResult and leads to runDeletion or to finishing with a result. The query,
 * tutorialVisible and dialogShown survive recreation through the saved-instance bundle.
 */
package com.norvotix.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.norvotix.base.ui.components.ClearableEditText;
import com.norvotix.base.ui.components.ISImageView;
import com.norvotix.base.ui.search.SearchCatLayoutManager;
import com.norvotix.base.ui.search.SearchCatRecyclerView;
import com.norvotix.base.ui.search.SearchWordsLayoutManager;
import com.norvotix.base.ui.search.SearchWordsRecyclerView;
import com.norvotix.base.ui.search.SelectedWordsRefresher;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.Analytics;
import unnamed.AndroidUtils;
import unnamed.AppGlobal;
import unnamed.Course;
import unnamed.FavoriteManager;
import unnamed.Game;
import unnamed.Language;
import unnamed.ManifestFetcher;
import unnamed.MessageDialogFragment;
import unnamed.PromoCodeDialogFragment;
import unnamed.ResourcePack;
import unnamed.SearchCatAdapter;
import unnamed.SearchResultsAdapter;
import unnamed.SoundPoolManager;
import unnamed.TutorialManager;
import unnamed.UserPrefs;
import unnamed.Word;
import unnamed.WordDatabase;
import unnamed.WordsLoader;
import unnamed.WordsLoaderNotifier;

/**
 * Implements the listener interfaces of both recyclers, the loader, tutorial, sound, dialogs and
 * adapters, and passes itself to the adapters it builds, so those callbacks land on this object
 * and share its fields.
 */
public class SearchActivity
		extends AppCompatActivity
		implements SearchCatRecyclerView.SearchCatScrollListener,
		SearchWordsRecyclerView.SearchWordsScrollListener,
		FavoriteManager.WordListItem,
		Word.WordsListener,
		TutorialManager.TutorialListener,
		SoundPoolManager.SoundCallback,
		MessageDialogFragment.IMDResultHandler,
		PromoCodeDialogFragment.PromoCodeDialogResultHandler,
		SearchCatAdapter.SearchCatListener,
		SearchResultsAdapter.Listener {

	/**
	 * Commands typed as a whole query. Both delete commands first ask for confirmation in
	 * onSpecialCommand, while SA_PROMO_CODE opens the promo dialog directly.
	 */
	public enum SpecialCommand {
		SA_DELETE_MEDIAFILES,
		SA_DELETE_DATABASE,
		SA_PROMO_CODE
	}
	/**
	 * Text that search compares against the query. Both sides are lowercased, so typing "Delete
	 * Files" also matches the first entry.
	 */
	private static Map<SpecialCommand, String> specialCommandLabels = new HashMap<>(SpecialCommand.values().length);
	static {
		specialCommandLabels.put(SpecialCommand.SA_DELETE_MEDIAFILES, "delete files");
		specialCommandLabels.put(SpecialCommand.SA_DELETE_DATABASE,   "delete database");
		specialCommandLabels.put(SpecialCommand.SA_PROMO_CODE,        "promo code");
	}

	private SearchCatRecyclerView           catRecycler;
	private SearchWordsRecyclerView         wordsRecycler;
	private SearchCatLayoutManager          catLayoutManager;
	private SearchWordsLayoutManager        wordsLayoutManager;
	private SearchCatAdapter                catAdapter;
	private SearchResultsAdapter            wordsAdapter;
	private ClearableEditText               searchEditText;
	private String                          query;
	private SoundPoolManager                soundPlayer;

	private List<Word>                      allWords;

	private View                            wordsContainer;
	private View                            loadingView;
	private View                            tutorialView;
	private Handler                         handler;

	private boolean                         tutorialVisible;
	private boolean                         dialogShown;
	private boolean                         hasSavedState;
	private boolean                         keyboardSuppressed;
	private boolean                         firstLaunch;

	/**
	 * Reached from onMessageDialogResult codes 3 and 4. Both branches end with a dialog using
	 * result code 2, which onMessageDialogResult turns into finishing with result 6. SA_PROMO_CODE
	 * has no branch here, so it shows nothing.
	 */
	private void runDeletion(SpecialCommand command) {
		// Starts true and turns false on the first file that cannot be deleted or raises
		// SecurityException. A null manifest or an empty name list leaves it true, so the success
		// dialog is shown.
		boolean successed = true;
		switch (command) {
			case SA_DELETE_MEDIAFILES:
				ManifestFetcher.DownloadManifest manifest = AppGlobal.getInstance().networkManager.getResult();

				if (manifest != null) {
					// get files
					int count = manifest.names == null ? 0 : manifest.names.size();
					File file;
					for (int i = 0; i < count; i++) {
						file = new File(manifest.names != null && i >= 0 && i < manifest.names.size() ? manifest.names.get(i) : null);

						// The stored hash for the file name is set to empty before any delete is
						// tried, whether or not the file exists on disk.
						String fn = file.getName();
						if (fn != null && !fn.isEmpty()) {
							AppGlobal.getInstance().preferences.saveMd5(fn, "");
						}

						if (file.exists()) {
							try {
								// Because of the short-circuit, delete() is not called for any
								// remaining file once successed is false. Those files still have
								// their hash cleared above.
								if (!successed || !file.delete()) {
									successed = false;
								}
							} catch (SecurityException ex) {
								Log.e("SearchActivity", ex.getMessage());
								successed = false;
							}
						}
					}
				}

				// Keeps onSpecialCommand from opening another dialog until onMessageDialogResult
				// clears the flag.
				dialogShown = true;

				if (successed) {
					MessageDialogFragment.show(this, MessageDialogFragment.MessageDialogType.TYPE_INFO,
							getString(R.string.removed), getString(R.string.message_removed), 2);
				} else {
					MessageDialogFragment.show(this, MessageDialogFragment.MessageDialogType.TYPE_CONFIRM,
							getString(R.string.error_on_removing_sq), getString(R.string.error_on_removing), 2);
				}
				break;
			case SA_DELETE_DATABASE:
				// This branch only chooses between two messages, depending on whether the database
				// reports ready.
				if (WordDatabase.getInstance(getApplicationContext()).isReady()) {
					MessageDialogFragment.show(this, MessageDialogFragment.MessageDialogType.TYPE_INFO,
							getString(R.string.category_deleted), getString(R.string.category_deleted_long), 2);
				} else {
					MessageDialogFragment.show(this, MessageDialogFragment.MessageDialogType.TYPE_CONFIRM,
							getString(R.string.cant_delete_category), getString(R.string.cant_delete_category_long), 2);
				}
				break;
		}
	}

	/**
	 * Only acts on a fresh launch, when onCreate saw no saved state. After the activity is
	 * recreated, the keyboard is not reopened by this method.
	 */
	private void showKeyboard(View view) {
		if (!firstLaunch) {
			return;
		}
		keyboardSuppressed = false;
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Keeps only the entries whose id is not compound, storing them in allWords. The loader later
	 * hands its result to onLoadingWordsFinished, which uses allWords as the result rows.
	 */
	private void loadWords(List<Word> itemsMap) {
		allWords = new ArrayList<>();
		for (Word w : itemsMap) {
			if (!Word.WordListUtils.isCompoundId(w.wordId)) {
				allWords.add(w);
			}
		}

		WordsLoader wordsLoader = AppGlobal.getInstance().progressManager;
		List<Word> words = allWords;
		// Held weakly, so the loader does not by itself keep this activity reachable. It is set
		// before either branch, so whichever path delivers the results finds this listener.
		wordsLoader.listener = new WeakReference<>(this);
		if (wordsLoader.words != null) {
			// results are already there, deliver them on the next loop
			new Handler().post(new WordsLoaderNotifier(wordsLoader));
		} else {
			WordsLoader.WordsSortHelper.sortWords(wordsLoader, words);
		}

		// The words panel stays hidden behind the progress view until onLoadingWordsFinished swaps
		// them.
		wordsContainer.setVisibility(View.INVISIBLE);
		loadingView.setVisibility(View.VISIBLE);
	}

	/**
	 * Called from onCreate and again from the action_search menu item. The search field is
	 * configured only when an action bar exists; otherwise searchEditText stays null, which
	 * hideKeyboard and the tutorial code check for.
	 */
	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		supportInvalidateOptionsMenu();

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			toolbar.setNavigationIcon(R.drawable.nav_arrow_back);

			getSupportActionBar().setHomeButtonEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(false);

			View container = toolbar.findViewById(R.id.tb_search_container);
			if (container.getVisibility() == View.GONE) {
				container.setVisibility(View.VISIBLE);
			}

			searchEditText = (ClearableEditText) container.findViewById(R.id.tb_search);
			// Every text change runs search on the whole current text, including programmatic
			// setText calls.
			searchEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					search(s.toString());
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			searchEditText.setOnClearListener(new ClearableEditText.OnClearListener() {
				@Override
				public void onClear() {
					// Setting empty text goes through the watcher, so search("") restores the
					// unfiltered list.
					searchEditText.setText("");
				}

				@Override
				public void onBack() {
					hideKeyboard();
				}
			});

			List<Language> gTypes = AppGlobal.getInstance().profileManager.languages;

			// The search field gets the language matching the saved language code and the "en"
			// language, both looked up by key in the profile list.
			searchEditText.setLanguages(Language.GameTypeUtil.findByKey(gTypes, AppGlobal.getInstance().preferences.getLangCode()),
					Language.GameTypeUtil.findByKey(gTypes, "en"));

			// Fires the watcher with the saved query. During onCreate wordsAdapter is still null,
			// so only the special-command check can take effect; onLoadingWordsFinished applies
			// the query again later.
			searchEditText.setText(query);
		}
	}

	/**
	 * Moves focus to catRecycler so the edit field loses it. If nothing ends up focused,
	 * catRecycler's window token is used to hide the keyboard. catRecycler must already be
	 * assigned, which onCreate does after setupToolbar.
	 */
	private void hideKeyboard() {
		keyboardSuppressed = true;
		View view;

		if (searchEditText != null) {
			searchEditText.clearFocus();
		}
		catRecycler.requestFocus();

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		view = getCurrentFocus();
		if (view == null) {
			view = catRecycler;
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	@Override
	public final Context getContext() {
		return this;
	}

	/**
	 * Checks the query against the command labels first, then filters the results adapter if it
	 * exists yet. Last, it passes the adapter's pendingItems to the category adapter, so the
	 * category list shows only the headers that kept matches.
	 */
	final void search(String query) {
		SpecialCommand command = null;
		if (query != null && !query.isEmpty()) {
			for (SpecialCommand cmd : SpecialCommand.values()) {
				if (specialCommandLabels.get(cmd).toLowerCase().equals(query.toLowerCase())) {
					command = cmd;
					break;
				}
			}
		}
		// A matching command does not stop filtering: the label text is still applied as a normal
		// search below.
		if (command != null) {
			onSpecialCommand(command);
		}

		if (wordsAdapter != null) {
			keyboardSuppressed = false;
			this.query = query;
			SearchResultsAdapter adapter = wordsAdapter;
			// Queries shorter than two characters show everything. For example, "a" resets the
			// list, while "ab" filters it.
			if (query != null && query.length() >= 2) {
				adapter.pendingItems = new ArrayList<>();
				adapter.query = query;
				// Words are compared with normalizeText and translations with normalizeAltText,
				// each against the query normalized the same way. A row matches if either text
				// contains its key.
				String key = AndroidUtils.normalizeText(query);
				String altKey = AndroidUtils.normalizeAltText(query);
				adapter.visibleIndices = new ArrayList<>();
				// true while the last added category has no matching word yet
				boolean emptyCategory = false;
				// Rows with reversed false act as headers. Each header is added tentatively and
				// removed again if the next header or the end of rows comes with no match in
				// between. Trace with rows [H1, w1 matching, H2, w2 not matching, H3]:
				// visibleIndices ends as [0,1] and pendingItems as [H1].
				for (int i = 0; i < adapter.rows.size(); i++) {
					Word entry = adapter.rows.get(i);
					if (!entry.reversed) {
						if (emptyCategory) {
							adapter.visibleIndices.remove(adapter.visibleIndices.size() - 1);
							adapter.pendingItems.remove(adapter.pendingItems.size() - 1);
						}
						adapter.visibleIndices.add(i);
						adapter.pendingItems.add(entry);
						emptyCategory = true;
					} else if (entry.level > adapter.splitThreshold) {
						for (int j = 0; j < adapter.words.size(); j++) {
							Word word = adapter.words.get(j);
							if (word.level == entry.level && word.category == entry.category) {
								String text = AndroidUtils.normalizeText(word.word);
								String altText = AndroidUtils.normalizeAltText(word.translation);
								if (text.contains(key) || altText.contains(altKey)) {
									adapter.visibleIndices.add(i);
									emptyCategory = false;
									break;
								}
							}
						}
					} else if (entry.word != null && entry.translation != null) {
						String text = AndroidUtils.normalizeText(entry.word);
						String altText = AndroidUtils.normalizeAltText(entry.translation);
						if (text.contains(key) || altText.contains(altKey)) {
							adapter.visibleIndices.add(i);
							emptyCategory = false;
						}
					}
				}
				if (emptyCategory) {
					adapter.visibleIndices.remove(adapter.visibleIndices.size() - 1);
					adapter.pendingItems.remove(adapter.pendingItems.size() - 1);
				}
				adapter.notifyDataSetChanged();
			} else {
				// Compares references, so notifyDataSetChanged runs only when pendingItems was not
				// already the headers list. visibleIndices is rebuilt either way, with every row
				// index in order.
				boolean changed = adapter.pendingItems != adapter.headers;
				adapter.pendingItems = adapter.headers;
				adapter.visibleIndices = new ArrayList<>(adapter.rows.size());
				for (int i = 0; i < adapter.rows.size(); i++) {
					adapter.visibleIndices.add(i);
				}
				adapter.query = "";
				if (changed) {
					adapter.notifyDataSetChanged();
				}
			}
			catAdapter.setItems(wordsAdapter.pendingItems);
		}
	}

	@Override
	public void onBackPressed() {
		// While the tutorial is visible, back hides it instead of leaving the screen.
		if (tutorialVisible) {
			AppGlobal.getInstance().crashReporter.hideTutorial();
		} else {
			super.onBackPressed();
			AndroidUtils.overrideTransitionBack(this);
		}
	}

	/**
	 * The order matters. State is restored before setupToolbar because setupToolbar writes query
	 * into the field. The views are found before the dataManager check, and catRecycler is created
	 * before loadWords and any hideKeyboard call.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidUtils.applyLocale(this);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setContentView(R.layout.activity_search);

		if (savedInstanceState != null) {
			// The keys match those written in onSaveInstanceState.
			query = savedInstanceState.getString("si2");
			tutorialVisible = savedInstanceState.getBoolean("si3", false);
			dialogShown = savedInstanceState.getBoolean("si4", false);
			hasSavedState = true;
		} else {
			query = "";
			hasSavedState = false;
			tutorialVisible = false;
			dialogShown = false;
		}
		keyboardSuppressed = false;

		handler = new Handler();
		soundPlayer = null;
		firstLaunch = savedInstanceState == null;

		setupToolbar();

		wordsContainer = findViewById(R.id.search_words_panel);
		loadingView = findViewById(R.id.progressBarSearch);
		tutorialView = findViewById(R.id.tutorial_root);
		if (tutorialVisible) {
			tutorialView.setVisibility(View.VISIBLE);
		}

		// Finishes with RESULT_CANCELED before any recycler is built. The return is needed because
		// the code below dereferences dataManager.
		if (AppGlobal.getInstance().gameSettings.dataManager == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		Course.CategoryStore catSettings = AppGlobal.getInstance().gameSettings.dataManager.wordStore;

		// Two lists are fetched with getWords arguments 1 and 2 and copied into new ArrayLists, so
		// the sorts below reorder only these copies.
		ArrayList<Word> catsAll = new ArrayList<>(catSettings.getWords(0, 1, false));
		ArrayList<Word> catsFavorites = new ArrayList<>(catSettings.getWords(0, 2, false));
		catRecycler = (SearchCatRecyclerView) findViewById(R.id.searchCatRecyclerView);
		catLayoutManager = new SearchCatLayoutManager(this);
		catAdapter = new SearchCatAdapter(this, this, !hasSavedState);
		RecyclerView.ItemAnimator ia = new DefaultItemAnimator();
		// Durations are in milliseconds.
		ia.setRemoveDuration(700);
		ia.setMoveDuration(500);
		catRecycler.setItemAnimator(ia);
		catRecycler.setLayoutManager(catLayoutManager);
		catRecycler.setAdapter(catAdapter);
		catRecycler.setSCScrollListener(this);

		// Orders entries by ascending wordId.
		Comparator<? super Word> cmp = new Comparator<Word>() {
			@Override
			public int compare(Word lhs, Word rhs) {
				return lhs.wordId - rhs.wordId;
			}
		};

		Collections.sort(catsAll, cmp);
		Collections.sort(catsFavorites, cmp);
		// catsFavorites is the same list object that loadWords receives next.
		catAdapter.rebuildItems(catsAll, catsFavorites, true);

		loadWords(catsFavorites);
		catRecycler.requestFocus();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Releases the sound pool that onPlayWordSound creates lazily, and clears the reference so
		// it is not reused.
		super.onDestroy();

		if (soundPlayer != null) {
			soundPlayer.release();
			soundPlayer = null;
		}
	}

	@Override
	public void onException(Exception ex) {
	}

	@Override
	public void onFavoriteStatusChanged(Word word) {
		// Hands the changed word to contentManager together with this activity.
		AppGlobal.getInstance().contentManager.addWord(this, word);
	}

	@Override
	public void onISItemChecked(Word item, boolean sender) {
		if (item != null && sender) {
			SearchResultsAdapter results = wordsAdapter;
			int key = results.headerPositions.keyAt(results.headerPositions.indexOfValue(item.wordId));
			int position;
			if (key >= 0) {
				position = results.visibleIndices.indexOf(key);
			} else {
				position = -1;
			}
			if (position >= 0) {
				// collapse the expanded results before jumping
				for (int i = 0; i < results.recyclerView.getChildCount(); i++) {
					if (results.recyclerView.getChildAt(i) != null) {
						SearchResultsAdapter.WordViewHolder holder = (SearchResultsAdapter.WordViewHolder) results.recyclerView.getChildViewHolder(results.recyclerView.getChildAt(i));
						if (holder != null && holder.item != null && holder.expanded) {
							holder.setExpanded(false, false);
						}
					}
				}
				wordsLayoutManager.scrollToPositionWithOffset(position, 0);
			}
		}
		hideKeyboard();
	}

	@Override
	public void onLoadingWordsFinished(List<Word> itemsDict, SparseIntArray lastInLevel) {
		// Builds the results adapter from allWords, the loader's list and the unlocked level. The
		// panel becomes visible before the query is searched again, because the earlier setText
		// ran while wordsAdapter was null.
		List<Word> itemsList = allWords;

		wordsRecycler = (SearchWordsRecyclerView) findViewById(R.id.searchRecyclerView);
		wordsLayoutManager = new SearchWordsLayoutManager(this);
		wordsAdapter = new SearchResultsAdapter(this, this, itemsList, itemsDict, AndroidUtils.getUnlockedLevel());
		wordsLayoutManager.setRecycleChildrenOnDetach(true);
		wordsLayoutManager.setAutoMeasureEnabled(false);
		wordsRecycler.setHasFixedSize(true);
		wordsRecycler.setLayoutManager(wordsLayoutManager);
		wordsRecycler.setAdapter(wordsAdapter);
		wordsRecycler.setSWScrollListener(this);

		loadingView.setVisibility(View.GONE);
		wordsContainer.setVisibility(View.VISIBLE);
		if (query != null && !query.isEmpty()) {
			search(query);
		}

		// restore a pending scroll position of the results list
		SearchWordsRecyclerView recycler = wordsRecycler;
		// A value of -1 means no pending position. It is reset after use, so a restored scroll is
		// applied once.
		if (recycler.restoredPosition >= 0) {
			recycler.layoutManager.scrollToPositionWithOffset(recycler.restoredPosition, 0);
			recycler.restoredPosition = -1;
		}
		new Handler().post(new SelectedWordsRefresher(recycler));

		// Posted so that the recycler has laid out its children first. The child at index 1 gets
		// the tutorial item tag; its click is forwarded to search_result_components and then
		// removed, so it works once.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				final View pane = wordsRecycler.getChildAt(1);
				if (pane != null) {
					pane.setTag(R.id.tutorial_root, TutorialManager.ViewTag.VT_SEARCH_ITEM);
					pane.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							View child = view.findViewById(R.id.search_result_components);
							if (child != null) {
								child.callOnClick();
							}
							pane.setOnClickListener(null);
						}
					});

				}

				if (searchEditText != null) {
					searchEditText.setTag(R.id.tutorial_root, TutorialManager.ViewTag.VT_SEARCH_SEARCH);
				}

				// Queues the search-field step and then the item step. Touch is disabled while a
				// step is pending, and the keyboard opens only when none is pending; otherwise
				// onTutorialFinished opens it.
				AppGlobal.getInstance().crashReporter.queueStep(TutorialManager.ScreenType.AT_SEARCH, TutorialManager.ViewTag.VT_SEARCH_SEARCH);
				AppGlobal.getInstance().crashReporter.queueStep(TutorialManager.ScreenType.AT_SEARCH, TutorialManager.ViewTag.VT_SEARCH_ITEM);
				AndroidUtils.showDelayed(SearchActivity.this, TutorialManager.ScreenType.AT_SEARCH, SearchActivity.this, !tutorialVisible);
				if (AppGlobal.getInstance().crashReporter.hasPendingStep(TutorialManager.ScreenType.AT_SEARCH)) {
					AndroidUtils.setTouchable(SearchActivity.this, false);
				}
				if (!AppGlobal.getInstance().crashReporter.hasPendingStep(TutorialManager.ScreenType.AT_SEARCH)) {
					showKeyboard(searchEditText);
				}
			}
		});
	}

	@Override
	public void onLoadingWordsProgress(int value) {
	}

	@Override
	public void onLockeDiffSelected(int value) {
		// The level label is inserted into both the title and the body with the current locale.
		// The "buy" button returns code 1, which onMessageDialogResult turns into starting
		// StoreActivity.
		String diff = AndroidUtils.getLevelLabel(this, value);
		Locale l = AndroidUtils.getCurrentLocale();
		MessageDialogFragment.show(this, MessageDialogFragment.MessageDialogType.TYPE_INFO,
				String.format(l, getString(R.string.diff_not_available), diff),
				String.format(l, getString(R.string.diff_not_available_desc), diff),
				0).setNegativeButton(getResources().getString(R.string.buy), 1);
	}

	@Override
	public void onMessageDialogResult(final int resultCode) {
		// Clears dialogShown right away. The action is posted, so it runs after this callback
		// returns. Codes: 1 opens the store with request 15; 2 finishes with result 6; 3 and 4 run
		// a deletion; 5 finishes with result 13. Code 0 and any other code do nothing.
		dialogShown = false;

		new Handler().post(new Runnable() {
			@Override
			public void run() {
				switch (resultCode) {
					case 1:
						Intent intent = new Intent(SearchActivity.this, StoreActivity.class);
						intent.putExtra("pSource", Game.PlacementType.DIALOG.ordinal());
						startActivityForResult(intent, 15);
						break;
					case 2:
						setResult(6);
						finish();
						AndroidUtils.overrideTransitionBack(SearchActivity.this);
						break;
					case 3:
						runDeletion(SpecialCommand.SA_DELETE_MEDIAFILES);
						break;
					case 4:
						runDeletion(SpecialCommand.SA_DELETE_DATABASE);
						break;
					case 5:
						setResult(13);
						finish();
						AndroidUtils.overrideTransitionBack(SearchActivity.this);
						break;
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// action_search rebuilds the toolbar. home finishes with RESULT_OK and then still reaches
		// the superclass handler.
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.action_search:
				setupToolbar();
				break;
			case android.R.id.home:
				setResult(RESULT_OK);
				finish();
				AndroidUtils.overrideTransitionBack(this);
				// falls through to the default handling
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public void onPlayWordSound(Word word, boolean force) {
		// force skips the sound-on preference check.
		if (!force && !AppGlobal.getInstance().preferences.isSoundOn()) {
			return;
		}

		ResourcePack resourcePack = AppGlobal.getInstance().gameResources.getSource(Game.CategoryType.SOUND);
		if (soundPlayer == null) {
			soundPlayer = new SoundPoolManager();
		}
		SoundPoolManager player = soundPlayer;
		int wordId = word.wordId;
		// stop the sound that is still playing
		if (player.currentTask != null) {
			try {
				player.currentTask.keepPlaying = false;
				player.currentTask.cancel();
			} catch (Exception ignored) {
			}
		}
		player.currentTask = player.new PlayTask(this, resourcePack);
		AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		// One task plays one SoundItem built from the word id and the audio service.
		player.currentTask.execute(new SoundPoolManager.SoundItem[]{player.new SoundItem(wordId, audioManager)});
	}

	@Override
	public void onPlayingSoundFinished(int finishedSoundId) {
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPromoCodeDialogResult(PromoCodeDialogFragment.PromoCodeResult result) {
		// PCR_CANCELED leaves msg empty, so no dialog opens. PCR_PREMIUM and PCR_UNLOCK_LEVELS use
		// code 5, which onMessageDialogResult turns into finishing with result 13.
		String msg = "";
		int res = -1;

		switch (result) {
			case PCR_CANCELED:
				break;
			case PCR_INVALID:
				msg = getResources().getString(R.string.promo_code_invalid);
				break;
			case PCR_PREMIUM:
				msg = getResources().getString(R.string.premium_applied);
				AppGlobal.getInstance().preferences.setUpdateFlag(true);
				res = 5;
				break;
			case PCR_UNLOCK_LEVELS:
				msg = getResources().getString(R.string.levels_unlocked);
				UserPrefs prefs = AppGlobal.getInstance().preferences;
				prefs.uluFlag = true;
				// Writes the flag under "ulu"; apply() stores it asynchronously.
				SharedPreferences.Editor editor = prefs.prefs.edit();
				editor.putBoolean("ulu", prefs.uluFlag);
				editor.apply();
				res = 5;
				break;
			case PCR_NO_INTERNET:
				msg = getString(R.string.message_conection_eror);
				break;
		}

		if (!msg.isEmpty()) {
			MessageDialogFragment.show(this, MessageDialogFragment.MessageDialogType.TYPE_INFO, "", msg, res);
		}
	}

	@Override
	public void onSCScrollStateChanged(int newState) {
		// Any scroll state change in the category list hides the keyboard.
		hideKeyboard();
	}

	@Override
	public void onSCScrolled(int dx, int dy) {
	}

	@Override
	public void onSWScrollStateChanged(int newState) {
		// Only when scrolling stops: it records the ids of expanded rows, then lines up the
		// category list with the first visible result. The keyboard is hidden on every state
		// change.
		if (newState == RecyclerView.SCROLL_STATE_IDLE) {
			// remember which results are expanded
			SearchResultsAdapter results = wordsAdapter;
			results.selectedIds.clear();
			for (int i = 0; i < results.recyclerView.getChildCount(); i++) {
				if (results.recyclerView.getChildAt(i) != null) {
					SearchResultsAdapter.WordViewHolder holder = (SearchResultsAdapter.WordViewHolder) results.recyclerView.getChildViewHolder(results.recyclerView.getChildAt(i));
					if (holder != null && holder.item != null && holder.expanded) {
						results.selectedIds.add(holder.item.wordId);
					}
				}
			}

			// find the category of the first visible word, or its parent category
			SearchCatRecyclerView recycler = catRecycler;
			Word firstVisibleWord = wordsRecycler.getFirstVisibleWord();
			SearchCatAdapter recyclerAdapter = recycler.adapter;
			int position;
			if (firstVisibleWord != null) {
				// Rows with reversed true are looked up by their category, other rows by their own
				// id. The match's list index is converted to a visible position, and the parent
				// category is used when the match is hidden. For example, id 12 at items index 5
				// with visiblePositions [0,3,5] gives position 2.
				int id = firstVisibleWord.reversed ? firstVisibleWord.category : firstVisibleWord.wordId;
				int index = -1;
				Word category = null;
				for (int i = 0; i < recyclerAdapter.items.size(); i++) {
					if (id == recyclerAdapter.items.get(i).wordId) {
						index = i;
						category = recyclerAdapter.items.get(i);
						break;
					}
				}
				if (category == null) {
					position = -1;
				} else {
					position = recyclerAdapter.visiblePositions.indexOf(index);
					if (position < 0) {
						int parentIndex = -1;
						for (int i = 0; i < recyclerAdapter.items.size(); i++) {
							if (category.category == recyclerAdapter.items.get(i).wordId) {
								parentIndex = i;
								break;
							}
						}
						if (parentIndex < 0) {
							position = -1;
						} else {
							position = recyclerAdapter.visiblePositions.indexOf(parentIndex);
						}
					}
				}
			} else {
				position = -1;
			}
			if (position >= 0) {
				recycler.smoothScrollToPosition(position);
			}
			if (position >= 0) {
				final int target = position;
				// Runs 150 ms later, once the smooth scroll has started. A header-type target
				// collapses the expanded item; otherwise expansion moves to the target if a
				// different item is expanded.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						SearchCatAdapter adapter = catAdapter;
						if (target >= 0) {
							if (adapter.categoryPositions.indexOf(adapter.visiblePositions.get(target)) >= 0) {
								adapter.collapseExpanded();
							} else if (adapter.expandedPosition >= 0 && target >= 0 && adapter.expandedPosition != target) {
								adapter.collapseExpanded();
								adapter.expandedPosition = target;
								SearchCatAdapter.CategoryViewHolder holder = adapter.recyclerView.getViewHolderAt(adapter.expandedPosition);
								if (holder != null) {
									holder.setChecked(true);
									adapter.notifyItemChanged(target);
								}
							}
						}
					}
				}, 150);
			}
		}
		hideKeyboard();
	}

	@Override
	public void onSWScrolled(int dx, int dy) {
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved before the superclass call, under the keys onCreate reads.
		outState.putString("si2", query);
		outState.putBoolean("si3", tutorialVisible);
		outState.putBoolean("si4", dialogShown);

		super.onSaveInstanceState(outState);
	}

	public void onSpecialCommand(SpecialCommand command) {
		// Ignored while a dialog opened here or by runDeletion is still up. The promo dialog does
		// not set the flag.
		if (dialogShown) {
			return;
		}

		switch (command) {
			case SA_DELETE_MEDIAFILES: {
				dialogShown = true;
				// Result code 3 here, or 4 below, is what onMessageDialogResult maps to
				// runDeletion (the clear button); the positive button is relabelled as cancel with
				// code 0.
				MessageDialogFragment dialog = MessageDialogFragment.show(this, MessageDialogFragment.MessageDialogType.TYPE_INFO,
						getString(R.string.need_to_clear_files), getString(R.string.need_to_clear_files_body), 0);
				dialog.setPositiveText(getString(R.string.cancel));
				dialog.setNegativeButton(getString(R.string.clear), 3);
				break;
			}
			case SA_DELETE_DATABASE: {
				dialogShown = true;
				MessageDialogFragment dialog = MessageDialogFragment.show(this, MessageDialogFragment.MessageDialogType.TYPE_INFO,
						getString(R.string.need_to_clear_data_base), getString(R.string.need_to_clear_data_base_body), 0);
				dialog.setPositiveText(getString(R.string.cancel));
				dialog.setNegativeButton(getString(R.string.clear), 4);
				break;
			}
			case SA_PROMO_CODE:
				PromoCodeDialogFragment.show(this);
				break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reports this screen to analytics whenever the activity becomes visible.
		Analytics.trackScreen(this);
	}

	@Override
	public void onStartVocabularyGame(Word word, int categoryId) {
		Game.GameType gType = Game.GameType.GAMETYPE_VOCABULARY;

		int scId = word.category;
		int fwId = word.wordId;

		query = "";
		Intent intent = new Intent(this, GameLSActivity.class);
		intent.putExtra("gType", gType.ordinal());
		intent.putExtra("scID", scId);
		intent.putExtra("cID", categoryId);
		if (fwId != -1) {
			intent.putExtra("fwID", fwId);
		}
		startActivityForResult(intent, 1); // Activity for result
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clears callbacks posted to this field's handler. Work posted through new Handler()
		// instances elsewhere is not covered by this call.
		Analytics.initTracker();
		if(handler!=null){
			handler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onTutorialFinished() {
		tutorialVisible = false;
		AndroidUtils.setTouchable(this, true);

		if (!AppGlobal.getInstance().crashReporter.hasPendingStep(TutorialManager.ScreenType.AT_SEARCH)) {
			showKeyboard(searchEditText);
		}
	}

	@Override
	public void onTutorialVisibilityChanged(boolean visible) {
		// Touch input is restored whether the tutorial is being shown or hidden.
		tutorialVisible = visible;
		AndroidUtils.setTouchable(this, true);
	}

	@Override
	public void onUpdateFavoriteStatusFinished() {
	}

	@Override
	public void setCBImage(ISImageView imgView, int resId) {
		AppGlobal.getInstance().gameSettings.dataManager.wordStore.loadImage(resId, imgView);
	}
}
