/*
 * Pairs MatchWordsView controllers with GameActivityHost fragments and calls
 * setPagingEnabled(false) on the attached view. Unlike its sibling pagers, it never gives its
 * pages a real size.
 */
package unnamed;

import android.content.Context;

import com.norvotix.base.ui.components.UserViewPager;

public final class DisabledStartPager extends GamePager<MatchWordsView> {

    public DisabledStartPager(int gameType, IndexLoader config) {
        super(gameType, config);
        if (pager != null && pager.get() != null) {
            pager.get().setEnabled(false);
        }
    }

    @Override
    protected final MatchWordsView createState(Context context, int position) {
        return new MatchWordsView(this, context, gameType, position);
    }

    @Override
    protected final GameFragment<MatchWordsView> createFragment() {
        return new GameActivityHost();
    }

    @Override
    public final void attachPager(UserViewPager pager) {
        super.attachPager(pager);
        pager.setPagingEnabled(false);
    }

    @Override
    protected final void computeSize(int viewWidth, int viewHeight) {
        // Page size is always zero here, whatever the view size. Note that createState also builds
        // the controller without config.
        setPageSize(0, 0);
    }
}
