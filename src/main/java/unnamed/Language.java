/*
 * Describes a language entry (id, key, label, position, word count, flags, source URL and tag),
 * with static lookups over lists of entries and a background task that reads the list from the
 * word database. The lookups scan the list in order and return the first match, or -1 or null. The
 * loading task publishes progress 10 of 100 before reading and 100 of 100 after. It then passes
 * the list to its listener's onLoaded.
 */
package unnamed;

import android.util.SparseArray;

import java.util.List;

public final class Language {
	public final int id;
	public final String key;
	public final String label;
	private final int position;
	public final int wordCount;
	public final String sourceUrl;
	public final String tag;
	/**
	 * Set to null in the constructor. Nothing in this class fills it.
	 */
	public SparseArray<String> localizedNames;
	public final boolean enabled;
	public final boolean hidden;

	public Language(int id, String key, String label, int position, int wordCount, boolean enabled, String sourceUrl, String tag, boolean hidden) {
		this.id = id;
		this.key = key;
		this.label = label;
		this.position = position;
		this.wordCount = wordCount;
		this.enabled = enabled;
		this.localizedNames = null;
		this.sourceUrl = sourceUrl;
		this.tag = tag;
		this.hidden = hidden;
	}

	@Override
	public final String toString() {
		return label;
	}

	public static final class GameTypeUtil {
		/**
		 * Linear scan by id. Returns the index of the first element whose id matches, or -1 when
		 * the list is null or nothing matches.
		 */
		public static int indexOfId(List<Language> list, int key) {
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					final Language current = list.get(i);

					if (current.id == key) {
						return i;
					}
				}

				return -1;
			} else {
				return -1;
			}
		}

		public static Language findByKey(List<Language> list, String key) {
			if (list == null || key == null) {
				return null;
			}

			// Returns the first element whose key equals the argument. A null list or key gives
			// null.
			for (Language cur : list) {
				if (cur.key.equals(key)) {
					return cur;
				}
			}

			return null;
		}

		public static int indexOfKey(List<Language> list, String key) {
			if (list == null || key == null) {
				return -1;
			}

			for (int i = 0; i < list.size(); i++) {
				Language current = list.get(i);

				// Null elements are skipped, and the first element whose key equals the argument
				// wins.
				if (current != null && current.key.equals(key)) {
					return i;
				}
			}

			return -1;
		}

		public interface GameTypeMarker { }

		public interface GameTypeListener {
			void onProgress(int step, int total);

			void onError(Exception exception);

			void onLoaded(List<Language> types);
		}

		public static final class LoadGameTypesTask extends BackgroundTask {
			private final GameTypeListener listener;

			public LoadGameTypesTask(GameTypeListener listener) {
				this.listener = listener;
			}

			private List<Language> loadGameTypes() {
				final WordDatabase dbf = WordDatabase.getInstance(null);
				final int entryCap = 100;
				int progress = 10;

				// Progress is fixed in two steps, and this first step of 10 of 100 is published
				// before the database is opened.
				publishProgress(new Integer[] {progress, entryCap});
				dbf.open();

				List<Language> result;

				try {
					result = dbf.loadLanguages();
				} catch (Exception e1) {
					dbf.close();
					dbf.isReady();
					dbf.open();
					result = dbf.loadLanguages();
				} finally {
					dbf.close();
				}

				progress = entryCap;
				publishProgress(new Integer[] {progress, entryCap});
				return result;
			}

			@Override
			public final void onFailed(final Exception exception) {
				super.onFailed(exception);

				if (listener != null) {
					listener.onError(exception);
				} else {
					exception.printStackTrace();
				}
			}

			@Override
			public final void onResult(Object o) {
				// The cast relies on doInBackground returning the list built by loadGameTypes.
				final List<Language> types = (List<Language>)o;

				super.onResult(types);
				listener.onLoaded(types);
			}

			@Override
			public final void onProgressUpdate(final Object[] values) {
				// The values are the two-element arrays published by loadGameTypes: the current
				// step first, then the total.
				final Integer[] data = (Integer[])values;

				super.onProgressUpdate(data);
				listener.onProgress(data[0], data[1]);
			}

			@Override
			public final Object doInBackground(Object[] params) {
				return loadGameTypes();
			}
		}
	}
}
