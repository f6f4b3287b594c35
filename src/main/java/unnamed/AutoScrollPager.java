/*
 * Runs a word-series pager whose pages are PhonemeGameFragment views over VocabularyView
 * controllers, with paging disabled and square pages sized to the smaller view side. Between
 * onResume and onPause a handler replays the current page's phoneme every 3000 ms. onPause cancels
 * that loop, and release may start a banner ad load after the base cleanup.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

import com.norvotix.base.ui.components.UserViewPager;

/**
 * Пейджер с периодическим воспроизведением звука текущей страницы.
 */
public final class AutoScrollPager extends GamePager<VocabularyView> {
    final Handler handler;
    /**
     * Периодическое воспроизведение для текущей страницы.
     */
    Runnable autoScrollTask;
    /**
     * True only between onResume and onPause. The task checks it, so a run already dispatched
     * after onPause does nothing.
     */
    boolean autoScrolling;

    public AutoScrollPager(int gameType, IndexLoader config) {
        super(gameType, config);
        autoScrolling = false;
        if (pager != null && pager.get() != null)
            pager.get().setEnabled(false);
        handler = new Handler();
        // The task reposts itself only when the current page is found in the cache, so a missing
        // page ends the loop until the next onResume.
        autoScrollTask = new Runnable() {
            @Override
            public final void run() {
                if (pager != null && pager.get() != null && autoScrolling) {
                    // Воспроизведение звука для текущей страницы.
                    PhonemeGameFragment page = (PhonemeGameFragment) getPage(pager.get().getCurrentItem());
                    if (page != null) {
                        // A page that is not resumed gets no sound, but the repost below still
                        // happens, so the loop keeps running.
                        if (page.resumed)
                            page.playPhoneme(page.getCurrentPosition());

                        // Повтор через 3 секунды.
                        handler.postDelayed(autoScrollTask, 3000);
                    }
                }
            }
        };
    }

    @Override
    protected final VocabularyView createState(Context context, int position) {
        return new VocabularyView(this, context, gameType, config, position);
    }

    @Override
    protected final GameFragment<VocabularyView> createFragment() {
        return new PhonemeGameFragment();
    }

    @Override
    public final void attachPager(UserViewPager pager) {
        super.attachPager(pager);
        pager.setPagingEnabled(false);
    }

    @Override
    protected final void computeSize(int viewWidth, int viewHeight) {
        int size = Math.min(viewWidth, viewHeight);
        setPageSize(size, size);
    }

    @Override
    public final void onResume() {
        super.onResume();
        autoScrolling = true;
        // Drops any pending task first so that repeated resumes never stack two loops.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(autoScrollTask, 3000);
        // Only page 0 has its arrows refreshed with false on each resume, whichever page is
        // current.
        PhonemeGameFragment fragment = (PhonemeGameFragment) getPage(0);
        if (fragment != null)
            fragment.updateArrows(false);
    }

    @Override
    public final void onPause() {
        super.onPause();
        autoScrolling = false;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public final void release() {
        super.release();
        // включение рекламы, если баннерная реклама не показана
        BannerAdManager manager = AppGlobal.getInstance().adManager;
        if (manager.adProvider != null && manager.bannerNotShown)
            manager.adProvider.load();
    }
}
