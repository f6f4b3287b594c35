/*
 * Builds a paged vocabulary browser over a favorites-only word list with sound, images and
 * phonemes, shown through a single PhonemeGameFragment page. VocabularyModel fixes a weighted
 * random word order once the words arrive, and every position the view receives is mapped through
 * that order. Page changes go through onPageSelected to refreshPage, which binds the word's texts
 * and favorite flag, records it as a correct answer and, on a real page change, saves the word.
 * Images arrive asynchronously through onImageLoaded and are routed by word id to fragments
 * registered in bitmapViews.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class VocabularyView extends BaseGameController implements GameModel.BitmapListener
{
	public VocabularyView(GamePager<VocabularyView> gamePager, Context context, int listId, IndexLoader index, int initialSeed)
	{
		super(gamePager, new VocabularyModel(createConfig(gamePager, context, listId, index, initialSeed)));

		model = (VocabularyModel)session;
	}

	private static GameModel.GameConfig createConfig(
		GamePager<VocabularyView> gamePager,
		Context context, 
		int listId,
		IndexLoader index,
		int initialSeed)
	{
		// The image size is the pager's page size, so loaded bitmaps fit one page.
		final GameModel.GameConfig.Builder builder = (new GameModel.GameConfig.Builder(context))
			.setWispManager(index)
			.setWordList(listId, false)
			.enableSound()
			.enableImages(GameModel.GameMode.SINGLE, gamePager.pageWidth, gamePager.pageHeight)
			.enableWordStats();
		builder.config.usePhonemes = true;
		builder.config.shuffle = true;
		// favoritesOnly is set on the config of the builder that setSeed returns, after the seed
		// is applied.
		final GameModel.GameConfig.Builder seeded = builder.setSeed(initialSeed);
		seeded.config.favoritesOnly = true;
		return seeded.config;
	}

	public final VocabularyModel model;
	/**
	 * Weakly held fragments waiting for a bitmap, keyed by word id; onImageLoaded removes each
	 * entry once its bitmap arrives.
	 */
	public final SparseArray<WeakReference<WordPageFragment>> bitmapViews = new SparseArray<WeakReference<WordPageFragment>>();

	/**
	 * Last selected page; -1 after construction or reload, so the next selection always counts as
	 * a new page.
	 */
	private int currentPage = -1;

	@Override
	public final int getCount()
	{
		return 1;
	}

	@Override
	public final Word getItem(int position)
	{
		return model.getWord(position);
	}

	@Override
	public final void onImageLoaded(int wordId, Bitmap bitmap)
	{
		// The entry is deleted even when the fragment has already been collected, so each word id
		// gets at most one delivery.
		final WeakReference<WordPageFragment> fragment = bitmapViews.get(wordId);
		if (fragment != null)
		{
			if (fragment.get() != null)
			{
				fragment.get().icon.setImageBitmap(bitmap);
			}
			bitmapViews.delete(wordId);
		}
	}

	@Override
	public final void onPageSelected(ViewPager pager, int position)
	{
		super.onPageSelected(pager, position);

		// Reselecting the same position still rebinds the page but does not save the word again.
		boolean isNewPage = position != currentPage;
		currentPage = position;

		// Page 0 is the only page, as getCount returns 1; a negative fragmentPosition skips the
		// refresh.
		final PhonemeGameFragment fragment = (PhonemeGameFragment)setup.getPage(0);
		if (fragment != null  && fragment.fragmentPosition >= 0)
		{
			refreshPage(fragment, isNewPage);
		}
	}

	@Override
	public final void bindSession(GameFragment fragment)
	{
		final PhonemeGameFragment phonemeFragment = (PhonemeGameFragment)fragment;
		if (phonemeFragment != null)
		{
			selectWord(phonemeFragment, false, false);
		}
	}

	public final void bindPage(PhonemeGameFragment fragment, int position)
	{
		if (fragment == null || position < 0) return;

		final Word word = model.getWord(position);
		if (fragment.pageText != null)
		{
			fragment.pageText.setText(word.word);
		}
		final String tagText = "[ " + word.tag + " ]";
		if (fragment.phonemeButton != null)
		{
			fragment.phonemeButton.setText(tagText);
		}

		// When the adapter has a random page inserted at randomIndex, later positions shift by
		// one; with randomIndex 3, position 5 reads fragment 6.
		final WordPageFragment page = (WordPageFragment)fragment.pagerAdapter.getFragment(fragment.pagerAdapter.randomEnabled && position >= fragment.pagerAdapter.randomIndex ? position + 1 : position);
		if (page != null)
		{
			final boolean phonemesOpen = page.phonemesOpen;
			if (fragment.phonemeButton != null)
			{
				fragment.phonemeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, phonemesOpen ? R.drawable.ic_phonemes_opened : R.drawable.ic_phonemes_closed, 0);
			}
			page.setFavorite(word.hidden);
		}

		// Every bind counts as a correct answer for the shown word, so rebinding the same page
		// records it again.
		recordAnswer(word.wordId, true);
	}

	public final void refreshPage(PhonemeGameFragment fragment, boolean isNew)
	{
		bindPage(fragment, fragment.getCurrentItemId());
		if (isNew)
		{
			selectWord(fragment, false, false);
		}
	}

	public final void selectWord(
		PhonemeGameFragment fragment, 
		boolean notifyOnRemove,
		boolean adjustFavorite)
	{
		final int id = fragment.getCurrentItemId();
		// A negative current item means no word is shown, and nothing is saved.
		if (id < 0) return;
		final Word word = model.getWord(id);
		model.saveWordIfAllowed(word.wordId, notifyOnRemove, adjustFavorite);
	}

	@Override
	public final void reload()
	{
		bitmapViews.clear();
		currentPage = -1;

		super.reload();
	}

	@Override
	public final Word getCurrentItem()
	{
		final PhonemeGameFragment fragment = (PhonemeGameFragment)setup.getPage(0);
		final int id = fragment.getCurrentItemId();

		return getItem(id);
	}

	public static final class VocabularyModel extends GameModel
	{
		private Random random = null;
		
		public int count = 0;
		/**
		 * Positions in display order mapped to indexes into words; getWord relies on it being
		 * built in onWordsReady.
		 */
		public List<Integer> order = null;
		/**
		 * Serves as the shuffle weights and is what getWordIds returns; ids from onImageIdsReady
		 * replace it and are kept only when their count matches the word count.
		 */
		private List<Integer> pairOrder;

		public VocabularyModel(GameConfig config)
		{
			super(config);
			random = null;
			pairOrder = null;
		}

		@Override
		protected final void onImageIdsReady(final List<Integer> ids)
		{
			pairOrder = ids;
		}

		public final Word getWord(final int position)
		{
			return words.get(order.get(position));
		}

		@Override
		protected final void onWordsReady()
		{
			random = createRandomSeed(false);

			count = words.size();
			order = new ArrayList<Integer>(count);
			for (int i = 0; i < count; ++i)
			{
				order.add(i);
			}

			// Missing or mismatched weights are rebuilt, one per word, from that word's stat state
			// and the seeded random.
			if (pairOrder == null || pairOrder.size() != count)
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
				// Moves the parent word to the front by swapping; with order [2,0,1] and parent at
				// word index 1 (order index 2), the order becomes [1,0,2].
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
		}

		@Override
		public final Game.GameType getGameMode()
		{
			return GAME_TYPE;
		}

		private static final Game.GameType GAME_TYPE = Game.GameType.GAMETYPE_VOCABULARY;

		@Override
		protected final List<Integer> getWordIds()
		{
			return pairOrder;
		}
	}
}
