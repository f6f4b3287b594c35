/*
 * Wraps another PagerAdapter and forwards every overridden call to it unchanged, so a subclass can
 * override only what it needs to alter. Observer registration and notifyDataSetChanged also go to
 * the wrapped adapter, so a ViewPager attached to this wrapper is in fact observing the delegate,
 * and changes announced through either object reach it.
 */
package unnamed;

import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public class DelegatePagerAdapter extends PagerAdapter {
	/**
	 * Public and final, so the wrapped adapter is fixed for the wrapper's whole life and callers
	 * can reach it directly.
	 */
	public final PagerAdapter delegate;

	/**
	 * Protected, so only subclasses or code in this package create wrappers; the adapter is stored
	 * as given, with no null check.
	 */
	protected DelegatePagerAdapter(PagerAdapter adapter) {
		this.delegate = adapter;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		this.delegate.destroyItem(container, position, object);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		this.delegate.finishUpdate(container);
	}

	@Override
	public int getCount() {
		return this.delegate.getCount();
	}

	@Override
	public int getItemPosition(Object object) {
		return this.delegate.getItemPosition(object);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return this.delegate.getPageTitle(position);
	}

	@Override
	public float getPageWidth(int position) {
		return this.delegate.getPageWidth(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return this.delegate.instantiateItem(container, position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return this.delegate.isViewFromObject(view, object);
	}

	@Override
	public void notifyDataSetChanged() {
		this.delegate.notifyDataSetChanged();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		this.delegate.registerDataSetObserver(observer);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		this.delegate.restoreState(state, loader);
	}

	@Override
	public Parcelable saveState() {
		return this.delegate.saveState();
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		this.delegate.setPrimaryItem(container, position, object);
	}

	@Override
	public void startUpdate(ViewGroup container) {
		this.delegate.startUpdate(container);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		this.delegate.unregisterDataSetObserver(observer);
	}
}
