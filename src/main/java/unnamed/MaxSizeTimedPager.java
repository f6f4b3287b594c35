/*
 * Builds ChooseView games shown through TextChoiceFragment, with paging disabled. Pages are
 * squares that use the same half-size formula as MaxSizePager.
 */
package unnamed;

import android.content.Context;

import com.norvotix.base.ui.components.UserViewPager;

public final class MaxSizeTimedPager extends GamePager {

    public MaxSizeTimedPager(int gameType, IndexLoader config) {
        super(gameType, config);
    }

    @Override
    protected final BaseGameController createState(Context context, int position) {
        ChooseView state = new ChooseView(this, context, gameType, config, position);
        // Every controller made by this variant offers 4 choices per word.
        state.adapter.choiceCount = 4;
        return state;
    }

    @Override
    protected final GameFragment<ChooseView> createFragment() {
        return new TextChoiceFragment();
    }

    @Override
    public final void attachPager(UserViewPager pager) {
        super.attachPager(pager);
        pager.setPagingEnabled(false);
    }

    @Override
    protected final void computeSize(int viewWidth, int viewHeight) {
        // Each axis keeps half its length minus a share cast to int: the width loses 10 percent
        // and the height 20 percent. For 720 x 1280: X = 360 - 72 = 288, Y = 640 - 256 = 384, size
        // 384.
        int textSizeSpaceX = viewWidth / 2 - (int) (viewWidth * 0.1);
        int textSizeSpaceY = viewHeight / 2 - (int) (viewHeight * 0.2);
        int size = Math.max(textSizeSpaceX, textSizeSpaceY);
        setPageSize(size, size);
    }
}
