package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import com.norvotix.base.ui.components.UserViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Функционал цикла серии слов.
 */
public abstract class GamePager<GC extends BaseGameController> implements ViewPager.OnPageChangeListener, ViewPager.PageTransformer {

    /**
     * Settings are read once, at construction; dataSource below is looked up through them and
     * stays null if their data manager is not ready yet.
     */
    private final GameSession controller;
    /**
     * Listeners are held weakly so a screen that registered is not kept alive by the pager;
     * cleared entries are pruned while notifying.
     */
    public final List<WeakReference<GameListener>> listeners;
    /**
     * Номер текущей игры в серии слов.
     */
    public int currentPage;
    /**
     * The page left by the last page change; it is told that it is hidden once scrolling settles.
     */
    int leftPage;
    /**
     * Кэш фрагментов.
     */
    final SparseArray<WeakReference<GameFragment<GC>>> pageCache;
    /**
     * Ширина и высота страницы для вызова UI.
     */
    int pageWidth, pageHeight;
    /**
     * Вью Пейджера.
     * Используется для получения положения скроллинга, перелистывания и получения адаптера.
     */
    public WeakReference<UserViewPager> pager;
    final IndexLoader config;
    public final Word dataSource;
    /**
     * -1 means not set; it is passed to createState as the position.
     */
    public int dataIndex;
    public List<Integer> selectedIds;
    public int startIndex;
    /**
     * Тип игры.
     */
    public final int gameType;
    public boolean paused;
    /**
     * Сцена игры.
     */
    public GC game;
    /**
     * Текущее состояние, для слежки за игрой.
     */
    public PageState state;

    GamePager(int gameType, IndexLoader config) {
        this.controller = AppGlobal.getInstance().gameSettings;
        this.gameType = gameType;
        this.config = config;
        this.listeners = new ArrayList<>();
        this.currentPage = 0;
        this.pageCache = new SparseArray<>();
        this.pageWidth = 0;
        this.pageHeight = 0;
        if (this.controller.dataManager != null)
            this.dataSource = this.controller.dataManager.wordStore.getWord(gameType);
        else
            this.dataSource = null;
        // These "not set" values are copied into the new session by start().
        this.dataIndex = -1;
        this.selectedIds = null;
        this.startIndex = -1;
        this.paused = false;
    }

    /**
     * Создаёт сцену игры.
     * Должен быть переопределён и изменён в зависимости от необходимого класса игры.
     */
    protected abstract GC createState(Context context, int position);

    /**
     * Создаёт фрагмент игры.
     * Должен быть переопределён и изменён в зависимости от необходимого класса игры.
     */
    protected abstract GameFragment<GC> createFragment();

    /**
     * Поддержка дополнительной инициализации пейджера.
     */
    public void attachPager(UserViewPager pager) {

    }

    /**
     * Используется для установки глобальных размеров для страниц.
     *
     * @param viewWidth  Текущая ширина Вью
     * @param viewHeight Текущая высота Вью
     */
    protected abstract void computeSize(int viewWidth, int viewHeight);

    /**
     * Duplicates are rejected by identity; an entry whose referent was already collected never
     * matches.
     */
    public final void addListener(GameListener listener) {
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i).get() == listener) {
                return;
            }
        }
        listeners.add(new WeakReference<>(listener));
    }

    /**
     * Установка размеров страницы.
     */
    final void setPageSize(int width, int height) {
        pageWidth = width;
        pageHeight = height;
    }

    public final void notifyDialogMessage(int stringId, String textStrId, String dateStrId) {
        // Walks by index and steps back after a removal, so the entry that shifts into slot i is
        // not skipped.
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i).get() != null)
                listeners.get(i).get().onShowDialogMessage(stringId, textStrId, dateStrId);
            else
                listeners.remove(i--);
        }
    }

    public final void setInputBlocked(boolean blocked) {
        // Does nothing until start() has created the game and its session exists.
        if (game != null && game.session != null)
            game.session.ready = blocked;
    }

    /**
     * Создаёт сцену игры, если она ещё не создана.
     *
     * @return false, если сцену создать не удалось.
     */
    public final boolean start(LoadingHost host, int viewWidth, int viewHeight) {
        // Only the first call builds the scene; later calls return true without recomputing the
        // page size.
        if (game == null) {
            // The page size is set before the controller is constructed, so it is already in place
            // during construction.
            computeSize(viewWidth, viewHeight);
            try {
                game = createState(host.getApplicationContext(), dataIndex);
                game.session.onImageIdsReady(selectedIds);
                game.session.parentId = startIndex;
            } catch (Exception ex) {
                return false;
            }
            // The load listener and the page state are attached only after creation succeeded.
            game.safeSetAdapter(host);
            state = new PageState(game);
        }
        return true;
    }

    /**
     * Per-game tally of hits, misses and answers; getSize reads the live item count of the
     * controller's session.
     */
    public static final class PageState {
        private final BaseGameController state;
        private long startTime;
        int firstIndex;
        int lastIndex;
        public int hits;
        public int misses;
        public int score;
        final SparseIntArray answers;

        public PageState(BaseGameController state) {
            this.state = state;
            startTime = 0;
            firstIndex = 0;
            lastIndex = 0;
            hits = 0;
            misses = 0;
            score = 0;
            answers = new SparseIntArray();
        }

        public final int getSize() {
            return state.session.words.size();
        }
    }

    /**
     * Слушатель событий игры.
     */
    public interface GameListener {
        /**
         * Прогресс в игре.
         *
         * @param wordIndex  Индекс слова.
         * @param totalWords Общее количество слов.
         */
        void onGameProgress(int wordIndex, int totalWords);

        /**
         * Показ диалогового сообщения.
         *
         * @param msgId   ID сообщения.
         * @param msg     Сообщение.
         * @param details Подробности.
         */
        void onShowDialogMessage(int msgId, String msg, String details);

        /**
         * Вызывается перед окончанием игры.
         */
        void onBeforeGameOver();

        /**
         * Вызывается после окончания игры.
         */
        void onGameOver();
    }

    /**
     * Методы обратного вызова загрузки.
     */
    public interface LoadingHost {
        /**
         * Прогресс загрузки.
         *
         * @param wordIndex  Индекс текущего загрузочного слова.
         * @param totalWords Общее количество слов для загрузки.
         */
        void onLoadingDataProgress(int wordIndex, int totalWords);

        /**
         * Ошибка загрузки.
         *
         * @param exception Exception.
         */
        void onLoadingDataException(Exception exception);

        /**
         * Окончание загрузки.
         */
        void onLoadingDataFinished();

        /**
         * Контекст приложения.
         *
         * @return Контекст.
         */
        Context getApplicationContext();
    }

    public void onResume() {
        paused = true;
    }

    public void onPause() {
        paused = false;
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Requires that start() has created the game and that a pager is attached; neither is checked
     * here.
     */
    @Override
    public final void onPageSelected(int position) {
        leftPage = currentPage;
        currentPage = position;
        game.onPageSelected(pager.get(), position);
        GameFragment<GC> page = getPage(pager.get().getCurrentItem());
        if (page != null) {
            page.onBecomeVisible();
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            GameFragment<GC> page = getPage(leftPage);
            if (page != null && leftPage != currentPage) {
                page.onBecomeHidden();
            }
        }
    }

    /**
     * The fragment is found through the Integer tag on fragment_container; pages without that view
     * or tag are skipped.
     */
    @Override
    public final void transformPage(View page, float position) {
        if (pager != null) {
            ViewPager pager = this.pager.get();
            if (pager != null) {
                View fragmentContainer = page.findViewById(R.id.fragment_container);
                if (fragmentContainer != null && fragmentContainer.getTag() != null) {
                    int tag = (Integer) fragmentContainer.getTag();
                    GameFragment<GC> fragment = getPage(tag);
                    if (fragment != null) {
                        fragment.onPageTransform(page, position);
                    }
                }
            }
        }
    }

    /**
     * Before start() there is no game, so the type is GAMETYPE_INVALID.
     */
    public final Game.GameType getGameType() {
        if (game != null) {
            return game.session.getGameMode();
        }
        return Game.GameType.GAMETYPE_INVALID;
    }

    /**
     * Returns null both when no entry exists and when the cached fragment has been collected.
     */
    public final GameFragment<GC> getPage(int position) {
        WeakReference<GameFragment<GC>> pageRef = pageCache.get(position);
        if (pageRef != null && pageRef.get() != null) {
            return pageRef.get();
        }
        return null;
    }

    /**
     * The page index goes under "ba0"; any code reading these arguments must use the same keys.
     */
    public final GameFragment<GC> newPage(int position) {
        Bundle args = new Bundle();
        args.putInt("ba0", position);
        args.putBoolean("ba1", true);
        GameFragment<GC> fragment = createFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public final List<Integer> getSelectedIds() {
        if (game != null)
            return game.session.getWordIds();
        else
            return null;
    }

    /**
     * Requires a started game; reports 0 words until the controller has loaded.
     */
    public final int getWordCount() {
        return game.loaded ? game.session.words.size() : 0;
    }

    /**
     * onPause runs first so subclasses stop periodic work before the session and caches are
     * released.
     */
    public void release() {
        onPause();
        AppGlobal.getInstance().cacheManager.clear();
        game.session.dispose();
        pageCache.clear();
        if (pager != null && pager.get() != null) {
            pager.get().clearOnPageChangeListeners();
        }
    }

    /**
     * Переходит на следующую страницу (игру).
     */
    public final boolean goNext() {
        ViewPager pager = getPager();
        // The last index is count - 1, so false means either no pager or already on the last page.
        if (pager != null && currentPage < pager.getAdapter().getCount() - 1) {
            pager.setCurrentItem(currentPage + 1, true);
            return true;
        }
        return false;
    }

    /**
     * Возвращает Вью Пейджера.
     */
    public final ViewPager getPager() {
        // A cleared weak reference is dropped here so later checks see a plain null.
        ViewPager pager = null;
        if (this.pager != null) {
            if (this.pager.get() == null) {
                this.pager = null;
            } else {
                pager = this.pager.get();
            }
        }
        return pager;
    }

    /**
     * Order matters: every listener gets onBeforeGameOver, then the level is prepared from state,
     * then onGameOver is sent.
     */
    public final void notifyGameOver() {
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i).get() != null)
                listeners.get(i).get().onBeforeGameOver();
            else
                listeners.remove(i--);
        }

        game.prepareLevel(state);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).get().onGameOver();
        }
    }
}
