/*
 * Supplies pager pages for one game and shares the page fragments with a global cache keyed by
 * game type and page position. A page is taken from the cache first and built through the game
 * only when missing. notifyDataSetChanged refreshes the cached pages before it re-reads the page
 * count.
 */
package unnamed;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

public final class TabPagerAdapter extends FragmentPagerAdapter {
	private final GamePager<?> game;
	/**
	 * Page count read at construction and again only in notifyDataSetChanged, so getCount lags any
	 * change until that call.
	 */
	private int count;

	private final GameCache cache;
	private final Game.GameType key;
	
	public TabPagerAdapter(FragmentManager fm, GamePager<?> game) {
		super(fm);
		this.game = game;
		this.count = this.game.game.getCount();
		this.cache = AppGlobal.getInstance().cacheManager;
		this.key = game.getGameType(); 
	}

	@Override
	public Fragment getItem(int position) {
		GameFragment frag = cache.get2(key, position);
		if (frag == null) {
			frag = game.newPage(position);
			cache.put(key, position, frag);
			// A newly built page is told its state changed once so it starts in sync.
			frag.onStateChanged();
		}
		return frag;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		GameFragment frag = (GameFragment) super.instantiateItem(container, position);
		// The fragment manager may return a fragment it restored rather than one from getItem, so
		// the cache is pointed at the one actually shown.
		cache.put(key, position, frag);
		return frag;
	}

	@Override
	public void notifyDataSetChanged() {
		// only the pages cached for this game type are refreshed
		for (int i = 0; i < (cache.currentType != key ? 0 : cache.entries.size()); i++) {
			GameFragment frag = cache.get2(key, i);
			if (frag != null) {
				frag.onStateChanged();
			}
		}
		count = game.game.getCount();
		super.notifyDataSetChanged();
	}
	
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		super.restoreState(state, loader);
	}
	
	@Override
	public Parcelable saveState() {
		return super.saveState();
	}
}
