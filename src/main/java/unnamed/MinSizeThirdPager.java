/*
 * Builds WriteWordView games shown in MatchViewHolder fragments, with paging disabled on the
 * attached view.
 */
package unnamed;

import android.content.Context;

import com.norvotix.base.ui.components.UserViewPager;

public final class MinSizeThirdPager extends GamePager {

    public MinSizeThirdPager(int gameType, IndexLoader config) {
        super(gameType, config);
    }

    @Override
    protected final BaseGameController createState(Context context, int position) {
        return new WriteWordView(this, context, gameType, config, position);
    }

    @Override
    protected final GameFragment<WriteWordView> createFragment() {
        return new MatchViewHolder();
    }

    @Override
    public final void attachPager(UserViewPager pager) {
        super.attachPager(pager);
        // With paging off, page changes are left to goNext, which calls setCurrentItem on the
        // pager.
        pager.setPagingEnabled(false);
    }

    @Override
    protected final void computeSize(int viewWidth, int viewHeight) {
        // A smaller-side square, so 1080 x 1920 gives 1080 x 1080 pages.
        int size = Math.min(viewWidth, viewHeight);
        setPageSize(size, size);
    }
}
