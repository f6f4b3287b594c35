/*
 * Loads a word list asynchronously, together with optional extras (sound ids, image ids, per-word
 * stats, phoneme data, favorite status) chosen by a GameConfig. startLoading registers one
 * LoadTask per enabled step and starts the loaders; their callbacks store results, mark steps
 * FINISHED and call checkAllLoaded. checkAllLoaded runs onWordsReady once and then tells
 * StateListeners about completion. Progress reports from each loader are averaged over the
 * registered steps. After loading, images are requested per word and mapped back to word ids for a
 * BitmapListener; stats are kept per word and persisted through notifyListeners; dispose releases
 * sound resources and empties the shared collections.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import unnamed.BackgroundTask.TaskStatus;
import unnamed.Game.GameType;
import unnamed.Game.CategoryType;
import unnamed.Word.WordListUtils;
import unnamed.Word.WordListUtils.LoadWordsTask;
import unnamed.Word.WordListUtils.LoadWordsTask.LoadMode;
import unnamed.Word.WordValueMap;
import unnamed.HelpContent.HelpSource;
import unnamed.WordStat.StatState;
import unnamed.WordStat.WordStatStorage.SaveStatsTask;
import unnamed.WordStore.FilterWordsTask;

public abstract class GameModel implements HelpContent.PhonemeLoadListener,
        FavoriteManager.StatusListener, FavoriteManager.WordListItem,
        Word.WordsListener, WordStat.StatsListener, WordStat.StatErrorListener,
        ImageProvider.ImageListener,
        SoundPoolManager.SoundCallback {

    /**
     * Bookkeeping for one load step. progress holds the last reported percentage, and status moves
     * from PENDING to FINISHED when the step's callback stores its result; computeScore and
     * checkAllLoaded read these.
     */
    public static final class LoadTask<Result> {
        public final LoadStep type;
        public int progress;
        public int status;
        public Result result;

        public LoadTask(LoadStep type) {
            this.type = type;
            this.progress = 0;
            this.status = TaskStatus.PENDING;
            this.result = null;
        }

    }

    public final static class GameMode {
        public static final int SINGLE = 1;
        public static final int MULTIPLE = 2;

        private static final int[] MODES = new int[]{
                SINGLE, MULTIPLE
        };

        protected GameMode() {
        }

    }

    /**
     * Defines tasks that must be executed in order to load all data for the
     * game.
     */
    public enum LoadStep {
        /**
         * for every type of game
         */
        QUERY_DB_FOR_WORDS,


        /**
         * for games that use sound
         */
        LOAD_WORD_SOUND_FILES,

        /**
         * for games that use images
         */
        LOAD_WORD_IMAGE_FILES,

        /**
         * for games that use word stats
         */
        QUERY_DB_FOR_WORDSTATS,


        /**
         * for games that use phoneme data
         */
        PARSE_PHONEMES,

        /**
         * for games that use favorites only mode
         */
        LOAD_FAVORITE_STATUS
    }

    public interface BitmapListener {
        void onImageLoaded(int wordId, Bitmap bmImage);
    }

    public interface StateListener {
        void onLoadProgress(int index);

        void onLoadComplete(boolean success);
    }

    /**
     * Settings read by the GameModel constructor and the load callbacks; flags without a builder
     * setter keep their defaults unless assigned directly.
     */
    public final static class GameConfig {
        public int wordListId = 0;
        public int mode;
        /**
         * if this flag is false, parenthesized suffixes are removed from
         * the loaded words
         */
        public boolean keepParentheses = false;
        public boolean sortByFrequency = false;

        /**
         * a new seed is created if this value is negative
         */
        public int seed = -1;

        public boolean reverse = false;

        public boolean cacheImages = false;
        public boolean offlineMode = false;
        public boolean favoritesOnly = false;

        public Context context = null;
        /**
         * if this flag is true, a pool of sounds is opened
         */
        public boolean useSound = false;
        public int imageWidth = 0;
        public int imageHeight = 0;
        /**
         * if this flag is true, a pool of images is opened
         */
        public boolean useImages = false;

        /**
         * if this flag is true, word stats of a user are retrieved
         */
        public boolean useWordStats = false;

        /**
         * if this flag is true, phoneme data is retrieved
         */
        public boolean usePhonemes = false;

        public boolean shuffle = false;

        public ResourcePack imageWispManager = null;
        public ResourcePack soundWispManager = null;

        /**
         * enableSound and enableImages fetch their ResourcePack from the IndexLoader, so
         * setWispManager must come first; otherwise they throw IllegalStateException.
         */
        public static final class Builder {

            final GameConfig config = new GameConfig();
            private IndexLoader wispManager;

            public Builder(Context context) {
                config.context = context;
                this.wispManager = null;
            }

            public final Builder setSeed(int seed) {
                config.seed = seed;
                return this;
            }

            public final Builder setWordList(int wordListId, boolean sortByFrequency) {
                config.wordListId = wordListId;
                config.sortByFrequency = sortByFrequency;
                return this;
            }

            public final Builder enableSound() {
                if (this.wispManager == null) {
                    throw new IllegalStateException("setWISPManager() not called");
                }
                config.useSound = true;
                config.soundWispManager = this.wispManager.getSource(CategoryType.SOUND);
                return this;
            }

            public final Builder enableWordStats() {
                config.useWordStats = true;
                return this;
            }

            /**
             * This also fixes the image mode: GameModel creates its ImageProvider right away for
             * SINGLE, and only once the words arrive for MULTIPLE.
             */
            public final Builder enableImages(int mode, int width, int height) {
                if (this.wispManager == null) {
                    throw new IllegalStateException("setWISPManager() not called");
                }
                config.useImages = true;
                config.imageWispManager = this.wispManager
                        .getSource(CategoryType.IMAGE);
                config.mode = mode;
                config.imageWidth = width;
                config.imageHeight = height;
                return this;
            }

            public final Builder setCacheImages(boolean value) {
                config.cacheImages = value;
                return this;
            }

            public final Builder setOfflineMode(boolean offlineMode) {
                config.offlineMode = offlineMode;
                return this;
            }

            public final Builder setWispManager(IndexLoader wispManager) {
                if (wispManager == null) {
                    throw new IllegalArgumentException("wispManager cannot be null");
                }
                this.wispManager = wispManager;
                return this;
            }

        }
    }

    /**
     * Assigned in onLoadingWordsFinished to the list the loader delivered; the parenthesis
     * stripping and dispose() change that list in place.
     */
    public List<Word> words;

    public SparseIntArray wordIndex;

    public HelpSource phonemeData;
    /**
     * Receives progress and completion; completion is delivered over a copy, because a listener
     * may remove itself while being notified.
     */
    final List<StateListener> listeners;
    /**
     * Holds one entry per enabled step, filled by createLoadTasks. A step without an entry counts
     * as done in checkAllLoaded and is left out of the progress average.
     */
    private final Map<LoadStep, LoadTask<?>> loadTasks;

    public final GameConfig config;

    private SoundPoolManager soundPlayer;
    private ImageProvider imageLoader;

    /**
     * Provider ids for the whole word list, in word order, built in onLoadingWordsFinished;
     * loadedImageIds keeps the ids reported back through onImagesLoaded.
     */
    private final List<Integer> imageIds;
    private final List<Integer> loadedImageIds;
    /**
     * Keyed by word index in applyWordState and getWordState; null until onStatsLoaded runs.
     */
    SparseArray<WordStat> wordStats;

    /**
     * Latches to true once every registered step has finished; after that, checkAllLoaded does
     * nothing.
     */
    boolean loaded;
    Exception exception;
    /**
     * saveWordIfAllowed plays sound only while this is false.
     */
    boolean ready;
    private boolean disposed;

    int parentId;
    /**
     * converts the specific word ID to the generic imageId that is managed by
     * imageLoader
     */
    private WordValueMap<Integer> wordIdLookup;
    private WordValueMap<Integer> soundIdLookup;
    private long lastStartTime;
    /**
     * True for compound list ids. It selects the special branch of startLoading, skips the stats
     * filter task, and makes onLoadingWordsFinished take stats from the data store.
     */
    private final boolean specialMode;
    private BitmapListener bitmapListener;

    /**
     * doesn't load anything until startLoading() is called
     */
    public GameModel(GameConfig config) {
        this.disposed = false;
        this.wordIdLookup = null;
        this.soundIdLookup = null;
        this.parentId = -1;
        this.bitmapListener = null;

        this.config = config;
        listeners = new ArrayList<>();
        loadTasks = new HashMap<>();

        if (this.config.useSound) {
            this.soundPlayer = new SoundPoolManager();
            // Paired with SoundPlayer.release() in dispose.
            SoundPlayer.init(this.config.context);
        } else {
            this.soundPlayer = null;
        }
        if (this.config.useImages) {
            // SINGLE mode can build the provider with the configured size now; MULTIPLE needs the
            // word count first.
            if (config.mode == GameMode.SINGLE) {
                this.imageLoader = new ImageProvider(this.config.imageWispManager,
                        config.imageWidth, config.imageHeight,
                        config.cacheImages, this.config.offlineMode);
            } else {
                // imageLoader initialized after the words were loaded
                this.imageLoader = null;
            }
            this.imageIds = new ArrayList<>();
            this.loadedImageIds = new ArrayList<>();
        } else {
            this.imageLoader = null;
            this.imageIds = null;
            this.loadedImageIds = null;
        }
        this.wordStats = null;

        this.phonemeData = null;
        this.loaded = false;
        this.exception = null;
        this.ready = false;

        this.specialMode = WordListUtils
                .isCompoundId(this.config.wordListId);
    }

    // average progress over all registered load steps
    private int computeScore(LoadStep step, int percent) {

        // Stores percent for the step if it is registered, then averages progress over all
        // registered steps. Example: with words at 100, sounds at 50 and images at 0, the result
        // is 150 / 3 = 50, sent to every listener. Integer division truncates. loadTasks must not
        // be empty, so progress callbacks are only valid after startLoading has run
        // createLoadTasks.
        int score = 0;

        if (loadTasks.containsKey(step)) {
            loadTasks.get(step).progress = percent;
        }

        for (LoadStep type : LoadStep.values()) {
            score += loadTasks.containsKey(type) ? loadTasks.get(type).progress : 0;
        }

        score /= loadTasks.size();

        for (StateListener listener : listeners) {
            listener.onLoadProgress(score);
        }

        return score;
    }

    private void setSoundIds(List<Integer> soundIds) {

        // Marks the sound step finished with the given ids. A null list leaves soundIdLookup null,
        // which is the path onLoadingWordsFinished takes when words exist.
        if (loadTasks.containsKey(LoadStep.LOAD_WORD_SOUND_FILES)) {
            ((LoadTask<List<Integer>>) loadTasks.get(LoadStep.LOAD_WORD_SOUND_FILES)).result = soundIds;
            loadTasks.get(LoadStep.LOAD_WORD_SOUND_FILES).status = TaskStatus.FINISHED;
        }

        if (soundIds != null) {
            soundIdLookup = new WordValueMap<>(words, soundIds, false);
        } else {
            soundIdLookup = null;
        }

        checkAllLoaded();
    }

    private void requestImages(List<Integer> imageIds) {
        // imageLoader must exist here: from construction in SINGLE mode, and only after the words
        // load in MULTIPLE mode. Loaded bitmaps come back through onImageLoaded.
        imageLoader.cacheImagesAsync(GameModel.this, imageIds);
    }

    private void checkAllLoaded() {
        if (!loaded) {
            boolean allLoaded = true;
            for (LoadStep type : LoadStep.values()) {
                // A step passes when it is not registered or its status is FINISHED; the loop
                // stops at the first pending step.
                allLoaded = allLoaded
                        && (!loadTasks.containsKey(type) || loadTasks
                        .containsKey(type)
                        && loadTasks.get(type).status == TaskStatus.FINISHED);

                if (!allLoaded) {
                    break;
                }
            }

            loaded = allLoaded;

            if (allLoaded) {
                // report full progress, then notify listeners of completion
                for (LoadStep type : LoadStep.values()) {
                    // Pushing 100 for every step makes the average reach 100 before completion;
                    // listeners get one progress call per LoadStep value.
                    computeScore(type, 100);
                }

                // onWordsReady runs before any listener hears onLoadComplete(true), and only once,
                // because loaded now latches.
                onWordsReady();
                // A copy, because a listener removes itself in onLoadComplete.
                for (StateListener listener : new ArrayList<>(listeners)) {
                    listener.onLoadComplete(true);
                }

            }
        }
    }

    @Override
    public final Context getContext() {
        return config.context;
    }

    @Override
    public final void onProgress(int progress) {
        // Phoneme parsing progress fills the PARSE_PHONEMES slot of the average.
        computeScore(LoadStep.PARSE_PHONEMES, progress);
    }

    @Override
    public final void onImageLoaded(int requestId, Bitmap bitmap) {
        // Maps the provider's request id back to a word id through wordIdLookup; ids that cannot
        // be found (wordId -1) are not forwarded.
        if (bitmapListener != null) {
            WordValueMap<Integer> lookup = this.wordIdLookup;
            Integer value = requestId;
            int valueIndex = lookup.values.indexOfValue(value);
            int wordId;
            if (valueIndex < 0) {
                // indexOfValue() compares references, so search again by equality
                wordId = -1;
                for (int i = 0; i < lookup.values.size(); i++) {
                    if (lookup.values.valueAt(i).equals(value)) {
                        wordId = lookup.values.keyAt(i);
                        break;
                    }
                }
            } else {
                wordId = lookup.values.keyAt(valueIndex);
            }
            if (wordId >= 0) {
                bitmapListener.onImageLoaded(wordId, bitmap);
            }
        }
    }

    /**
     * @param nearbyWordIds order of word indices to select the nearby words
     *                      from, or null to use the order of words
     * @param listener      receives loaded bitmaps
     */
    public final void loadWordsAround(final int anchorId, List<Integer> nearbyWordIds, BitmapListener listener) {
        // anchorId must be a word id known to wordIdLookup, which exists only after words have
        // loaded with images enabled.
        if (wordIdLookup.get(anchorId) == null) {
            throw new IllegalArgumentException("invalid wordID: " + anchorId);
        }
        this.bitmapListener = listener;
        final List<Integer> requestIds;

        // In MULTIPLE mode only the anchor's own image is requested.
        if (config.mode == GameMode.MULTIPLE) {
            requestIds = new ArrayList<>(1);
            requestIds.add(wordIdLookup.get(anchorId));
        } else {
            requestIds = new ArrayList<>(4);
            if (nearbyWordIds == null) {
                int indexFound = words.indexOf(WordListUtils.findById(words, anchorId));
                // The window runs from one word before the anchor to three after it, clipped to
                // the list. An anchor at index 0 requests indices 0..3; an anchor at index 10 of
                // 12 words requests 9..11.
                for (int i = Math.max(indexFound - 1, 0); i < Math.min(indexFound + 4, words.size()); i++) {
                    // we only know absolute image ids, so we need to convert again
                    requestIds.add(wordIdLookup.get(words.get(i).wordId));
                }
            } else {
                // nearbyWordIds holds indices into words; the anchor's index is located there and
                // the same window is taken over that order. If the anchor is absent, indexFound is
                // -1 and the first three entries are requested.
                int indexFound = nearbyWordIds.indexOf(words.indexOf(WordListUtils.findById(words, anchorId)));
                for (int i = Math.max(indexFound - 1, 0); i < Math.min(indexFound + 4, nearbyWordIds.size()); i++) {
                    requestIds.add(wordIdLookup.get(words.get(nearbyWordIds.get(i)).wordId));
                }
            }
        }
        requestImages(requestIds);
    }

    /**
     * stores the word state for the current game mode
     */
    final void applyWordState(int wordIndex, StatState state) {
        // wordStats must already be loaded. Entries are created on first use, per word index,
        // under the current list id.
        WordStat wordStat = wordStats.get(wordIndex);
        if (wordStat == null) {
            wordStat = new WordStat(wordIndex, config.wordListId);
            wordStats.put(wordIndex, wordStat);
        }
        wordStat.setStat(getGameMode(), state);
    }

    public final void saveWordFavorite(int wordId, boolean isFavorite) {
        // Only drives the sound backend: both branches stop current playback. Then true plays the
        // word's sound from the configured sound source, and false only prepares it.
        // config.soundWispManager is set by enableSound.
        if (isFavorite) {
            SoundPlayer player = SoundPlayer.getInstance();
            ResourcePack soundPool = config.soundWispManager;
            player.backend.stopPlayback();
            player.backend.playFromSource(soundPool, wordId);
        } else {
            SoundPlayer player = SoundPlayer.getInstance();
            ResourcePack soundPool = config.soundWispManager;
            player.backend.stopPlayback();
            player.backend.prepareSource(soundPool, wordId);
        }
    }

    public final void saveWordIfAllowed(int wordId, boolean force,
                                         boolean isFavorite) {
        // Runs only while ready is false, and then only when the sound preference is on or force
        // is set.
        if (!ready && (AppGlobal.getInstance().preferences.isSoundOn() || force)) {
            saveWordFavorite(wordId, isFavorite);
        }
    }

    public abstract GameType getGameMode();

    /**
     * @return state of the word in the current game mode
     */
    final StatState getWordState(int wordId) {
        final WordStat wordStat = wordStats.get(wordId);
        // Words without a stored stat report WSL_NONE.
        return wordStat == null ? StatState.WSL_NONE : wordStat
                .getStat(getGameMode());
    }

    protected abstract List<Integer> getWordIds();

    final Random createRandomSeed(boolean force) {
        int seed = config.seed;
        Log.i("GameModel", "createRandomSeed >> seed = " + seed);

        // A non-negative configured seed is reused unless force is set. A new time-based seed is
        // written back to config.seed, so later calls without force replay the same sequence.
        // Example: 1,000,000,000 ms gives 1,755,767.
        if (seed < 0 || force) {
            // recreate seed from the current time, limited to 2^23-1
            final Calendar calendar = new GregorianCalendar();
            calendar.setTime(new Date());
            seed = (int) (calendar.getTimeInMillis() % 8388607L);
            Log.i("GameModel", "createRandomSeed >> new seed = " + seed);
            config.seed = seed;
        }
        return new Random(seed);
    }

    final void createLoadTasks() {
        // The word query is always registered; each other step is registered only when its config
        // flag is set. Calling again replaces the entries with fresh PENDING tasks.
        loadTasks.put(LoadStep.QUERY_DB_FOR_WORDS, new LoadTask<>(
                LoadStep.QUERY_DB_FOR_WORDS));

        if (config.useSound) {
            loadTasks.put(LoadStep.LOAD_WORD_SOUND_FILES,
                    new LoadTask<List<Integer>>(
                            LoadStep.LOAD_WORD_SOUND_FILES));
        }

        if (config.useImages) {
            loadTasks.put(LoadStep.LOAD_WORD_IMAGE_FILES,
                    new LoadTask<List<Integer>>(
                            LoadStep.LOAD_WORD_IMAGE_FILES));
        }

        if (config.useWordStats) {
            loadTasks.put(LoadStep.QUERY_DB_FOR_WORDSTATS,
                    new LoadTask<SparseArray<WordStat>>(
                            LoadStep.QUERY_DB_FOR_WORDSTATS));
        }

        if (config.usePhonemes) {
            loadTasks.put(LoadStep.PARSE_PHONEMES, new LoadTask<HelpSource>(
                    LoadStep.PARSE_PHONEMES));
        }

        if (config.favoritesOnly) {
            loadTasks.put(LoadStep.LOAD_FAVORITE_STATUS,
                    new LoadTask<Boolean>(
                            LoadStep.LOAD_FAVORITE_STATUS));
        }
    }

    public void startLoading() {

        lastStartTime = System.currentTimeMillis();
        createLoadTasks();

        if (specialMode) {
            final WordLoader loader = AppGlobal.getInstance().contentManager;
            final int parentId = config.wordListId;
            final GameType gameType = getGameMode();
            // Fixed ids choose which stored states the data store suggestions are filtered by, or
            // load favorites; larger ids load a category. Every path reports back through this
            // model's word callbacks.
            switch (parentId) {
                case 16902:
                    List<StatState> oldmastered = new ArrayList<>();
                    oldmastered.add(StatState.WSL_CORRECT);
                    oldmastered.add(StatState.WSL_WRONG);
                    oldmastered.add(StatState.WSL_LEGACY);
                    loader.dataStore.loadSuggestions(oldmastered, gameType,
                            this);
                    break;
                case 16903:
                    List<StatState> prevWrongs = new ArrayList<>();
                    prevWrongs.add(StatState.WSL_WRONG);
                    loader.dataStore.loadSuggestions(prevWrongs,
                            gameType, this);
                    break;
                case 16904:
                    List<StatState> mastered = new ArrayList<>();
                    mastered.add(StatState.WSL_CORRECT);
                    loader.dataStore.loadSuggestions(mastered,
                            gameType, this);
                    break;
                case 16905:

                    FavoriteManager.loadWords(this, AppGlobal.getInstance().preferences.getDifficulty());

                    break;
                default:
                    // ids from 16926 on select a category
                    if (parentId >= 16926) {
                        final LoadWordsTask loadTask = new LoadWordsTask(
                                this, LoadMode.MODE_BY_CATEGORY);

                        // Example: parentId 16930 loads category 4, with the other two arguments
                        // passed as 1 and -1.
                        loadTask.execute(new Integer[]{parentId - 16926, 1, -1});
                    } else {
                        // fail if parentId was not recognized
                        throw new IllegalArgumentException("unidentified special parentId");
                    }
                    break;
            }
        } else {
            final LoadWordsTask loadTask = new LoadWordsTask(
                    this, LoadMode.MODE_ALL);

            // parentId is -1 here unless it was assigned after construction.
            loadTask.execute(new Integer[]{config.wordListId, 1, parentId});
        }

        // Normal lists get their stats from this filter task; special lists get them inside
        // onLoadingWordsFinished instead.
        if (config.useWordStats && !specialMode) {
            final WordLoader loader = AppGlobal.getInstance().contentManager;
            final FilterWordsTask filter = new FilterWordsTask(
                    this, loader.dataStore.words);

            filter.execute(new Integer[]{config.wordListId});
        }

        if (config.usePhonemes) {
            // Phoneme loading does not wait for the words; it completes through onLoaded.
            final HelpContent.LoadTask loader = new HelpContent.LoadTask(this);

            loader.execute(new Void[0]);
        }

    }

    protected abstract void onImageIdsReady(List<Integer> imageIds);

    /**
     * called when the words have been loaded, before sounds and images are
     * requested
     */
    void onWordsStart() {
    }

    protected abstract void onWordsReady();

    /**
     * progress of loading the images
     */
    @Override
    public final void onLoadProgress(int progress) {
        // Image provider progress fills the LOAD_WORD_IMAGE_FILES slot of the average.
        computeScore(LoadStep.LOAD_WORD_IMAGE_FILES, progress);
    }

    @Override
    public final void onLoadProgress2(int progress) {
        // Stats loading progress fills the QUERY_DB_FOR_WORDSTATS slot.
        computeScore(LoadStep.QUERY_DB_FOR_WORDSTATS, progress);
    }

    /**
     * called after all image ids were loaded
     */
    @Override
    public final void onImagesLoaded(List<Integer> imageIds) {
        if (loadTasks.containsKey(LoadStep.LOAD_WORD_IMAGE_FILES)) {
            ((LoadTask<List<Integer>>) loadTasks.get(LoadStep.LOAD_WORD_IMAGE_FILES)).result = imageIds;
            loadTasks.get(LoadStep.LOAD_WORD_IMAGE_FILES).status = TaskStatus.FINISHED;
        }
        // A null list finishes the step with no loaded ids.
        this.loadedImageIds.clear();
        if (imageIds != null) this.loadedImageIds.addAll(imageIds);

        checkAllLoaded();
    }

    public final void loadWordsByIds(List<Integer> ids, BitmapListener listener) {
        this.bitmapListener = listener;
        final List<Integer> requestIds;

        requestIds = new ArrayList<>(ids.size());

        for (int i = 0; i < ids.size(); i++) {
            // we only know absolute image ids, so we need to convert again
            requestIds.add(wordIdLookup.get(ids.get(i)));
        }

        requestImages(requestIds);
    }

    @Override
    public final void onLoaded(HelpSource phonemeData) {
        // phonemeData may be null, which is what the empty word list path passes.
        if (loadTasks.containsKey(LoadStep.PARSE_PHONEMES)) {
            ((LoadTask<HelpSource>) loadTasks.get(LoadStep.PARSE_PHONEMES)).result = phonemeData;
            loadTasks.get(LoadStep.PARSE_PHONEMES).status = TaskStatus.FINISHED;
        }

        this.phonemeData = phonemeData;
        checkAllLoaded();
    }

    public final void removeListener(StateListener listener) {
        // Removes the first occurrence only; a listener that is not registered is ignored.
        int index = listeners.indexOf(listener);
        if (index >= 0) {
            listeners.remove(index);
        }
    }

    final void notifyListeners(boolean updateOnly) {
        // Persists word stats rather than notifying anyone. The non-null per-word entries go to a
        // SaveStatsTask, and a null list is passed when no stats were loaded.
        if (config.useWordStats) {
            final SparseArray<WordStat> statArray = wordStats;

            // Saves for special lists are never update-only.
            updateOnly = updateOnly && !specialMode;

            final SaveStatsTask task = new SaveStatsTask(this, updateOnly);
            final List<WordStat> stats;
            if (statArray == null) {
                stats = null;
            } else {
                // pass the non-null values of the sparse array
                stats = new ArrayList<>(statArray.size());
                for (int i = 0; i < statArray.size(); i++) {
                    if (statArray.valueAt(i) != null) {
                        stats.add(statArray.valueAt(i));
                    }
                }
            }
            task.execute(new List[]{stats});
        }
    }



    @Override
    public void onPlayingSoundFinished(int word) {
    }


    @Override
    public void onException(Exception exception) {
        // Listeners get onLoadComplete(false) over a copy of the list, so they may unregister
        // while being notified.
        this.exception = exception;
        if (listeners != null) {
            for (StateListener listener : new ArrayList<>(listeners)) {
                listener.onLoadComplete(false);
            }
        }
        if (exception != null) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onLoadingWordsProgress(int progress) {
        computeScore(LoadStep.QUERY_DB_FOR_WORDS, progress);
    }

    @Override
    public void onLoadingWordsFinished(List<Word> loadedWords, SparseIntArray index) {
        ((LoadTask<List<Word>>) loadTasks.get(LoadStep.QUERY_DB_FOR_WORDS)).result = loadedWords;
        loadTasks.get(LoadStep.QUERY_DB_FOR_WORDS).status = TaskStatus.FINISHED;

        this.words = loadedWords;
        this.wordIndex = index;

        if (words != null && words.size() > 0) {
            // Runs before any sound or image work so subclasses see the raw words first.
            onWordsStart();

            // initialize sounds
            if (config.useSound) {
                setSoundIds(null);
            }

            if (config.useImages) {
                if (config.mode == GameMode.MULTIPLE) {
                    final ResourcePack manager = config.imageWispManager;
                    // Example: 20 words with reverse set give a provider sized for 40 images.
                    final int imageCount = words.size()
                            * (config.reverse ? 2 : 1);
                    final int imageWidth = config.imageWidth;
                    final int imageHeight = config.imageHeight;
                    final boolean offlineMode = config.offlineMode;

                    imageLoader = new ImageProvider(manager, imageCount,
                            imageWidth, imageHeight,
                            true, offlineMode);
                }

                // Word ids become provider ids through mapIds, and wordIdLookup keeps the
                // word-to-image mapping used by later requests and by onImageLoaded.
                final List<Integer> wordIdList = WordListUtils.toIdList(words, config.reverse);
                imageIds.clear();
                imageIds.addAll(imageLoader.mapIds(wordIdList));
                wordIdLookup = new WordValueMap<>(loadedWords, imageIds, config.reverse);

                // SINGLE mode fetches only the first image here; later ones are requested through
                // loadWordsAround or loadWordsByIds. MULTIPLE caches all images at once.
                if (config.mode == GameMode.SINGLE) {
                    // request only the first image
                    if (!imageIds.isEmpty()) {
                        requestImages(imageIds.subList(0, 1));
                    } else {
                        requestImages(imageIds);
                    }
                } else {
                    imageLoader.cacheImagesAsync(this, imageIds);
                }
            }

            // remove parenthesized suffixes
            if (!config.keepParentheses) {
                for (Word word : words) {
                    // Keeps only the text before the first " (", so "house (noun)" becomes
                    // "house"; translations are cut the same way.
                    int indexOfParens = word.word.indexOf(" (");
                    if (indexOfParens >= 0) {
                        word.word = word.word.substring(0, indexOfParens);
                    }

                    indexOfParens = word.translation.indexOf(" (");
                    if (indexOfParens >= 0) {
                        word.translation = word.translation.substring(0, indexOfParens);
                    }
                }
            }

            // remove prefixes
            if (config.sortByFrequency) {
                for (Word word : words) {
                    word.stripPrefix();
                }
            }

            if (specialMode) {
                // Special lists are not filtered by list id, so the stored stats of these words
                // stand in.
                final WordLoader loader = AppGlobal.getInstance().contentManager;
                onStatsLoaded(loader.dataStore.selectWords(words));
            }

            // load the favorite status of the words
            if (config.favoritesOnly) {
                AppGlobal.getInstance();
                // The favorites step completes through onFavoritesLoaded.
                FavoriteManager.loadFavoriteStatus(this, loadedWords);
            }

            // May already finish loading here if every other registered step has completed.
            checkAllLoaded();
        }
        else {
            // With no words, every enabled step is completed with an empty or null result, so
            // onWordsReady still runs and listeners still get onLoadComplete(true).
            onWordsStart();
            // complete all other load steps with empty results
            if (config.useSound) {
                setSoundIds(new ArrayList<Integer>());
            }
            if (config.useImages) {
                onImagesLoaded(new ArrayList<Integer>());
            }
            if (config.useWordStats) {
                onStatsLoaded(new SparseArray<WordStat>());
            }
            if (config.usePhonemes) {
                onLoaded(null);
            }
            if (config.favoritesOnly) {
                onFavoritesLoaded();
            }
            checkAllLoaded();
        }

    }

    /**
     * Updates wordStats from db
     *
     * @param dataset
     */
    @Override
    public final void onStatsLoaded(SparseArray<WordStat> dataset) {

        // add an entry for the current game mode
        final int gameMode = getGameMode().ordinal();
        // Appends one extra entry, keyed by the game mode's ordinal, holding the user's pack count
        // for this list (0 when the list has no stats). It is stored in the same array as the
        // per-word entries.
        final PlayerStats listInfo = AppGlobal.getInstance().lessonManager.userStats.get(config.wordListId);
        final int count = listInfo == null ? 0 : listInfo.packCounts(getGameMode());
        dataset.append(gameMode, new WordStat(gameMode, config.wordListId, count));

        if (loadTasks.containsKey(LoadStep.QUERY_DB_FOR_WORDSTATS)) {
            ((LoadTask<SparseArray<WordStat>>) loadTasks.get(LoadStep.QUERY_DB_FOR_WORDSTATS)).result = dataset;
            loadTasks.get(LoadStep.QUERY_DB_FOR_WORDSTATS).status = TaskStatus.FINISHED;
        }

        this.wordStats = dataset;
        checkAllLoaded();
    }

    @Override
    public void onUpdateFavoriteStatusFinished() {

    }

    @Override
    public final void onFavoritesLoaded() {
        if (loadTasks.containsKey(LoadStep.LOAD_FAVORITE_STATUS)) {
            ((LoadTask<Boolean>) loadTasks.get(LoadStep.LOAD_FAVORITE_STATUS)).result = true;
            loadTasks.get(LoadStep.LOAD_FAVORITE_STATUS).status = TaskStatus.FINISHED;
        }

        checkAllLoaded();
    }

    public final void dispose() {
        // Repeated calls do nothing.
        if (!disposed) {

            disposed = true;

            // Removing from the end keeps the remaining indices valid while the list shrinks.
            for (int i = listeners.size() - 1; i >= 0; i--) {
                removeListener(listeners.get(i));
            }

            bitmapListener = null;

            if (config.useImages) {
                imageIds.clear();

                imageLoader = null;
            }

            if (config.useSound) {
                // soundPlayer is non-null whenever useSound is set, because the constructor
                // creates it.
                soundPlayer.release();
                soundPlayer = null;

                SoundPlayer.release();
            }

            if (words != null) {
                // This is the loader's list, also held as the word task's result, so it is emptied
                // for every holder of that reference.
                words.clear();
            }

            if (wordStats != null) {
                wordStats.clear();
            }

            if (phonemeData != null) {
                phonemeData.groups.clear();
                phonemeData.phonemes.clear();
                phonemeData.samples.clear();
                phonemeData.phonemesByChar.clear();
            }
        }
    }
}
