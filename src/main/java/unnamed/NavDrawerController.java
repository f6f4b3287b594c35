/*
 * Drives a navigation drawer whose list shows one level of a NavItem tree at a time. The
 * constructor builds a root NavItem with id 0, lets the subclass fill it through selectItem, and
 * wraps it in a CachedViewAdapter. setListView hooks that adapter and an ItemClickListener to a
 * ListView, and attachDrawer registers this object as the DrawerLayout's listener. A click
 * resolves the row id through getItem2 and hands the item to the adapter, then either calls
 * onItemSelected or posts handleItemAction, which reports to the weakly held NavDrawerListener and
 * closes or reloads the drawer. Drawer events are passed on to the optional ActionBarDrawerToggle
 * in drawerListener.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract controller that binds a drawer list to a DrawerLayout. Subclasses supply the item tree
 * through getItem2 and selectItem, and drawer events go to an optional ActionBarDrawerToggle and to a
 * weakly held listener.
 */
public abstract class NavDrawerController implements DrawerLayout.DrawerListener, CachedViewAdapter.ViewFactory {
    /**
     * Callbacks the controller delivers to its host; the controller holds the host only weakly, so
     * calls are skipped once the host is collected.
     */
    public interface NavDrawerListener {
        /**
         * Called when the navigation drawer is opened
         */
        void onNavDrawerOpened();

        /**
         * Called when the navigation drawer is closed
         */
        void onNavDrawerClosed();

        /**
         * Receives the fid passed to handleItemAction, which for clicks is the clicked item's id;
         * it is called before the item's action closes or reloads the drawer.
         */
        void onNavDrawerListOptionSelected(int itemId);
    }

    /**
     * Row click handler that holds the controller through a WeakReference, so the ListView's
     * listener does not keep the controller reachable; clicks after the controller is collected do
     * nothing.
     */
    static final class ItemClickListener implements AdapterView.OnItemClickListener {
        public final WeakReference<NavDrawerController> parentRef;
        public ItemClickListener(NavDrawerController parent) {
            this.parentRef = new WeakReference<>(parent);
        }

        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (parentRef != null && parentRef.get() != null) {
                NavDrawerController parent2 = parentRef.get();

                // The adapter row id, narrowed to int, is the argument for getItem2; a null result
                // ignores the click.
                NavItem itemData = parent2.getItem2(((int)id));
                if (itemData != null) {
                    // The boolean from updateData picks the path: false defers handleItemAction to
                    // a posted message, true calls the onItemSelected hook, which is empty here.
                    if (!parent2.adapter.updateData(itemData))
                        parent2.scheduleItemSelection(itemData, view);
                    else
                        parent2.onItemSelected(itemData);
                }
            }
        }
    }

    protected final Context context;
    /**
     * Held weakly so the controller does not keep the host alive; every use checks get() for null
     * first.
     */
    private final WeakReference<NavDrawerListener> listenerRef;
    /**
     * Replaced by reattachListView and set to null by release.
     */
    protected CachedViewAdapter adapter;
    /**
     * Optional toggle; each forwarding call checks it for null except attachDrawer, which calls
     * syncState on it directly, so it must be set before that call.
     */
    public ActionBarDrawerToggle drawerListener;
    private DrawerLayout drawerLayout;
    /**
     * Root of the item tree, with id 0 and no icon; onDrawerClosed and the RELOAD action hand it
     * back to the adapter.
     */
    protected NavItem selectedItem;

    public NavDrawerController(Context context, NavDrawerListener listener) {
        listenerRef = new WeakReference<>(listener);
        this.context = context;
        this.drawerListener = null;

        // The root must be filled by selectItem before the adapter is built on it, so these three
        // steps keep this order; reattachListView repeats them.
        selectedItem = new NavItem(0, "", -1);
        selectItem(selectedItem);
        adapter = new CachedViewAdapter(this, selectedItem);
    }

    @Override
    public View createView(int position, View view, ViewGroup parent, int type) {
        // Inflates only when no recycled view is given; the view type picks one of four layouts.
        if (view == null) { // Inflate
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int layout = -1;
            switch (type) {
                case NavItem.ItemViewType.ITEM_HEADER: layout = R.layout.drawer_item_header; break;
                case NavItem.ItemViewType.ITEM_SIMPLE: layout = R.layout.drawer_item_simple; break;
                case NavItem.ItemViewType.ITEM_SUB: layout = R.layout.drawer_item_sub; break;
                case NavItem.ItemViewType.ITEM_FOOTER: layout = R.layout.drawer_item_footer; break;
            }
            // attachToRoot is false because the list adds the returned row itself.
            view = inflater.inflate(layout, parent, false);
        }

        // Only header rows are bound here, from getItem2(position); other types come back as
        // inflated or recycled, unchanged.
        if (type == NavItem.ItemViewType.ITEM_HEADER) {
            final NavItem itemData = getItem2(position);
            if (itemData == null) {
                // A header position with no item yields a null view.
                view = null;
            } else {
                ImageView cbImage = (ImageView) view.findViewById(R.id.drawer_header_image_view);
                TextView cbTitle = (TextView) view.findViewById(R.id.drawer_header_title);
                ImageView cbImageNext = (ImageView) view.findViewById(R.id.drawer_header_next_image_view);
                cbImage.setImageResource(itemData.iconRes);
                cbTitle.setText(itemData.title);
                cbTitle.setTextColor(AndroidUtils.getCompatColor(context, R.color.f062));

                cbImageNext.setImageResource(R.drawable.ic_drawer_next_enabled_states);
                // INVISIBLE rather than GONE keeps the arrow's space in the layout; the arrow
                // shows only when the item has at least one child.
                cbImageNext.setVisibility(itemData.getChildCount() > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        }

        return view;
    }

    /**
     * Reports fid to the listener, then applies item.action: CLOSE_DRAWER and any unknown value
     * close all drawers, RELOAD hands selectedItem back to the adapter, and NOTHING leaves the
     * drawer as it is. The drawer steps are skipped once release has cleared the layout or
     * adapter.
     */
    public void handleItemAction(int fid, NavItem item) {
        if (listenerRef != null && listenerRef.get() != null)
            listenerRef.get().onNavDrawerListOptionSelected(fid);

        switch (item.action) {
            case NavItem.ItemAction.CLOSE_DRAWER: if (drawerLayout != null) drawerLayout.closeDrawers(); break;
            case NavItem.ItemAction.RELOAD: if (adapter != null) adapter.updateData(selectedItem); break;
            case NavItem.ItemAction.NOTHING: break;
            default: if (drawerLayout != null) drawerLayout.closeDrawers(); break;
        }
    }

    /**
     * Called when the drawer is opened
     */
    @Override
    public void onDrawerOpened(View drawerView) {
        if (drawerListener != null)
            drawerListener.onDrawerOpened(drawerView);

        if (listenerRef != null && listenerRef.get() != null)
            listenerRef.get().onNavDrawerOpened();
    }

    /**
     * Called when the drawer is closed
     */
    @Override
    public void onDrawerClosed(View drawerView) {
        // Hands the root back to the adapter before the toggle and listener hear of the close.
        adapter.updateData(selectedItem);

        if (drawerListener != null)
            drawerListener.onDrawerClosed(drawerView);

        if (listenerRef != null && listenerRef.get() != null)
            listenerRef.get().onNavDrawerClosed();
    }

    public void onItemSelected(NavItem selectedItem) {
    }

    /**
     * Starts over from a fresh root and adapter, dropping the previous adapter's state, and sets
     * only the adapter on the given list; the click handler comes from setListView.
     */
    public void reattachListView(ListView lvDrawer) {
        selectedItem = new NavItem(0, "", -1);
        selectItem(selectedItem);
        adapter = new CachedViewAdapter(this, selectedItem);
        lvDrawer.setAdapter(adapter);
    }

    public final void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The key holds the id stored by saveState, or -1 when absent. Only values above zero
            // are restored, so the root (id 0) and a missing key both leave the adapter as it is;
            // the id is passed to getItem2 as its position argument.
            int ndlPos = savedInstanceState.getInt("siNDLPos", -1);
            if (ndlPos > 0) {
                NavItem selItem = getItem2(ndlPos);
                adapter.updateData(selItem);
            }
        }
    }

    public final void saveState(Bundle outState) {
        // Stores the id of the item the adapter currently shows, which restoreState reads back
        // under the same key.
        outState.putInt("siNDLPos", adapter.data.id);
    }

    /**
     * Registers this controller as listener of the drawer layout and syncs the drawer toggle.
     * @param drawerLayout
     */
    public void attachDrawer(DrawerLayout drawerLayout) {
        // Registers before storing the layout; the syncState call needs drawerListener to be set
        // already.
        drawerLayout.addDrawerListener(this);
        this.drawerLayout = drawerLayout;
        drawerListener.syncState();
    }

    public void setListView(ListView listView) {
        // Each call installs a new click handler bound weakly to this controller, then sets the
        // current adapter.
        listView.setOnItemClickListener(new ItemClickListener(this));
        listView.setAdapter(adapter);
    }

    @Override
    public final void onDrawerSlide(View drawerView, float slideOffset) {
        if (drawerListener != null)
            drawerListener.onDrawerSlide(drawerView, slideOffset);
    }

    /**
     * Drops the adapter, toggle and layout; afterwards the methods that check drawerLayout or
     * drawerListener for null do nothing.
     */
    public void release() {
        adapter = null;
        this.drawerListener = null;
        drawerLayout = null;
    }

    /**
     * Refresh the state of the drawer indicator.
     */
    public final void syncDrawerState() {
        if (drawerListener != null)
            drawerListener.syncState();
    }

    public final boolean isDrawerOpen() {
        // Reports false when no layout is attached.
        return drawerLayout == null ? false : drawerLayout.isDrawerOpen(Gravity.START);
    }

    public final void setDrawerOpen(boolean open) {
        if (drawerLayout != null) {
            if (open) drawerLayout.openDrawer(Gravity.START); else drawerLayout.closeDrawer(Gravity.START);
            // The toggle is resynced after each open, close or lock change so that its indicator
            // matches.
            syncDrawerState();
        }
    }

    public final void setDrawerLocked(boolean lock) {
        if (drawerLayout != null) {
            // Either locks the start drawer closed or unlocks it; it never locks it open.
            drawerLayout.setDrawerLockMode(lock ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
            syncDrawerState();
        }
    }

    /**
     * Handles the home button: goes back to the parent menu if there is one,
     * otherwise toggles the drawer.
     */
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Home first climbs one level in the tree: when the shown item has a parent, the adapter
        // switches to that parent, refreshes and consumes the event without touching the drawer.
        if (item.getItemId() == android.R.id.home) {
            if (adapter.data.parent != null) {
                adapter.data = adapter.data.parent;
                adapter.notifyDataSetChanged();
                return true;
            }
        }
        if (drawerListener != null) {
            ActionBarDrawerToggle toggle = drawerListener;
            // At the top level, with a toggle whose indicator is enabled, home closes a visible
            // drawer unless it is locked open, or else opens it unless it is locked closed; either
            // way the event counts as handled. For example, a hidden drawer in lock mode 1 stays
            // shut and true is still returned.
            if (item != null && item.getItemId() == android.R.id.home && toggle.isDrawerIndicatorEnabled()) {
                int lockMode = drawerLayout.getDrawerLockMode(Gravity.START);
                // lock mode 2: locked open, 1: locked closed
                if (drawerLayout.isDrawerVisible(Gravity.START) && lockMode != 2) {
                    drawerLayout.closeDrawer(Gravity.START);
                } else if (lockMode != 1) {
                    drawerLayout.openDrawer(Gravity.START);
                }
                return true;
            }
        }
        // Other items, and home with no toggle or a disabled indicator, are left to the caller.
        return false;
    }

    /**
     * Fills the given root with the subclass's item tree; called from the constructor and from
     * reattachListView.
     */
    public abstract void selectItem(NavItem selectedItem);
    protected final String getString(int resId){ return context.getString(resId);}
    /**
     * Resolves a list position or row id to an item, or to null; used for clicks, header binding
     * and state restore.
     */
    public abstract NavItem getItem2(int itemPos);

    public void scheduleItemSelection(final NavItem scheduledItem, final View view) {
        // The Handler binds to the calling thread's Looper, so this must run on a thread that has
        // one; the item action then runs on a later pass of that queue, not inside the click.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                NavDrawerController.this.handleItemAction(scheduledItem.id, scheduledItem);
            }
        });
    }

    /**
     * Tree node for the drawer: id, title and icon are fixed, while state (an ItemViewType value),
     * action (an ItemAction value), children and parent can change.
     */
    public static final class NavItem {
        public int state;
        public int action;
        public List<NavItem> children;
        public NavItem parent;
        public final int id;
        public final String title;
        public final int iconRes;

        /**
         * Used for sub rows: id -1, no title or icon, and children left null, unlike the other
         * constructors.
         */
        public NavItem() {
            this.state = ItemViewType.ITEM_SUB;
            this.id = -1;
            this.title = null;
            this.parent = null;
            this.iconRes = 0;
            children = null;
            action = NavItem.ItemAction.CLOSE_DRAWER;
        }

        /**
         * Builds a header with an empty child list and CLOSE_DRAWER as its action.
         */
        public NavItem(int id, String title, int icon) {
            this(id, title, icon, ItemViewType.ITEM_HEADER);
        }

        private NavItem(int id, String title, int icon, int state) {
            this.parent = null;
            this.id = id;
            this.title = title;
            this.iconRes = icon;
            this.state = state;
            children = new ArrayList<>();
            action = NavItem.ItemAction.CLOSE_DRAWER;
        }

        /**
         * A non-zero flag makes a header row, zero a simple row.
         */
        public NavItem(int id, String title, int icon, byte isHeader) {
            this(id, title, icon, isHeader != 0 ? ItemViewType.ITEM_HEADER : ItemViewType.ITEM_SIMPLE);
            children.clear();
            for (int i = 0; i < children.size(); i++)
                children.get(i).parent = this;
        }

        public final int getChildCount() { return children.size(); }
        /**
         * Returns null for any position outside 0 to size-1 instead of throwing.
         */
        public final NavItem getChild(int position) { return position < 0 || position >= children.size() ? null : children.get(position); }

        public static final class ItemViewType {

            public static final int ITEM_HEADER = 1;
            public static final int ITEM_SIMPLE = 2;
            public static final int ITEM_SUB = 3;
            public static final int ITEM_FOOTER = 4;
            private static final int[] ALL = new int[]{ITEM_HEADER, ITEM_SIMPLE, ITEM_SUB, ITEM_FOOTER};

            /**
             * Returns a copy so callers cannot change the shared array; ItemAction.values does the
             * same.
             */
            public static int[] values() {
                return ALL.clone();
            }

            protected ItemViewType() {
            }
        }

        public static final class ItemAction {
            public static final int CLOSE_DRAWER = 1;
            public static final int RELOAD = 2;
            public static final int NOTHING = 3;
            private static final int[] ALL = new int[]{CLOSE_DRAWER, RELOAD, NOTHING};

            public static int[] values() {
                return ALL.clone();
            }

            protected ItemAction() {
            }
        }
    }

}
