/*
 * Builds FindImageController games shown through ImageChoiceFragment, with paging disabled and
 * square pages sized from the larger of two shrunken half-dimensions.
 */
package unnamed;

import android.content.Context;

import com.norvotix.base.ui.components.UserViewPager;

/**
 * Игра с максимальным размером квадратного содержимого игры.
 */
public final class MaxSizePager extends GamePager {

    public MaxSizePager(int gameType, IndexLoader config) {
        super(gameType, config);
    }

    @Override
    protected final BaseGameController createState(Context context, int position) {
        return new FindImageController(this, context, gameType, config, position);
    }

    @Override
    protected final GameFragment<FindImageController> createFragment() {
        return new ImageChoiceFragment();
    }

    @Override
    public final void attachPager(UserViewPager pager) {
        super.attachPager(pager);
        pager.setPagingEnabled(false);
    }

    @Override
    protected final void computeSize(int viewWidth, int viewHeight) {
        // Example: a 1000 x 1600 view gives X = 500 - 100 = 400 and Y = 800 - 320 = 480, so the
        // page is 480 x 480. Because of Math.max, the square can exceed the width allowance.
        int textSizeSpaceX = viewWidth / 2 - (int) (viewWidth * 0.1);
        int textSizeSpaceY = viewHeight / 2 - (int) (viewHeight * 0.2);
        int size = Math.max(textSizeSpaceX, textSizeSpaceY);
        setPageSize(size, size);
    }
}
