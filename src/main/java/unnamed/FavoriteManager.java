/*
 * Keeps the favourite words in memory as a SparseArray of SavedEntry keyed by word id, and mirrors
 * changes into the FavoriteStats table through background tasks. A word's hidden flag carries its
 * favourite state: true inserts a row and false deletes it. updateFavorite edits the map at once
 * and then queues the database write; the initialized flag keeps the constructor's seeding from
 * writing back. Static helpers start tasks that batch-mark favourites, load favourite words for a
 * level, or copy in-memory state onto word objects.
 */
package unnamed;

import android.content.Context;
import android.database.SQLException;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public final class FavoriteManager {
  /**
   * Unmarked entries can stay in the map with enabled false, so readers check enabled rather than
   * presence alone.
   */
  public SparseArray<SavedEntry> favorites;
  private boolean initialized;
  public static final class SaveTask extends BackgroundTask<Word, Integer, List<Word>> {
    private final SaveListener listener;
    public SaveTask(SaveListener listener) {
      this.listener = listener;
    }

    private List<Word> saveWords(Word... words) {
      StatsDatabase db = StatsDatabase.getInstance((Context) null);
      List<Word> list = new ArrayList<Word>(words.length);
      Collections.addAll(list, words);
      // Progress goes to 10 before the write and to 100 after it, whatever the outcome.
      this.publishProgress(10);
      try {
        db.open();
        db.markFavorites(list);
        db.release();
      } catch (SQLException ex) {}
      this.publishProgress(100);
      return list;
    }

    @Override
    public final List<Word> doInBackground(Word... params) {
      return this.saveWords(params);
    }

    @Override
    public final void onFailed(Exception exception) {
      super.onFailed(exception);
      if (this.listener != null)
        this.listener.onException(exception);
      else
        exception.printStackTrace();
    }

    @Override
    public final void onProgressUpdate(Integer... values) {
      super.onProgressUpdate(values);
    }

    @Override
    public final void onResult(List<Word> result) {
      super.onResult(result);
      this.listener.onSaved();
    }
  }

  static final class FavoriteUpdateTask extends BackgroundTask<Word, Integer, Boolean> {
    private final WordListItem listener;

    public FavoriteUpdateTask(WordListItem listener) {
      this.listener = listener;
    }

    private Boolean updateDb(Word... wordArr) {
      // Only the first word is written; its hidden flag picks either an insert of its id and level
      // or a delete of its id.
      Word word = wordArr[0];
      StatsDatabase db = StatsDatabase.getInstance((Context) null);
      this.publishProgress(10);
      try {
        db.open();
        String sql = word.hidden
            ? StatsDatabase.bindArgs("INSERT INTO    FavoriteStats(WordID, Difficulty) VALUES(?, ?)",
                new String[]{Integer.toString(word.wordId), Integer.toString(word.level)})
            : StatsDatabase.bindArgs("DELETE FROM FavoriteStats WHERE WordID = ?",
                new String[]{Integer.toString(word.wordId)});
        // The statement runs in a transaction; if it throws, setTransactionSuccessful is skipped
        // and endTransaction rolls it back.
        db.dbHelper.getWritableDatabase().beginTransaction();
        try {
          db.dbHelper.getWritableDatabase().execSQL(sql);
          db.dbHelper.getWritableDatabase().setTransactionSuccessful();
        } catch (SQLException se) {
        } finally {
          db.dbHelper.getWritableDatabase().endTransaction();
        }
        db.release();
      } catch (SQLException ex) {}
      this.publishProgress(100);
      return word.hidden;
    }

    @Override
    public final Boolean doInBackground(Word... params) {
      return this.updateDb(params);
    }

    @Override
    public final void onFailed(Exception exception) {
      super.onFailed(exception);
      if (this.listener != null)
        this.listener.onException(exception);
      else
        exception.printStackTrace();
    }

    @Override
    public final void onProgressUpdate(Integer... values) {
      super.onProgressUpdate(values);
    }

    @Override
    public final void onResult(Boolean result) {
      super.onResult(result);
      if (this.listener != null)
        this.listener.onUpdateFavoriteStatusFinished();
    }
  }

  public static interface SaveListener {
    void onException(Exception exception);
    void onSaved();
  }

  public static interface WordListItem {
    void onException(Exception exception);
    void onUpdateFavoriteStatusFinished();
  }

  public static interface StatusListener {
    void onFavoritesLoaded();
  }

  /**
   * initialized stays false while seeding, so the initial words are only put in the map and not
   * written back to the database.
   */
  public FavoriteManager(List<Word> initialFavorites) {
    favorites = new SparseArray<>();
    initialized = false;
    this.addWords(initialFavorites);
    initialized = true;
  }

  public final List<SavedEntry> mergeFavorites(SparseArray<SavedEntry> entries) {
    final List<SavedEntry> added = new ArrayList<>();

    if (entries != null) {
      // For each incoming entry, an unknown index is stored only if enabled but is reported either
      // way. A known index with an enabled entry is skipped. A known index with a disabled entry
      // disables and removes the local entry, which is then reported in its place.
      for (int i = 0; i < entries.size(); i++) {
        SavedEntry entry = entries.valueAt(i);
        SavedEntry prevEntry = this.favorites.get(entry.index);
        if (prevEntry == null) {
          if (entry.enabled)
            this.favorites.put(entry.index, entry);
          added.add(entry);
        } else {
          if (entry.enabled)
            continue;
          prevEntry.enabled = false;
          this.favorites.remove(prevEntry.index);
          entry = prevEntry;
          added.add(entry);
        }
      }
      // Each reported entry is written through updateFavorite with hidden set from enabled, so
      // enabled entries are inserted and disabled ones deleted; updateFavorite also puts a
      // disabled entry back into the map for removed indexes.
      if (this.initialized)
        for (SavedEntry entry : added) {
          Word word = new Word(entry.index, 0, "", "", entry.count, false, true);
          word.hidden = entry.enabled;
          this.updateFavorite(null, word);
        }
    }
    return added;
  }

  public final void addWords(List<Word> list) {
    if (list != null) {
      List<Word> added;
      added = new ArrayList<Word>();
      // An unknown id is added and reported; a known id is removed and reported only when the word
      // is not marked; a known marked word is left alone.
      for (Word word : list)
        if (this.favorites.get(word.wordId) == null) {
          this.favorites.put(word.wordId, new SavedEntry(word.wordId, word.level));
          added.add(word);
        } else if (!word.hidden) {
          this.favorites.remove(word.wordId);
          added.add(word);
        }
      // Once initialized, each reported word goes through updateFavorite, whose hidden flag
      // decides between insert and delete; an unknown unmarked word therefore ends up in the map
      // as a disabled entry.
      if (this.initialized)
        for (Word word : added)
          this.updateFavorite(null, word);
    }
  }

  public final void updateFavorite(WordListItem listener, Word word) {
    // The map changes immediately, while the database write runs later on the task, and the
    // listener, if any, hears when it finishes.
    SavedEntry entry = this.favorites.get(word.wordId);
    if (entry == null)
      this.favorites.put(word.wordId, new SavedEntry(word.wordId, word.level, word.hidden));
    else
      entry.enabled = word.hidden;
    new FavoriteUpdateTask(listener).execute(word);
  }

  static final class WordLoadTask extends BackgroundTask<Integer, Integer, List<Word>> {
    private final Word.WordsListener listener;
    private final int level;

    public WordLoadTask(Word.WordsListener listener, int level) {
      this.listener = listener;
      this.level = level;
    }

    private static List<Word> selectWords(Set<Integer> filter, int maxCount) {
      WordDatabase db = WordDatabase.getInstance(null);
      db.open();
      List<Word> list = db.loadMediaByIds(filter, true, false, true);
      // Words loaded by id are the favourites, so each is flagged; padding words added below are
      // not flagged here.
      for (Word word : list)
        word.hidden = true;
      // A list of one to three favourites is padded to four with words from the first word's
      // category whose ids are not favourites; an empty list gets no padding.
      if (list.size() > 0 && list.size() < 4) {
        List<Word> list2 = db.loadMedia(list.get(0).category, true, false);
        for (int i = 0; i < list2.size() && list.size() < 4; i++) {
          Word word = list2.get(i);
          if (!filter.contains(word.wordId))
            list.add(word);
        }
      }
      db.close();
      // Over the limit, the list is shuffled and cut: 120 favourites at difficulty 2 give 75
      // random words. A limit of 0 from an unknown difficulty empties any non-empty list.
      if (list.size() > maxCount) {
        AndroidUtils.shuffle(list, new Random());
        list = list.subList(0, maxCount);
      }
      return list;
    }
    @Override
    public final List<Word> doInBackground(Integer... params) {
      this.publishProgress(1);
      int maxCount;
      // Difficulties 1, 2 and 3 cap the result at 50, 75 and 100 words.
      switch (AppGlobal.getInstance().preferences.getDifficulty()) {
        case 1: maxCount = 50; break;
        case 2: maxCount = 75; break;
        case 3: maxCount = 100; break;
        default: maxCount = 0; break;
      }
      int level = this.level;
      Set<Integer> filter = new HashSet<>();
      StatsDatabase db = StatsDatabase.getInstance((Context) null);
      db.open();
      List<Integer> favorites = db.getFavoriteWordIds(level);
      db.release();
      filter.addAll(favorites);
      this.publishProgress(50);
      List<Word> list = selectWords(filter, maxCount);
      this.publishProgress(100);
      return list;
    }
    @Override
    public final void onFailed(Exception exception) {
      super.onFailed(exception);
      if (this.listener != null)
        this.listener.onException(exception);
    }

    @Override
    public final void onProgressUpdate(Integer... values) {
      super.onProgressUpdate(values);
      this.listener.onLoadingWordsProgress(values[0]);
    }

    @Override
    public final void onResult(List<Word> result) {
      super.onResult(result);
      this.listener.onLoadingWordsFinished(result, null);
    }
  }

  public static final void saveWords(SaveListener listener, List<Word> words) {
    SaveTask task = new SaveTask(listener);
    // The list is copied into an array because execute takes the words as varargs.
    Word[] temp = new Word[words.size()];
    for (int i = 0; i < words.size(); i++)
      temp[i] = words.get(i);
    task.execute(temp);
  }

  /**
   * Sets each word's hidden flag (the favourite flag) from the favourites held in memory by the
   * app's word loader, then reports to the listener.
   */
  public static final void loadFavoriteStatus(StatusListener listener, List<Word> words) {
    FavoriteManager manager = AppGlobal.getInstance().contentManager.wordList;
    for (Word word : words) {
      // With no manager, every word comes out unmarked; an entry unmarked earlier still sits in
      // the map with enabled false and also counts as unmarked.
      SavedEntry entry = manager == null ? null : manager.favorites.get(word.wordId);
      word.hidden = entry != null && entry.enabled;
    }
    listener.onFavoritesLoaded();
  }

  public static final void loadWords(Word.WordsListener listener, int level) {
    WordLoadTask task = new WordLoadTask(listener, level);
    task.execute();
  }
}
