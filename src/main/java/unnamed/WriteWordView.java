/*
 * Runs a fill-in-the-missing-letters game: each position shows a word with some letters hidden,
 * its translation, an image and a grid of letter buttons. fillQuestion builds a HiddenWord the
 * first time a position is shown and caches it in questionsByPosition, and later calls reuse the
 * cached question. WriteWordModel supplies the weighted word order, built lazily on the first
 * getLetter call after words load, and the letter pool used for the extra button letters. Bitmaps
 * loaded around the shown word reach the ImageView registered for that word id. reload clears the
 * cached questions, the hint counter and the image bindings before the base reload.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.widget.Button;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public final class WriteWordView extends BaseGameController implements GameModel.BitmapListener
{
	public WriteWordView(GamePager<WriteWordView> gamePager, Context context, int listId, IndexLoader index, int initialSeed)
	{
		super(gamePager, new WriteWordModel((new GameModel.GameConfig.Builder(context))
		                                    .setWispManager(index)
                                            .setWordList(listId, true)
                                            .enableImages(GameModel.GameMode.SINGLE, gamePager.pageWidth, gamePager.pageHeight)
                                            .enableSound()
                                            .enableWordStats()
                                            .setSeed(initialSeed).config));

		model = (WriteWordModel)session;
	}

	public final WriteWordModel model;

	private final SparseArray<WeakReference<ImageView>> imageViews = new SparseArray<WeakReference<ImageView>>();
	private boolean needsRefresh = false;

	/**
	 * Cached questions by list position; an entry stays until reload, so scrolling back shows the
	 * same hidden letters.
	 */
	public final SparseArray<HiddenWord> questionsByPosition = new SparseArray<HiddenWord>();
	public final Set<Integer> answeredPositions = new HashSet<Integer>();

	@Override
	protected final Word getItem(int position)
	{
		Word word = null;

		if (session.loaded)
		{
			// Bounds are checked against the word count, and the position is then mapped through
			// the model's shuffled order.
			if (position >= 0 && position < model.words.size())
			{
				word = model.words.get(model.order.get(position));
			}
		}

		return word;
	}

	@Override
	public final void onImageLoaded(int wordId, Bitmap bitmap)
	{
		final WeakReference<ImageView> view = imageViews.get(wordId);
		if (view != null)
		{
			if (view.get() != null)
			{
				view.get().setImageBitmap(bitmap);
			}
			imageViews.delete(wordId);
		}
	}

	@Override
	public final void prepareLevel(GamePager.PageState state)
	{
		super.prepareLevel(state);
	}

	public final void fillQuestion(final MatchViewHolder holder)
	{
		if (!loaded) return;

		HiddenWord question = questionsByPosition.get(holder.position);
		if (question == null)
		{
			if (loaded)
			{
				// getLetter builds the shuffled order on its first call after words load, so
				// fillQuestion must run before getItem can resolve positions.
				final int wordIndex = model.getLetter(holder.position);
				final String text = model.words.get(wordIndex).word;

				final List<Integer> indexes = new ArrayList<Integer>(text.length());
				for (int i = 0; i < text.length(); ++i)
					indexes.add(i);

				// Shuffle in order to pick up at random which letters to hide
				AndroidUtils.shuffle(indexes, model.random);

				// Number of hidden letters depends on the current level
				final int level = AppGlobal.getInstance().preferences.getDifficulty() - 1;
				// level is difficulty minus one and indexes the three-entry tables, so difficulty
				// must be 1 to 3; a length-8 word at level 0 gives min(5, round(3.2)) = 3 hidden
				// letters, a length-20 word at level 2 gives min(7, 10) = 7.
				int maxHints = Math.min(WriteWordModel.hintCountsByLevel[level], (int)Math.round(text.length() * WriteWordModel.hintRatiosByLevel[level]));
				if (maxHints <= 0)
				{
					// A short word whose ratio rounds to zero still hides one letter.
					maxHints = 1;
				}

				final List<Integer> hiddenIndexes = new ArrayList<Integer>(maxHints);
				int hints = 0;
				// Non-word characters are skipped, so fewer than maxHints letters are hidden when
				// the word has too few letters.
				for (int j = 0; hints < maxHints && j < text.length(); ++j)
				{
					final int index = indexes.get(j);
					// Skipping any not word char (spaces, commas...)
					if (TextHelper.isWordChar(text.charAt(index)))
					{
						hiddenIndexes.add(index);
						// The counter grows by one, minus whatever removeMatchingWords reports for
						// the updated hidden list.
						hints = hints + 1 - TextHelper.removeMatchingWords(hiddenIndexes, text);
					}
				}

				// maxHints is added even when fewer letters ended up hidden.
				model.hintsUsed += maxHints;

				final List<String> buttonLetters = model.buildLetterOptions(text, hiddenIndexes);

				final Word word = model.words.get(wordIndex);

				question = new HiddenWord(
					word.word,
					word.translation, 
					hiddenIndexes,
					151032
					);

				question.dataSource = word;
				question.setWords(buttonLetters);

				questionsByPosition.append(holder.position, question);

				bindQuestion(holder, question);
			}
		}
		else
		{
			bindQuestion(holder, question);
		}
	}

	private void bindQuestion(MatchViewHolder holder, HiddenWord question)
	{
		final ImageView view = holder.imageView;

		// Registering the view before loadWordsAround lets a bitmap that arrives for this word be
		// routed to it.
		imageViews.put(question.dataSource.wordId, new WeakReference<ImageView>(view)); // to deliver bitmap

		session.loadWordsAround(question.dataSource.wordId, model.order, this);

		holder.titleView.setText(AndroidUtils.htmlToSpanned(question.dataSource.prefix + question.toHtml()));
		holder.subtitleView.setText(question.key);

		// bind letters
		final List<String> list = question.getWordsForDisplay();
		// The question's letters fill the first buttons; any extra buttons are blanked and
		// disabled.
		for (int i = 0; i < holder.letterButtons.size(); ++i)
		{
			final Button button = holder.letterButtons.get(i);
			if (i < list.size())
			{
				button.setBackgroundResource(R.drawable.background_selector);

				button.setText(HiddenWord.padForDisplay(list.get(i)));

				MatchViewHolder.setButtonEnabled(button, true);
			}
			else
			{
				button.setBackgroundResource(R.drawable.ripple_rect_no);
				button.setText("");
				MatchViewHolder.setButtonEnabled(button, false);
			}
		}
	}

	@Override
	public final void onLoadComplete(boolean isGame)
	{
		super.onLoadComplete(isGame);

		if (needsRefresh)
		{
			needsRefresh = false;
		}
	}

	@Override
	public final void reload()
	{
		imageViews.clear();

		questionsByPosition.clear();

		model.hintsUsed = 0;

		answeredPositions.clear();

		super.reload();
	}

	public final void refreshTitle(final MatchViewHolder holder)
	{
		final HiddenWord question = questionsByPosition.get(holder.position);

		holder.titleView.setText(AndroidUtils.htmlToSpanned(question.dataSource.prefix + question.toHtml()));
	}

	public final void refreshButtons(final MatchViewHolder holder)
	{
		final HiddenWord question = questionsByPosition.get(holder.position);
		if (question == null) return;

		final List<String> list = question.getWordsForDisplay();
		for (int i = 0; i < holder.letterButtons.size(); ++i)
		{
			final Button button = holder.letterButtons.get(i);
			if (i < list.size())
			{
				button.setBackgroundResource(R.drawable.background_selector);

				button.setText(HiddenWord.padForDisplay(list.get(i)));

				MatchViewHolder.setButtonEnabled(button, true);
			}
			else
			{
				button.setBackgroundResource(R.drawable.ripple_rect_no);
				button.setText("");
				MatchViewHolder.setButtonEnabled(button, false);
			}
		}
	}

	public final Character takeHint(final MatchViewHolder holder)
	{
		final HiddenWord question = questionsByPosition.get(holder.position);
		// Returns null when the position has no question yet or, through nextLetter, when there is
		// nothing more to reveal.
		if (question == null) return null;

		Character next = question.nextLetter();
		if (next != null)
		{
			// A revealed letter records the word as a wrong answer.
			recordAnswer(question.dataSource.wordId, false);
		}

		return next;

	}

	public static final class WriteWordModel extends GameModel
	{
		
		Random random = null;

		/**
		 * -1 means the order must be rebuilt on the next getLetter call; onWordsReady resets it
		 * after each load.
		 */
		private int cursor = -1;
		
		final List<Integer> order = new ArrayList<Integer>();

		/**
		 * Lowercased characters from every word in the list, built once and kept across later word
		 * loads.
		 */
		private Set<Character> letterPool = null;

		int hintsUsed = 0;

		/**
		 * Both tables are indexed by difficulty minus one: the first caps the hidden letters, and
		 * the second is the share of the word's length to hide.
		 */
		static final int[] hintCountsByLevel = new int[] {5, 6, 7};
		static final double[] hintRatiosByLevel = new double[] {0.40, 0.40, 0.50};

		/**
		 * Ids from onImageIdsReady are kept as weights; without them, one weight per word is drawn
		 * from its stat state.
		 */
		private List<Integer> pairOrder = null;

		public WriteWordModel(GameConfig config)
		{
			super(config);

		}

		final List<String> buildLetterOptions(final String text, final List<Integer> hiddenIndexes)
		{
			// Now, pick up any letter (set to avoid duplicates except those already present in word)
			final Set<Character> set = new HashSet<Character>(10);

			final String sanitized = AndroidUtils.toLowerCaseEn(text);
			for (int index = 0; index < hiddenIndexes.size(); ++index)
			{
				set.add(sanitized.charAt((int)hiddenIndexes.get(index)));
			}

			// The options are padded toward ten distinct letters; with hidden letters 'a' and 't',
			// up to eight more are drawn from the pool.
			int n = 10 - set.size();
			final List<Character> other = new ArrayList<Character>(letterPool);
			other.remove(set);

			int i = 0;
			while (i < n && other.size() > 0)
			{
				// Each draw removes the letter from the copy, so the loop ends once the pool is
				// empty, even if fewer than n letters were added.
				final Character c = other.remove(random.nextInt(other.size()));
				// Filtering out any not word char (spaces, commas...)
				if (TextHelper.isWordChar(c))
				{
					if (set.add(c)) i += 1;
				}
			}

			// Now build other letter list
			final List<String> buttonLetters = new ArrayList<String>();
			// The letters come out in the set's iteration order, not in the word's order.
			for (final Character c : set)
			{
				buttonLetters.add(Character.toString(c));
			}

			return buttonLetters;
		}


		@Override
		protected final void onImageIdsReady(final List<Integer> ids)
		{
			pairOrder = ids;
		}

		public final int getLetter(int position)
		{
			if (cursor < 0)
			{
				// The order starts as the identity over word indexes and is then shuffled with
				// pairOrder as weights.
				order.clear();
				final int count = words.size();

				for (int i = 0; i < count; ++i)
				{
					order.add(i);
				}

				if (pairOrder == null)
				{
					pairOrder = new ArrayList<Integer>(count);
					for (int i = 0; i < count; ++i)
					{
						final WordStat.StatState state = getWordState(words.get(i).wordId);
						final int weight = BaseGameController.pickWeight(state, random);
						pairOrder.add(weight);
					}
				}

				AndroidUtils.weightedShuffle(order, pairOrder, random);

				// If we have to focus on one word put it at the start of the order
				if (parentId != -1)
				{
					final int parentIndex = words.indexOf(Word.WordListUtils.findById(words, parentId));
					if (parentIndex >= 0)
					{
						final int parentOrderIndex = order.indexOf(parentIndex);
						if (parentOrderIndex >= 0 && order.size() > 0)
						{
							final int firstIndex = order.get(0);
							order.set(0, parentIndex);
							order.set(parentOrderIndex, firstIndex);
						}
					}
				}

				cursor = 0;
			}

			cursor += 1;

			// The result is an index into words for the given position; cursor only counts calls
			// and does not affect the lookup.
			return order.get(position);

		}

		@Override
		protected final void onWordsReady()
		{
			random = createRandomSeed(false);

			cursor = -1;
			if (letterPool == null)
			{
				letterPool = new HashSet<Character>();

				for (final Word word : words)
				{
					final String text = AndroidUtils.toLowerCaseEn(word.word);
					for (int i = 0; i < text.length(); ++i)
						letterPool.add(text.charAt(i));
				}
			}
		}

		@Override
		public final Game.GameType getGameMode()
		{
			return GAME_TYPE;
		}

		public static final Game.GameType GAME_TYPE = Game.GameType.GAMETYPE_WRITE_WORD;

		@Override
		protected final List<Integer> getWordIds()
		{
			return pairOrder;
		}
	};
}
