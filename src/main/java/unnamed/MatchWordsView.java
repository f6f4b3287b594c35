package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.norvotix.base.ui.components.MaterialToggleButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Single-page matching board. The left column shows words and the right column shows a translation
 * or tag. A check in each column forms a candidate pair. Button ids encode the column: left ids
 * are 0..leftCount-1 and right ids are leftCount plus the row index.
 */
public final class MatchWordsView extends BaseGameController
{
	public int rowCount	= 0;
	private	int columnCount = 0;
	public	int totalHeight	= 0;

	public	final List<ToggleButton> leftButtons	= new ArrayList<ToggleButton>();
	public	final List<ToggleButton> rightButtons	= new ArrayList<ToggleButton>();
	
	public	ToggleButton selectedButton	= null;

	public	final MatchWordsModel model;

	public MatchWordsView(GamePager<MatchWordsView> gamePager, Context context, int listId, int initialSeed)
	{
		super(gamePager, new MatchWordsModel(
			(new GameModel.GameConfig.Builder(context))
				.setWordList(listId, false)
				.enableWordStats()
				.setSeed(initialSeed)
			.config
		));

		model = (MatchWordsModel)session;

		// The zero checks keep any value already set. A screen size class above 3 gives 9 rows and
		// 3 for columnCount; otherwise 6 and 2.
		if (rowCount == 0) rowCount = AndroidUtils.getScreenSizeClass(context) > 3 ? 9 : 6;
		if (columnCount == 0) columnCount = AndroidUtils.getScreenSizeClass(context) > 3 ? 3 : 2;
		// The model stores rowCount as pairCount and columnCount in its own rowCount field;
		// checkAllLoaded passes both to shuffleChunks.
		model.pairCount = rowCount;
		model.rowCount = columnCount;
	}
	
	@Override
	public final int getCount()
	{
		// The whole board lives on one pager page.
		return 1;
	}

	/**
	 * Helper function
	 * In body of panel there are two columns - left and right
	 * This function is returning true if we have to fill info for left column or false for right
	 */
	private boolean isLeftIndex(int i)
	{
		// Only ids below leftCount are left-column ids, because createButton offsets right ids by
		// leftCount.
		return i < model.leftCount;
	}

	@Override
	protected final Word getItem(int position)
	{
		// Returns null until the session is loaded, so the left list is never read before it
		// exists.
		return !session.loaded ? null : model.getLeftWord(position);
	}

	/**
	 * Creates a button for the left or the right column - according to param 'left'
	 */
	public final ToggleButton createButton(final GameActivityHost host, final Word word, int position, boolean left, LinearLayout panel)
	{
		// With no word, the label stays empty and the tag stays -1; populateButtons hides such
		// buttons.
		String label = "";
		int tag = -1;

		// First step: Creating text for each button ...
		if (word != null)
		{
			// Saving wordId for each button
			tag = word.wordId;

			if(!"en".equals(AppGlobal.getInstance().preferences.getLangCode()))
			{
				// If language of application isn't EN the left column shows the word and the right column its translation

				if(left)
					label = word.word;
				else
					label = word.translation;
			}
			else
			{
				// If application language is EN the left column shows the word and the right column its word tag (n., adj., etc ...)
				
				if(left)
					label = word.word;
				else
					label = "[ "+word.tag+" ]";
			}
		}

		// Right-column ids are shifted past the left ones. With leftCount 6, right row 2 gets id
		// 8. isLeftIndex and the pair handler rely on this split.
		position += (left ? 0 : model.leftCount);

		// Second step: create button with layout params ...
		Activity ac = host.getActivity();
		LayoutInflater inflater = ac.getLayoutInflater();
		final ToggleButton item = (ToggleButton) inflater.inflate(R.layout.fel_toggle_item, panel, false);
		item.setText(label);
		item.setTextOn(label);
		item.setTextOff(label);
		// The id carries the column and row; the tag carries the wordId used for matching.
		item.setId(position);
		item.setTag(tag);

		// Listener for mark as selected and unselected button ...
		item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				onButtonChecked(host, (ToggleButton)buttonView, isChecked);
			}
		});

		// Third step, adding for each button layout params ...
		LinearLayout.LayoutParams paramsBut = (LinearLayout.LayoutParams) item.getLayoutParams();
		adjustLayoutParams(paramsBut);
		// Index 0 puts each new button above the previously added ones, so on screen the rows
		// appear in reverse of list order.
		panel.addView(item, 0, paramsBut);
		
		// We must return button, becouse maybe we must disable this button in populateButtons() function ...
		return item;
	}

	/**
	 * Adding layout params for each button
	 */
	public final void adjustLayoutParams(LinearLayout.LayoutParams lparams)
	{
		// Until the board height is known, rows share the space by weight. After that each row
		// gets a fixed pixel height. With totalHeight 900, rowCount 6 and margins of 4 and 4, each
		// row is 150 - 8 = 142.
		if (totalHeight <= 0)
		{
			lparams.height = 0;
			lparams.weight = 1.0f / rowCount;
		}
		else
		{
			lparams.height = totalHeight / rowCount - lparams.topMargin - lparams.bottomMargin;
			lparams.weight = 0.0f;
		}		
	}

	/**
	 * Generating buttons for initial position and later if need to refresh positions ...
	 */
	public final void populateButtons(GameActivityHost host)
	{
		// Nothing is built without a host or before the model has loaded.
		if (host == null || !loaded) return;

		leftButtons.clear();
		rightButtons.clear();

		// If we have some selected button for refresh we must unselekt selected button
		if (selectedButton != null && selectedButton.isChecked())
		{
			selectedButton.setChecked(false);
			selectedButton = null;
		}

		int nLeftButtons = 0;
		// Generator left container
		for (int i = 0; i < model.leftCount && nLeftButtons < rowCount; ++i)
		{
			Word leftWord = model.getLeftWord(i);
			ToggleButton leftButton = createButton(host, leftWord, i, true, host.leftContainer);

			// If don't have word we should hide this button, but also adding null button to array,
			// so that the buttons keep the same positions in the list ...
			if (leftWord == null)
			{
				leftButton.setVisibility(View.GONE);
				leftButtons.add(null);
			}
			else
			{
				leftButtons.add(leftButton);
				++nLeftButtons;
			}
		}

		int nRightButtons = 0;
		// Generator right container
		for (int i = 0; i < model.leftCount && nRightButtons < rowCount; ++i)
		{
			Word rightWord = model.getRightWord(i);
			ToggleButton rightButton = createButton(host, rightWord, i, false, host.rightContainer);
			if (rightWord == null)
			{
				rightButton.setVisibility(View.GONE);
				rightButtons.add(null);
			}
			else
			{
				rightButtons.add(rightButton);
				++nRightButtons;
			}
		}

		// Both columns must show the same number of visible words, or some word would have no
		// partner on screen.
		if (nRightButtons != nLeftButtons)
		{
			throw new IllegalStateException();
		}
	}

	/**
	 * Event when button checked or unchecked ....
	*/
	public final void onButtonChecked(final GameActivityHost host, final ToggleButton _button, boolean isChecked)
	{
		// Don't continue if one of the lists has no elements ...
		if (!(leftButtons.size() > 0 && rightButtons.size() > 0))
			return;

		// If button is unchecked 
		if (!isChecked)
		{
			// If selected button we need to unselect this button 
			if (_button == selectedButton)
			{
				selectedButton = null;
			}
		}
		else
		{
			// If we have some selected button and value of button is changed
			if (selectedButton != null && selectedButton != _button)
			{
				// If both buttons are in the same column, the previously selected button is unselected
				if (isLeftIndex(selectedButton.getId()) == isLeftIndex(_button.getId()))
				{
					selectedButton.setChecked(false);
				}
				else // If buttons are in different columns they are checked as a pair ...
				{
					// Get ID for each button
					final int leftIndex = (selectedButton.getId() < _button.getId() ? selectedButton.getId() : _button.getId());
					final int rightIndex = (selectedButton.getId() < _button.getId() ? _button.getId() : selectedButton.getId());
					final boolean selectedLeft = selectedButton.getId() < _button.getId();

					// Work is posted so the check state of these buttons is changed only after the
					// current check-change callback returns.
					final Handler handler = new Handler();

					// Get word structures from each button ...
					final Word selectedWord = Word.WordListUtils.findById(model.words, (Integer) selectedButton.getTag());
					final Word otherWord = Word.WordListUtils.findById(model.words, (Integer) _button.getTag());
					if (selectedWord != null && otherWord != null)
					{
						// Ckecks if words creates a proper pair ...
						final boolean success;
						// tryMatchPair expects the left word first, because conflict entries are
						// keyed and removed by the left word.
						if (selectedLeft)
							success = model.tryMatchPair(selectedWord, otherWord);
						else
							success = model.tryMatchPair(otherWord, selectedWord);

						// If two selected words not creates a proper pair
						if (!success)
						{
							// Unselect buttons, show the wrong answer ripple and record the answer
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									// The host may have detached before the posted work runs.
									if (!host.attached) return;

									// The right list index is the button id minus leftCount.
									final ToggleButton leftButton = leftButtons.get(leftIndex);
									final ToggleButton rightButton = rightButtons.get(rightIndex - model.leftCount);
									if (leftButton != null && rightButton != null)
									{
										leftButton.setChecked(false);
										rightButton.setChecked(false);

										// The wrong answer is recorded against the word of the
										// button that was selected first.
										final int wordId = selectedLeft ? (Integer) leftButton.getTag() : (Integer) rightButton.getTag();

										host.refresh();

										((MaterialToggleButton)leftButton).animateRipple(R.color.ripple_rect_red, R.drawable.background_selector, 1000, null, true);
										((MaterialToggleButton)rightButton).animateRipple(R.color.ripple_rect_red, R.drawable.background_selector, 1000, null, true);

										recordAnswer(wordId, false);

										selectedButton = null;
									}
								}
							}
							);
						}
						else // If pairs are good created
						{
							// Remove the buttons, show the right answer ripple and record the answer
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									if (!host.attached) return;

									System.gc();

									// set() returns the old entry and leaves null. A repeated run
									// for the same pair then finds nulls and does nothing.
									final ToggleButton leftButton = leftButtons.set(leftIndex, null);
									final ToggleButton rightButton = rightButtons.set(rightIndex - model.leftCount, null);
									if (leftButton != null && rightButton != null)
									{
										leftButton.setOnCheckedChangeListener(null);
										rightButton.setOnCheckedChangeListener(null);

										// A left button id equals its index in leftWords.
										model.leftWords.set(leftButton.getId(), null);

										// A right id maps back through rightOrder to its
										// rightWords slot, the same mapping getRightWord uses.
										int index = rightButton.getId();
										if (index >= model.leftCount) index -= model.leftCount;
										index = model.rightOrder.get(index);
										model.rightWords.set(index, null);

										// The board stays disabled while the green ripple plays.
										// Only the left ripple carries host.rippleListener.
										AndroidUtils.setViewEnabled(host.boardView, false);

										host.recycledButtons.add(leftButton);
										host.recycledButtons.add(rightButton);

										host.refresh();

										((MaterialToggleButton)leftButton).animateRipple(R.color.ripple_rect_green, R.drawable.small_black_bg, 500, host.rippleListener, false);
										((MaterialToggleButton)rightButton).animateRipple(R.color.ripple_rect_green, R.drawable.small_black_bg, 500, null, false);

										selectedButton = null;
										recordAnswer((Integer)leftButton.getTag(), true);
									}
								}
							}
							);
						}
					}
					// don't callback any change ...
					return;
				}
			}

			// Set current button as selected button
			selectedButton = _button;
		}
	}

	@Override
	public final void reload()
	{
		// Selection and button lists are dropped before the base reload rebuilds the session.
		selectedButton = null;
		leftButtons.clear();
		rightButtons.clear();

		super.reload();
	}

	/**
	 * Keeps both columns as parallel word lists. Matched pairs are nulled in place, and the right
	 * column is displayed through the rightOrder permutation.
	 */
	public static final class MatchWordsModel extends GameModel
	{
		int pairCount;
		
		int rowCount;

		// Shuffled copy of the words
		private List<Word> shuffledWords = null;

		// Words shown in the left column
		public List<Word> leftWords = null;

		// Words shown in the right column
		List<Word> rightWords = null;

		// Order of the words in the right column
		List<Integer> rightOrder = null;
		private Random random = null;
		public int leftCount = 0;
		private List<Integer> pairOrder;
		private SparseArray<Set<Integer>> conflictMap;

		public MatchWordsModel(GameConfig config)
		{
			super(config);
			random = null;
			pairOrder = null;
			conflictMap = null;
		}

		private void checkAllLoaded()
		{
			leftCount = words.size();
			rightOrder = new ArrayList<Integer>(leftCount);
			for (int i = 0; i < leftCount; ++i)
			{
				rightOrder.add(i);
			}

			// Weights are reused only when onImageIdsReady supplied exactly one per word;
			// otherwise each word gets a weight from its stat state.
			if (pairOrder == null || pairOrder.size() != leftCount)
			{
				pairOrder = new ArrayList<Integer>(leftCount);
				for (int i = 0; i < leftCount; ++i)
				{
					final WordStat.StatState state = getWordState(words.get(i).wordId);
					final int weight = BaseGameController.pickWeight(state, random);
					pairOrder.add(weight);
				}
			}

			// The right column gets its own permutation, so its rows do not line up with the left
			// column. The pair count passed in is capped at leftCount.
			AndroidUtils.shuffleChunks(rightOrder, Math.min(leftCount, pairCount), rowCount, random);

			// shuffledWords starts as a copy of words, so its positions line up with pairOrder's
			// weights before the shuffle.
			AndroidUtils.weightedShuffle(shuffledWords, pairOrder, random);

			// Both columns start with the same words in the same order; only rightOrder differs.
			leftWords = new ArrayList<Word>(leftCount);
			rightWords = new ArrayList<Word>(leftCount);
			for (int i = 0; i < shuffledWords.size(); ++i)
			{
				leftWords.add(shuffledWords.get(i));
				rightWords.add(shuffledWords.get(i));
			}

			buildConflictMap();
		}

		private void buildConflictMap()
		{
			// Keyed by wordId, each set holds the other words that share a's spelling or
			// translation, so either word is a valid partner. The build is quadratic in the word
			// count. word and translation must be non-null.
			conflictMap = new SparseArray<Set<Integer>>(words.size());

			for (int i = 0; i < words.size(); ++i)
			{
				final Word a = words.get(i);

				final Set<Integer> confs = new HashSet<Integer>();
				conflictMap.put(a.wordId, confs);

				for (final Word b : words)
				{
					if (b == a) continue;

					boolean conflict = a.word.equals(b.word)
						|| a.translation.equals(b.translation);

					if (conflict)
					{
						confs.add(b.wordId);
					}
				}
			}
		}

		@Override
		protected final void onImageIdsReady(final List<Integer> ids)
		{
			pairOrder = ids;
		}

		/**
		 * a is the left word and b the right one. Equal ids match without touching the map.
		 * Otherwise b must be in a's set. In that case a's remaining alternatives pass to b's
		 * entry, so the left word b can still match a's right word. For example, A and B share a
		 * translation. Left A taken with right B leaves A's set empty, and B's set {A} is kept.
		 */
		public final boolean tryMatchPair(Word a, Word b)
		{
			// first check id match
			boolean matchById = a.wordId == b.wordId;
			// then check text match
			if (!matchById)
			{
				final Set<Integer> confs = conflictMap.get(a.wordId);
				if (confs == null)
					return false;

				if (!confs.contains(b.wordId))
					return false;

				// collect words remaining to match with
				confs.remove(b.wordId);

				final Set<Integer> similar = conflictMap.get(b.wordId);
				if (similar != null)
					similar.addAll(confs);

				// remove the entry of the left word
				conflictMap.remove(a.wordId);

				return true;
			}

			return matchById;
		}

		public final Word getLeftWord(int position)
		{
			// Out-of-range positions, or lists not yet built, give null.
			return (position < 0 || leftWords == null || position >= leftWords.size()) ? null : leftWords.get(position);
		}

		public final Word getRightWord(int position)
		{
			// Accepts a right-column button id as well as a raw row index.
			if (position >= leftCount)
			{
				position -= leftCount;
			}

			// Gives null for the right slot of a pair already matched.
			return rightWords.get(rightOrder.get(position));
		}

		@Override
		protected final void onWordsReady()
		{
			random = createRandomSeed(false);

			// copy the words so the original list keeps its order
			shuffledWords = new ArrayList<Word>(words.size());
			// Collections.copy needs a destination at least as large as the source, hence the null
			// prefill.
			for (int i = 0; i < words.size(); ++i) shuffledWords.add(null);
			Collections.copy(shuffledWords, words);

			// The seeded random must exist before checkAllLoaded, which uses it for weights and
			// shuffles.
			checkAllLoaded();
		}

		@Override
		public final Game.GameType getGameMode()
		{
			return GAME_TYPE;
		}

		static final Game.GameType GAME_TYPE = Game.GameType.GAMETYPE_MATCH_WORDS;

		@Override
		protected final List<Integer> getWordIds()
		{
			return pairOrder;
		}
	}
}
