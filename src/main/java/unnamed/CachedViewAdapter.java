/*
 * Lists the children of one NavItem root as adapter rows and hands view creation to a weakly held
 * ViewFactory, so rows come back null once that factory is collected. updateData swaps the root,
 * and notifyDataSetChanged also empties the per-id cache of weak view references that getView
 * fills.
 */
package unnamed;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;

public final class CachedViewAdapter extends BaseAdapter {

    public NavDrawerController.NavItem data;

    private final SparseArray<WeakReference<View>> viewCache;
    private final WeakReference<ViewFactory> factory;

    public CachedViewAdapter(ViewFactory factory, NavDrawerController.NavItem root) {
        this.data = root;
        this.factory = new WeakReference<>(factory);
        this.viewCache = new SparseArray<>();
    }

    public interface ViewFactory {
        View createView(int id, View convertView, ViewGroup parent, int itemViewType);
    }

    /**
     * Accepts the new root only when it has at least one child; otherwise the current rows stay
     * and false is returned.
     */
    public boolean updateData(NavDrawerController.NavItem data) {
        if (data.getChildCount() > 0) {
            this.data = data;
            notifyDataSetChanged();
            return true;
        }
        return false;
    }

    @Override
    public int getCount() {
        return data.getChildCount();
    }

    @Override
    public Object getItem(int position) {
        return data.getChild(position);
    }

    @Override
    public long getItemId(int position) {
        NavDrawerController.NavItem item = data.getChild(position);
        return item != null ? item.id : 0;
    }

    @Override
    public int getItemViewType(int position) {
        NavDrawerController.NavItem item = data.getChild(position);
        // A row's state minus one becomes its view type, and a missing child falls back to the
        // header type, so the types start at zero as BaseAdapter expects.
        return item != null ? item.state - 1 : NavDrawerController.NavItem.ItemViewType.ITEM_HEADER - 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        // The id is narrowed to int because it keys the SparseArray cache and becomes the view's
        // tag.
        int id = (int)getItemId(position);
        if (factory != null && factory.get() != null) {
            view = factory.get().createView(id, convertView, parent,
                    NavDrawerController.NavItem.ItemViewType.values()[getItemViewType(position)]);
        }

        if (view != null) {
            view.setTag(id);
            viewCache.put(id, new WeakReference<>(view));
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return NavDrawerController.NavItem.ItemViewType.values().length;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        viewCache.clear();
    }
}
