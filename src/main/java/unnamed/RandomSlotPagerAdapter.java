/*
 * Pages a word list in a ViewPager, adding an optional result card at a random inner slot and an
 * optional store page at the end. toDataPosition maps pager positions to word indexes. Fragments
 * are tracked by weak reference per position so that getFragment can reach live pages. getItem and
 * instantiateItem both stamp each page with its position, word index and listener.
 * notifyDataSetChanged resets the live pages and recomputes the page count from the owner's model.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.Random;

public final class RandomSlotPagerAdapter extends FragmentPagerAdapter {

    private final WeakReference<VocabularyView> owner;
    private final WeakReference<PageFragment.PageListener> listenerRef;
    public final SparseArray<WeakReference<PageFragment>> fragments;
    public final boolean randomEnabled;
    public int randomIndex;
    public boolean specialEnabled;
    public int specialIndex;
    /**
     * Page count, including the extra pages.
     */
    public int count;

    public RandomSlotPagerAdapter(FragmentManager fm, VocabularyView owner, PageFragment.PageListener listener,
            boolean hasRandom, boolean specialEnabled) {
        super(fm);
        this.owner = new WeakReference<>(owner);

        this.count = owner.model.count;
        this.fragments = new SparseArray<>(count);

        this.listenerRef = new WeakReference<>(listener);

        this.randomEnabled = hasRandom;
        if (randomEnabled) {
            // nextInt(count - 2) + 1 puts the random slot between 1 and count - 2, never on the
            // first page; with fewer than three words nextInt throws. For example, 6 words give a
            // slot in 1 to 4 and 7 pages before any special page.
            this.randomIndex = new Random().nextInt(count - 2) + 1;
            count++;
        } else {
            randomIndex = -1;
        }

        this.specialEnabled = specialEnabled;
        if (this.specialEnabled) {
            // This is set after the random increment, so the special page is always the last.
            this.specialIndex = count;
            count++;
        } else {
            specialIndex = -1;
        }
    }

    @Override
    public float getPageWidth(int position) {
        return 1f;
    }

    @Override
    public Fragment getItem(int position) {
        PageFragment page = null;

        WeakReference<PageFragment> weakRef = fragments.get(position);
        if (weakRef != null) {
            page = weakRef.get();
        }

        if (page == null) {
            if (randomEnabled && position == randomIndex) {
                page = new ResultCardFragment();
            } else if (specialEnabled && position == specialIndex) {
                page = new StoreAdFragment();
            }
            // Any other position, or one whose extra kind is switched off, gets a word page.
            if (page == null) {
                page = new WordPageFragment();
            }

            fragments.append(position, new WeakReference<>(page));
        }

        page.position = position;
        page.setListener(listenerRef.get());
        page.wordPosition = toDataPosition(position);

        return page;
    }

    public PageFragment getFragment(int position) {
        WeakReference<PageFragment> weakRef = fragments.get(position);
        return weakRef != null ? weakRef.get() : null;
    }

    public boolean isRandomPosition(int position) {
        return randomEnabled && position == randomIndex;
    }

    public boolean isSpecialPosition(int position) {
        return specialEnabled && position == specialIndex;
    }

    public int toDataPosition(int position) {
        // Extra pages have no word and map to -1. Pages after the random slot shift back by one:
        // with randomIndex 2, page 3 shows word 2. The special page is last, so it needs no shift.
        if (position == specialIndex || position == randomIndex) {
            return -1;
        }

        if (randomEnabled && position >= randomIndex) {
            --position;
        }

        return position;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may return a fragment the FragmentManager already holds without calling
        // getItem. Its position, word index and listener are therefore set again here, and its
        // weak reference is replaced.
        PageFragment fragment = (PageFragment)super.instantiateItem(container, position);
        fragment.position = position;
        fragment.wordPosition = toDataPosition(position);
        fragment.setListener(listenerRef.get());
        fragments.put(position, new WeakReference<>(fragment));
        return fragment;
    }

    @Override
    public void notifyDataSetChanged() {
        VocabularyView owner = this.owner.get();
        if (owner != null) {
            // Reset fragment layout
            for (int i = 0; i < fragments.size(); i++) {
                WeakReference<PageFragment> ref = fragments.valueAt(i);
                if (ref != null && ref.get() != null) {
                    ref.get().reset();
                }
            }
            fragments.clear();
            count = owner.model.count;
            // randomIndex is kept and only the count grows again; the special page moves to the
            // new end.
            if (randomEnabled) {
                ++count;
            }
            if (specialEnabled) {
                specialIndex = count;
                ++count;
            }
            super.notifyDataSetChanged();
        }
    }

}
