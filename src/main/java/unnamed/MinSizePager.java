/*
 * Builds ChooseWordController games shown in GameFragment2, with paging disabled on the attached
 * view and square pages.
 */
package unnamed;

import android.content.Context;

import com.norvotix.base.ui.components.UserViewPager;

public final class MinSizePager extends GamePager {

    public MinSizePager(int gameType, IndexLoader config) {
        super(gameType, config);
    }

    @Override
    protected final BaseGameController createState(Context context, int position) {
        return new ChooseWordController(this, context, gameType, config, position);
    }

    @Override
    protected final GameFragment<ChooseWordController> createFragment() {
        return new GameFragment2();
    }

    @Override
    public final void attachPager(UserViewPager pager) {
        super.attachPager(pager);
        pager.setPagingEnabled(false);
    }

    @Override
    protected final void computeSize(int viewWidth, int viewHeight) {
        // The smaller side gives a square that fits both ways: a 1080 x 1920 view gives 1080 x
        // 1080 pages.
        int size = Math.min(viewWidth, viewHeight);
        setPageSize(size, size);
    }
}
