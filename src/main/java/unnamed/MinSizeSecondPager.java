/*
 * Builds WriteView games shown in WriteFragment, with paging disabled on the attached view and
 * square pages.
 */
package unnamed;

import android.content.Context;

import com.norvotix.base.ui.components.UserViewPager;

public final class MinSizeSecondPager extends GamePager {

    public MinSizeSecondPager(int gameType, IndexLoader config) {
        super(gameType, config);
    }

    @Override
    protected final BaseGameController createState(Context context, int position) {
        return new WriteView(this, context, gameType, config, position);
    }

    @Override
    protected final GameFragment<WriteView> createFragment() {
        return new WriteFragment();
    }

    @Override
    public final void attachPager(UserViewPager pager) {
        super.attachPager(pager);
        pager.setPagingEnabled(false);
    }

    @Override
    protected final void computeSize(int viewWidth, int viewHeight) {
        // Using the smaller side keeps the square inside the view: 800 x 600 gives 600 x 600
        // pages.
        int size = Math.min(viewWidth, viewHeight);
        setPageSize(size, size);
    }
}
