/*
 * Runs a multiple-choice game in which each page shows a word's translation and a row of buttons
 * carrying candidate words. The nested plan loads the word list, orders it with a weighted shuffle
 * and draws one seed per page. buildOptions uses that seed, so a page gets the same target and
 * buttons each time it is bound. bindPage fills and tags the buttons, and onButtonClicked records
 * the answer through the base class and remembers it per page, so wrong choices show again on
 * rebind. Images arrive asynchronously and are routed by word id to the page waiting for them.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.widget.Button;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class ChooseWordController extends BaseGameController implements GameModel.BitmapListener {

    /**
     * Same object as session, kept with its concrete type.
     */
    private final ChooseWordPlan plan;

    /**
     * Maps a word id to the page waiting for that word's image; weak references keep a discarded
     * page from being held.
     */
    private final SparseArray<WeakReference<GameFragment2>> pendingViews;
    /**
     * For each page position, maps clicked button ids to whether the click was correct.
     */
    private final SparseArray<SparseBooleanArray> answeredStates;

    public ChooseWordController(GamePager<ChooseWordController> setup, Context context, int wordListId, IndexLoader loader, int seed) {
        // Configures the model with word stats, single-mode images sized to the pager page, sound
        // and the given seed.
        super(setup, new ChooseWordPlan(new GameModel.GameConfig.Builder(context).setWispManager(loader).setWordList(wordListId, false).enableWordStats().enableImages(GameModel.GameMode.SINGLE, setup.pageWidth, setup.pageHeight).setSeed(seed).enableSound().config));
        this.plan = (ChooseWordPlan) session;
        this.pendingViews = new SparseArray<>();
        this.answeredStates = new SparseArray<>();
    }

    @Override
    protected final Word getItem(int index) {
        return !session.loaded ? null : plan.getItemAt(index);
    }

    @Override
    public final void onImageLoaded(int id, Bitmap bitmap) {
        WeakReference<GameFragment2> fragmentRef = pendingViews.get(id);
        if (fragmentRef != null) {
            if (fragmentRef.get() != null) {
                fragmentRef.get().imageView.setImageBitmap(bitmap);
            }
            // The entry is removed after the first image for the id, even when the page is gone.
            pendingViews.delete(id);
        }
    }

    /**
     * options.first is the target's index in words, and options.second holds one word index per
     * button.
     */
    public final void bindPage(GameFragment2 page) {
        Pair<Integer, List<Integer>> options = plan.buildOptions(page.fragmentPosition, page.buttons.size());
        Word word = plan.words.get(options.first);

        page.textView.setText(word.translation);
        pendingViews.put(word.wordId, new WeakReference<>(page));
        plan.loadWordsAround(word.wordId, plan.order, this);

        for (int i = 0; i < page.buttons.size(); i++) {
            Button context = page.buttons.get(i);
            Word word1 = plan.words.get(options.second.get(i));
            context.setText(word1.word);
            context.setId(word1.wordId);
            // The tag marks the correct buttons: the target itself or any word spelled the same
            // way, so duplicate spellings on one page are all accepted.
            context.setTag(word.wordId == word1.wordId || word.word.equals(word1.word) ? true : false);

            Boolean state = null;
            int pos = page.fragmentPosition;
            int id = word1.wordId;
            if (answeredStates.get(pos) != null && answeredStates.get(pos).indexOfKey(id) >= 0) {
                state = answeredStates.get(pos).get(id);
            }
            // Only wrong clicks are restored on rebind; a remembered correct click leaves the
            // button in its default look.
            if (state != null && !state) {
                GameFragment2.setButtonState(context, state);
            }
        }
    }

    /**
     * Returns whether the clicked button was correct. A wrong click is charged to the word of the
     * first button tagged correct, not to the clicked word, so the target is the word marked
     * wrong. The remembered state is keyed by the clicked button's id.
     */
    public final boolean onButtonClicked(GameFragment2 page, Button button) {
        int wordId = button.getId();
        boolean rightAnswer = (Boolean) button.getTag();
        if (!rightAnswer) {
            for (Button context : page.buttons) {
                Boolean tag = (Boolean) context.getTag();
                if (tag != null && tag) {
                    wordId = context.getId();
                    break;
                }
            }
        }

        recordAnswer(wordId, rightAnswer);
        int pos = page.fragmentPosition;
        int id = button.getId();
        if (answeredStates.get(pos) == null) {
            answeredStates.append(pos, new SparseBooleanArray());
        }
        answeredStates.get(pos).put(id, rightAnswer);
        return rightAnswer;
    }

    @Override
    public final void reload() {
        // Cached views and answers belong to the old page order, so they are dropped before the
        // order is rebuilt.
        pendingViews.clear();
        answeredStates.clear();
        super.reload();
    }

    public final void skipPage(GameFragment2 page) {
        Pair<Integer, List<Integer>> options = plan.buildOptions(page.fragmentPosition, page.buttons.size());
        Word word = plan.words.get(options.first);
        // Recomputes the page's target the same way bindPage does, then passes its id on with both
        // flags false.
        plan.saveWordIfAllowed(word.wordId, false, false);
    }

    public static final class ChooseWordPlan extends GameModel {
        static final Game.GameType gameType;

        /**
         * Maps a page position to an index in words; filled by onWordsReady.
         */
        List<Integer> order;
        /**
         * One random seed per page position, drawn in onWordsReady.
         */
        private List<Integer> seeds;
        private List<Integer> weights;
        private Random random;

        public ChooseWordPlan(GameModel.GameConfig config) {
            super(config);
            order = null;
            seeds = null;
            weights = null;
            random = null;
        }

        /**
         * Picks the target of page pos and up to count - 1 distractors; the result is the same for
         * a given pos because the generator is seeded with that page's seed. Distractors are words
         * with a different spelling, and if at most one exists, the first count other indexes are
         * added regardless of spelling. With 10 distinct words and count 4, the nine candidates
         * are shuffled, and the target plus the first three form four options that are shuffled
         * again.
         */
        public final Pair<Integer, List<Integer>> buildOptions(int pos, int count) {
            Random random = new Random(seeds.get(pos));
            // This local list shadows the order field; this.order is the page order.
            List<Integer> order = new ArrayList<>(words.size());
            int index = this.order.get(pos);
            Word word = words.get(index);
            for (int i = 0; i < words.size(); i++) {
                if (i != index && !words.get(i).word.equals(word.word)) {
                    order.add(i);
                }
            }
            if (order.size() <= 1) {
                for (int i = 0, count1 = 0; count1 < count && i < words.size(); i++) {
                    if (i == index) {
                        continue;
                    }
                    order.add(i);
                    ++count1;
                }
            }
            AndroidUtils.shuffle(order, random);
            List<Integer> out = new ArrayList<>(count = Math.min(count, order.size()));
            out.add(index);
            if (order.size() > 1) {
                out.addAll(order.subList(0, count - 1));
            } else {
                // With one candidate or none, the target is added a second time, so the result
                // holds two entries.
                out.add(index);
            }
            AndroidUtils.shuffle(out, random);
            return new Pair<>(index, out);
        }

        @Override
        protected final void onImageIdsReady(List<Integer> ids) {
            // The list given here replaces weights; onWordsReady reuses it when its size matches
            // the word count, and getWordIds returns it.
            weights = ids;
        }

        public final Word getItemAt(int i) {
            return words.get(order.get(i));
        }

        @Override
        protected final void onWordsReady() {
            // Seeds are drawn before any computed weights, so both come from the same seeded
            // sequence in a fixed order.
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
            // When parentId is set and found in the list, its word is swapped onto the first page.
            // For order [3,0,2,1] with the parent at words index 2, positions 0 and 2 swap, giving
            // [2,0,3,1].
            if (parentId != -1) {
                int index = words.indexOf(Word.WordListUtils.findById(words, parentId));
                if (index >= 0) {
                    int idx = order.indexOf(index);
                    if (idx >= 0 && order.size() > 0) {
                        int oldIndex = order.get(0);
                        order.set(0, index);
                        order.set(idx, oldIndex);
                    }
                }
            }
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
            gameType = Game.GameType.GAMETYPE_CHOOSE_WORD;
        }
    }
}
