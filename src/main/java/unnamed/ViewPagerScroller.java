/*
 * Swaps a ViewPager's internal scroller for this one through reflection, so page scrolls use a
 * decelerating curve and last at least 600 ms.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public final class ViewPagerScroller extends Scroller {

    private ViewPagerScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public static ViewPagerScroller attach(ViewPager pager) {
        ViewPagerScroller scroller = null;
        try {
            // Relies on ViewPager's private mScroller field. If that field is missing, null is
            // returned, and any reflection failure is swallowed.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scroller = new ViewPagerScroller(pager.getContext(), new DecelerateInterpolator(1f));
            scrollerField.set(pager, scroller);
        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException ignored) {
        }
        return scroller;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        // The larger of 250 and 600 is always 600, so scrolls without a duration take 600 ms.
        super.startScroll(startX, startY, dx, dy, Math.max(250, 600));
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // Requested durations below 600 ms are raised to 600; longer ones are kept.
        super.startScroll(startX, startY, dx, dy, (int)(Math.max(duration / 1.0, 600)));
    }

}
