/*
 * Runs a game in which each page shows a word as a title and a set of cards with images and
 * translations, one of which belongs to that word. The nested plan loads and orders the words and
 * holds one seed per word. buildPage uses the seed of the page's word to choose and shuffle the
 * options, binds them through bindPage, and then refreshes the title. Images are requested for
 * every word on a page and delivered through onImageLoaded to all views waiting for that word id.
 * bindPage reads shownPositions and selectedIds, public per-position state, to keep the title text
 * and the disabled selected cards across rebinds, and reload clears both.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

public final class FindImageController extends BaseGameController implements GameModel.BitmapListener {
    /**
     * Same object as session, kept with its concrete type.
     */
    public final FindImagePlan plan;

    /**
     * Maps a word id to every image view waiting for that word's bitmap; it is a set because one
     * word can fill several slots across pages.
     */
    private final SparseArray<Set<WeakReference<ImageView>>> pendingImages;
    public final SparseIntArray shownPositions;
    public final SparseArray<Set<Integer>> selectedIds;

    public FindImageController(GamePager<FindImageController> setup, Context context, int wordListId, IndexLoader loader, int seed) {
        super(setup,
                new FindImagePlan(new GameModel.GameConfig.Builder(context).setWispManager(loader).setWordList(wordListId, false).enableWordStats().enableImages(GameModel.GameMode.SINGLE, setup.pageWidth, setup.pageHeight).setCacheImages(AppGlobal.getInstance().snapshotClient != BitmapUtils.CacheSize.HIGH).setOfflineMode(AppGlobal.getInstance().snapshotClient == BitmapUtils.CacheSize.HIGH || AppGlobal.getInstance().snapshotClient == BitmapUtils.CacheSize.MEDIUM).enableSound().setSeed(seed).config));
        this.plan = (FindImagePlan) session;
        this.pendingImages = new SparseArray<>();
        this.shownPositions = new SparseIntArray();
        this.selectedIds = new SparseArray<>();
    }

    /**
     * Sets the title to the word whose id the title view currently carries; if any label carries
     * id, the title text and id switch to that label's word. labelViews must have at least as many
     * entries as imageViews, since both lists are indexed alike.
     */
    private void updateTitle(ImageChoiceFragment fragment, int id) {
        fragment.titleView.setText(Word.WordListUtils.findById(plan.words, fragment.titleView.getId()).word);
        for (int i = 0; i < fragment.imageViews.size(); i++) {
            TextView tv = fragment.labelViews.get(i);
            if (tv.getId() == id) {
                fragment.titleView.setText(Word.WordListUtils.findById(plan.words, tv.getId()).word);
                fragment.titleView.setId(tv.getId());
            }

        }

    }


    private void bindPage(ImageChoiceFragment page, Pair<Word, List<Word>> words, boolean init) {
        if (!loaded) {
            return;
        }

        int pos = page.fragmentPosition;

        // The title's id is always the target word's id, even when its text is kept.
        page.titleView.setId(words.first.wordId);

        // The title text is rewritten only on init or for a position not recorded in
        // shownPositions.
        if (init || shownPositions.indexOfKey(pos) < 0) {
            page.titleView.setText(words.first.word);
        }

        for (int i = 0; i < page.imageViews.size(); i++) {
            Word word = words.second.get(i);
            ImageView view = page.imageViews.get(i);
            TextView textView = page.labelViews.get(i);
            View parentView = page.cardViews.get(i);

            // The image, label and card all take the word id, which is how the fragment's lookups
            // and updateTitle match them.
            view.setId(word.wordId);
            textView.setId(word.wordId);
            parentView.setId(word.wordId);
            textView.setText(word.translation);
            Set<Integer> ids = selectedIds.get(pos);
            // A card whose word was selected at this position is shown selected and disabled
            // again.
            if (ids != null && ids.contains(textView.getId())) {
                RippleCardController cs = ImageChoiceFragment.findControllerById(textView, page.cardControllers);
                View card = ImageChoiceFragment.findMatchingView(textView, page.cardViews);
                cs.setSelectedState(page.isEnglish);
                AndroidUtils.setViewEnabled(card, false);
            }
            {
                int wordId = word.wordId;
                List<Word> pageWords = words.second;
                Set<WeakReference<ImageView>> refs = pendingImages.get(wordId);
                if (refs == null) {
                    refs = new HashSet<>(pageWords.size());
                    pendingImages.put(wordId, refs);
                }
                // Registers this view for the word's image, then requests images for every word on
                // the page.
                refs.add(new WeakReference<>(view));
                List<Integer> ids3 = new ArrayList<>(pageWords.size());
                for (int i2 = 0; i2 < pageWords.size(); i2++) {
                    ids3.add(pageWords.get(i2).wordId);
                }
                session.loadWordsByIds(ids3, this);
            }

        }

    }


    /**
     * Builds and binds one page and returns its options, target included. The generator is seeded
     * from the seed of the page's word, so the choice and the final shuffle repeat for the same
     * word. Padding uses the plan's shared generator instead.
     */
    public final List<Word> buildPage(ImageChoiceFragment page, boolean init) {

        int position = page.fragmentPosition;

        FindImagePlan plan = this.plan;

        Random random = new Random(plan.seeds.get(plan.order.get(position)));
        List<Integer> order = new ArrayList<>(plan.words.size());
        for (int i = 0; i < plan.words.size(); i++) order.add(i);
        AndroidUtils.shuffle(order, random);

        List<Word> target = new ArrayList<>(plan.optionCount);

        Word word = plan.words.get(plan.order.get(position));

        target.add(word);
        int j = 1;

        // Walks the shuffled indexes in a circle from the one after the target, taking words whose
        // translation differs, until optionCount options are held or the walk returns to the
        // target. With order [4,1,5,0,3,2], target 0 at offset 3 and optionCount 4, indexes 3, 2
        // and 4 are taken if their translations differ.
        int offset = order.indexOf(plan.order.get(position));
        int index = (offset + 1) % order.size();
        while (j < plan.optionCount && index != offset) {

            Word newWord = plan.words.get(order.get(index));
            if (!newWord.translation.equals(word.translation)) {
                target.add(newWord);
                j++;
            }
            index = (index + 1) % order.size();
        }

        // No word has a different translation, so any words not already present by id are added
        // instead, up to optionCount.
        if (target.size() <= 1) {
            for (int i = 0; target.size() < plan.optionCount && i < plan.words.size(); ++i) {
                if (Word.WordListUtils.findById(target, plan.words.get(i).wordId) == null) {
                    target.add(plan.words.get(i));
                }
            }
        }
        // Short lists are padded by repeating a random entry after the first one, which is the
        // target.
        while (target.size() < plan.optionCount) {
            Word nw = target.get(plan.random.nextInt(target.size() - 1) + 1);
            target.add(nw);
        }

        AndroidUtils.shuffle(target, random);
        Pair<Word, List<Word>> words = new Pair<>(word, target);

        // A null pointer while binding is logged with the page position as context, and the
        // original exception is rethrown.
        try {
            bindPage(page, words, init);
        } catch (NullPointerException e) {
            NullPointerException e2 = new NullPointerException("failed to initialize fragment; pos=" + page.fragmentPosition + "; ");
            e2.initCause(e);
            Analytics.logException(e2, true);
            throw e;
        }

        try {
            // Runs after bindPage, so the title reflects the id that bindPage set.
            updateTitle(page, page.titleView.getId());
        } catch (NullPointerException e) {
            NullPointerException e2 = new NullPointerException("failed to refresh fragment; init=" + init);
            e2.initCause(e);
            Analytics.logException(e2, true);
            throw e;
        }

        return words.second;
    }

    @Override
    protected final Word getItem(int index) {
        if (session.loaded) {
            // Returns null before loading and for out-of-range positions, including the initial
            // -1.
            if (index >= 0 && index < plan.words.size()) {
                return plan.words.get(plan.order.get(index));
            }
        }
        return null;
    }

    @Override
    public final void onImageLoaded(int id, Bitmap bitmap) {
        Set<WeakReference<ImageView>> views = pendingImages.get(id);
        if (views != null) {
            // An empty set is removed on the next delivery for its id.
            if (views.isEmpty()) {
                pendingImages.delete(id);
                return;
            }
            Iterator<WeakReference<ImageView>> it = views.iterator();
            while (it.hasNext()) {
                WeakReference<ImageView> ref = it.next();
                if (ref != null) {
                    // Each waiting view receives the bitmap once and is removed; a collected view
                    // is only logged.
                    it.remove();
                    if (ref.get() != null) {
                        ref.get().setImageBitmap(bitmap);
                    } else {
                        Log.i("GameControllerFindImage", "onImageLoaded >> imageView is null");
                    }
                }
            }
        }
    }

    @Override
    public final void reload() {
        // The per-page caches refer to the old order, so all three are cleared before the base
        // reshuffle.
        pendingImages.clear();
        selectedIds.clear();
        shownPositions.clear();
        super.reload();
    }

    public static final class FindImagePlan extends GameModel {
        public static final Game.GameType gameType;

        /**
         * Number of options per page, 4; buildPage fills each page up to it.
         */
        int optionCount;
        /**
         * One seed per word index, read by buildPage through the page order.
         */
        List<Integer> seeds;
        List<Integer> order;
        private List<Integer> weights;
        /**
         * Shared generator created in onWordsReady; buildPage draws padding from it, so the
         * padding depends on earlier calls.
         */
        Random random;

        public FindImagePlan(GameModel.GameConfig config) {
            super(config);
            optionCount = 4;
            seeds = null;
            order = null;
            weights = null;
            random = null;
        }

        @Override
        protected final void onImageIdsReady(List<Integer> imageIds) {
            // Replaces weights; onWordsReady reuses it when its size matches the word count, and
            // getWordIds returns it.
            weights = imageIds;
        }

        @Override
        protected final void onWordsReady() {
            // Seeds are drawn first, then weights from the word states only when they are missing
            // or the wrong size, and then the order gets a weighted shuffle.
            random = createRandomSeed(false);
            int count = words.size();
            order = new ArrayList<>(count);
            seeds = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                order.add(i);
                seeds.add(random.nextInt());
            }
            if (weights == null || weights.size() != count) {
                weights = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    WordStat.StatState state = getWordState(words.get(i).wordId);
                    weights.add(BaseGameController.pickWeight(state, random));
                }
            }
            AndroidUtils.weightedShuffle(order, weights, random);
        }

        @Override
        public final Game.GameType getGameMode() {
            return gameType;
        }

        @Override
        protected final List<Integer> getWordIds() {
            return weights;
        }

        static {
            gameType = Game.GameType.GAMETYPE_FIND_IMAGE;
        }
    }
}
