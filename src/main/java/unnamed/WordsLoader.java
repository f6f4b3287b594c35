/*
 * Holds two parts of word loading. WordsLoader passes progress, results and errors on to a weakly
 * held Word.WordsListener, and it keeps the last finished list in words so the list can be
 * replayed later. WordsSortHelper turns a word list into ids and starts a SortWordsTask. That task
 * reads each id's words from WordDatabase, sorts them, marks favorites through StatsDatabase, and
 * reports progress and the combined list to a strongly held listener.
 */
package unnamed;

import android.content.Context;
import android.util.SparseIntArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Forwards word loading callbacks to a weakly referenced listener.
 */
public final class WordsLoader implements Word.WordsListener
{
	private final Context context;
	private WeakReference<Object> cacheRefA;
	private WeakReference<Object> cacheRefB;
	public List<Word> words;

	/**
	 * Starts as an empty reference rather than null, so callbacks are dropped until a real
	 * listener is set.
	 */
	public WeakReference<Word.WordsListener> listener;

	@Override
	public final void onLoadingWordsProgress(int progress)
	{
		if (listener != null && listener.get() != null)
		{
			listener.get().onLoadingWordsProgress(progress);
		}

	}

	@Override
	public final void onLoadingWordsFinished(List<Word> wordsList, SparseIntArray wository)
	{
		// Stored before notifying, so the list stays available to WordsLoaderNotifier even when no
		// listener is alive.
		words = wordsList;
		if (listener != null && listener.get() != null)
		{
			listener.get().onLoadingWordsFinished(wordsList, wository);
		}
	}

	@Override
	public final void onException(Exception exception)
	{
		if (listener != null && listener.get() != null)
		{
			listener.get().onException(exception);
		}
	}

	public WordsLoader(Context ctx)
	{
		context = ctx;
		cacheRefA = null;
		cacheRefB = null;
		words = null;

		listener = new WeakReference<>(null);
	}

	/**
	 * Loads the words for the given ids in the background, sorted by level and text.
	 */
	public static final class WordsSortHelper
	{
		public static void sortWords(Word.WordsListener listener, List<Word> words)
		{
			SortWordsTask sortWordsTask = new SortWordsTask(listener);
			// Only the ids go to the task; the task loads the words again from the database
			// instead of sorting the given objects.
			Integer[] Ids = new Integer[words.size()];
			for (int i = 0; i < words.size(); i++)
			{
				Ids[i] = words.get(i).wordId;
			}
			sortWordsTask.execute(Ids);
		}

		static final class SortWordsTask extends BackgroundTask
		{
			private final Comparator<Word> wordComparator;
			private final Word.WordsListener listener;
			private final int levelCount, wordsPerLevel;

			public SortWordsTask(Word.WordsListener wld)
			{
				listener = wld;
				levelCount = 3;
				wordsPerLevel = 3;
				wordComparator = new Comparator<Word>()
				{
					private int compareWords(Word word1, Word word2)
					{
						// Orders by ascending level, then by translation, then by word text, both
						// ignoring case; a null text makes the two words compare equal.
						int result = word1.level - word2.level;
						if (result == 0)
						{
							try
							{
								result = word1.translation.compareToIgnoreCase(word2.translation);
								if (result == 0)
								{
									result = word1.word.compareToIgnoreCase(word2.word);
								}
							}
							catch (NullPointerException exception)
							{
								result = 0;
							}
						}
						return result;
					}

					@Override
					public final int compare(Word object1, Word object2)
					{
						return compareWords(object1, object2);
					}
				};
			}

			@Override
			public final void onFailed(Exception exception)
			{
				super.onFailed(exception);
				// Errors go to the listener when one was given; otherwise they are only printed.
				if (listener != null)
				{
					listener.onException(exception);
				}
				else
				{
					exception.printStackTrace();
				}
			}

            @Override
            public final Object doInBackground(Object[] args)
			{
				Integer[] par1 = (Integer[])args;
				System.currentTimeMillis();

				List<Word> wordsCollection = new ArrayList<>();
				WordDatabase db = WordDatabase.getInstance(null);
				db.open();
				for (int i = 0; i < par1.length; i++)
				{
					List<Word> ws = db.loadWords(par1[i], wordsPerLevel);
					// Each id's batch is sorted on its own and then appended, so the result is
					// ordered within each id, not across the whole list.
					Collections.sort(ws, wordComparator);
					wordsCollection.addAll(ws);
					// Per-id progress: 4 ids give 25, 50, 75 and 100. After the database closes,
					// 50 is sent, and then 100 once favorites are marked.
					publishProgress(new Integer[]{(int)(100f / par1.length * (i + 1))});
				}
				db.close();
				publishProgress(new Integer[]{50});
				StatsDatabase sdb = StatsDatabase.getInstance((Context) null);
				sdb.open();
				sdb.markFavorites(wordsCollection);
				sdb.release();
				publishProgress(new Integer[]{100});
				return wordsCollection;
			}

			@Override
			public final void onResult(Object object)
			{
				final List<Word> result = (List<Word>)object;
				super.onResult(result);
				// Delivers the sorted, favorite-marked list with null as the second argument.
				listener.onLoadingWordsFinished(result, null);
			}

			@Override
			public final void onProgressUpdate(Object[] values)
			{
				Integer[] progress = (Integer[])values;
				super.onProgressUpdate(progress);
				listener.onLoadingWordsProgress(progress[0]);
			}

		}
	}
}
