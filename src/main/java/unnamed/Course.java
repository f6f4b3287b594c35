package unnamed;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The current course (AppGlobal.getInstance().gameSettings.dataManager): its categories (level 1,
 * parent 0), their word lists (level 2, parent = category) and the games (level 3, the same for every
 * word list, ids = game type ordinals), loaded from the WordDatabase, and the category images of the
 * image pack.
 */
public final class Course {

	/** The three levels of the course tree: category, word list, game. */
	public enum LevelMode {
		IS_L1,
		IS_L2,
		IS_L3
	}

	/** Level selection controller of the course; set while the course exists. */
	public static final class Controller {
	}

	public CategoryStore wordStore;
	public Controller controller;

	public Course(Context context, IndexLoader resources) {
		this.wordStore = new CategoryStore(resources);
		this.controller = new Controller();
	}

	/**
	 * Items of the course tree. load() fills it in the background and reports to a
	 * GamePager.LoadingHost; loaded is true once the items are in.
	 */
	public static final class CategoryStore implements Word.WordsListener {
		/** Parent id of the games loaded by WordDatabase.loadWordsWithChildren. */
		private static final int GAMES_PARENT = -2;

		private static final Comparator<Word> BY_ID = new Comparator<Word>() {
			@Override
			public int compare(Word lhs, Word rhs) {
				return lhs.wordId - rhs.wordId;
			}
		};

		private final IndexLoader resources;
		private List<Word> items;
		private WeakReference<GamePager.LoadingHost> host;
		public boolean loaded;

		CategoryStore(IndexLoader resources) {
			this.resources = resources;
			this.items = new ArrayList<>();
			this.loaded = false;
		}

		/** Loads the items under the root (parent 0) and the games. */
		public final void load(GamePager.LoadingHost host) {
			this.host = new WeakReference<>(host);
			this.loaded = false;
			new Word.WordListUtils.LoadWordsTask(this, Word.WordListUtils.LoadWordsTask.LoadMode.MODE_SINGLE)
					.execute(0, 1, -1);
		}

		private static int levelOf(Word item) {
			return item.category == GAMES_PARENT ? 3 : item.category == 0 ? 1 : 2;
		}

		/**
		 * @param parentId the parent item, 0 for all; games (level 3) belong to every word list
		 * @param level 1 categories, 2 word lists, 3 games
		 * @param sorted true to order by ascending id, false for load order
		 */
		public final List<Word> getWords(int parentId, int level, boolean sorted) {
			List<Word> out = new ArrayList<>();
			for (Word item : items) {
				if (levelOf(item) == level && (parentId == 0 || level == 3 || item.category == parentId))
					out.add(item);
			}
			if (sorted)
				Collections.sort(out, BY_ID);
			return out;
		}

		/** @return the item with this id, or null */
		public final Word getWord(int id) {
			return Word.WordListUtils.findById(items, id);
		}

		/** @return the category (parent) of a word list, or -1 for an unknown id */
		public final int categoryOf(int wordListId) {
			Word item = getWord(wordListId);
			return item != null ? item.category : -1;
		}

		/** Shows the image of an item from the image pack. */
		public final void loadImage(int id, ImageView view) {
			InputStream stream = null;
			try {
				stream = resources.getSource(Game.CategoryType.IMAGE).openStream(id);
				if (stream != null)
					view.setImageBitmap(BitmapFactory.decodeStream(stream));
			} catch (IOException e) {
				Log.w("Course", "no image " + id, e);
			} finally {
				if (stream != null)
					try {
						stream.close();
					} catch (IOException ignored) {
					}
			}
		}

		@Override
		public final void onLoadingWordsFinished(List<Word> words, SparseIntArray levels) {
			items = words != null ? words : new ArrayList<Word>();
			loaded = true;
			groupStats();
			if (host != null && host.get() != null)
				host.get().onLoadingDataFinished();
		}

		/**
		 * Groups the word lists' stats (UserProgress) by their category, so that each category's
		 * average is kept; the stats must be loaded.
		 */
		final void groupStats() {
			UserProgress progress = AppGlobal.getInstance().lessonManager;
			if (progress.userStats == null)
				return;
			progress.statGroupIndex = new SparseIntArray();
			progress.groupMembers = new SparseArray<>();
			progress.averages = new SparseArray<>();
			for (Word list : getWords(0, 2, false)) {
				progress.statGroupIndex.put(list.wordId, list.category);
				if (progress.groupMembers.get(list.category) == null) {
					progress.groupMembers.put(list.category, new ArrayList<Integer>());
					progress.averages.put(list.category, new SparseArray<Double>());
				}
				progress.groupMembers.get(list.category).add(list.wordId);
			}
			for (int i = 0; i < progress.userStats.size(); i++)
				progress.updateAverages(progress.userStats.valueAt(i));
		}

		@Override
		public final void onLoadingWordsProgress(int progress) {
			if (host != null && host.get() != null)
				host.get().onLoadingDataProgress(progress, 100);
		}

		@Override
		public final void onException(Exception e) {
			if (host != null && host.get() != null)
				host.get().onLoadingDataException(e);
		}
	}
}
