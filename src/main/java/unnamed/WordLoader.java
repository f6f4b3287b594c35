/*
 * Collects two asynchronous loads, word statistics and the word list, and tells a single weakly
 * held listener once both have arrived. onStatsLoaded and onLoadingWordsFinished each set their
 * flag, store or merge their result and call notifyIfReady. The listener therefore hears
 * onRMDataLoaded(null) only when the second load completes. onException clears both flags and
 * passes the exception on.
 */
package unnamed;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class WordLoader implements Word.WordsListener, WordStat.StatsListener {
    private final Context context;
    public boolean dataLoaded;
    public boolean wordsLoaded;
    public FavoriteManager wordList;
    public WordStore dataStore;
    public WeakReference<WordLoaderListener> listener;

    public WordLoader(Context context) {
        this.context = context;
        listener = null;
        dataLoaded = false;
        wordsLoaded = false;
    }

    private void notifyIfReady() {
        // Fires on every call while both flags are set, so data arriving after both loads notifies
        // the listener again.
        if (listener != null && listener.get() != null && dataLoaded && wordsLoaded) {
            listener.get().onRMDataLoaded(null);
        }
    }

    public final SparseArray<WordStat> getSparseData() {
        return dataStore == null ? null : dataStore.words;
    }

    @Override
    public final void onStatsLoaded(SparseArray<WordStat> result) {
        dataLoaded = true;
        storeData(result);
        notifyIfReady();
    }

    public final void addWord(FavoriteManager.WordListItem source, Word word) {
        wordList.updateFavorite(source, word);
    }

    @Override
    public final void onLoadProgress2(int progress) {

    }

    /**
     * A null result makes an empty store; the first result becomes the store, and later ones are
     * merged into it through applyWordUpdates.
     */
    public final void storeData(SparseArray<WordStat> result) {
        if (result == null) {
            dataStore = new WordStore(new SparseArray<WordStat>());
        } else if (dataStore == null) {
            dataStore = new WordStore(result);
        } else {
            dataStore.applyWordUpdates(result);
        }
    }

    @Override
    public final void onException(Exception ex) {
        // Both flags are cleared and the statistics emptied, but wordList is kept, so both loads
        // must finish again before the listener is told.
        dataLoaded = false;
        wordsLoaded = false;
        storeData(null);
        if (listener != null && listener.get() != null) {
            listener.get().onRMDataLoaded(ex);
        }
    }

    @Override
    public final void onLoadingWordsFinished(List<Word> result, SparseIntArray categories) {
        wordsLoaded = true;
        // Same three cases as storeData: null gives an empty list, the first result becomes the
        // list, and later ones are appended.
        if (result == null) {
            wordList = new FavoriteManager(new ArrayList<Word>());
        } else if (wordList == null) {
            wordList = new FavoriteManager(result);
        } else {
            wordList.addWords(result);
        }
        notifyIfReady();
    }

    @Override
    public final void onLoadingWordsProgress(int progress) {

    }

    public interface WordLoaderListener {
        void onRMDataLoaded(Exception ex);
    }
}
