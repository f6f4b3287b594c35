/*
 * Shows one word's expandable list of groups in a fragment. The data comes from the current game's
 * VocabularyView at the index passed as "arg0". onCreate must run before onCreateView, because it
 * builds the adapter that the list uses. Expanding a group, or clicking a marker button handled by
 * OwnerClickListener, calls flashGroupButton. That method calls model.saveWordFavorite with the
 * group id and false, then swaps the marker icon for 1100 ms; flashingGroups ignores repeats while
 * a flash is running. onDestroy detaches the listener's owner and empties the adapter.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public final class GroupListFragment extends Fragment {

    /**
     * Класс-обработчик нажатия на кнопки
     */
    static final class OwnerClickListener implements View.OnClickListener {

        /**
         * The adapter keeps this listener, but the weak reference still lets the fragment be
         * collected.
         */
        private WeakReference<GroupListFragment> owner;

        public OwnerClickListener(GroupListFragment owner1) {
            owner = new WeakReference<>(owner1);
        }

        public void clearOwner() {
            if (owner != null) {
                owner.clear();
            }
            owner = null;
        }

        @Override
        public void onClick(View view) {
            // Once the fragment is gone, the first click clears the reference, and later clicks do
            // nothing.
            GroupListFragment fragment = owner != null ? owner.get() : null;
            if (fragment != null) {
                // Clickable views carry their group id as an Integer tag.
                int groupPosition = (Integer) view.getTag();
                fragment.flashGroupButton(groupPosition);
            } else {
                clearOwner();
            }
        }
    }

    // fields //
    private ExpandableListView listView;
    /**
     * Stays -1 until onCreate reads the "arg0" argument.
     */
    private int fragmentIndex = -1;
    private OwnerClickListener clickHandler;
    /**
     * Group ids whose marker is showing the active icon. A repeat flash is ignored until the
     * delayed reset removes the id.
     */
    private Set<Integer> flashingGroups;
    private HtmlExpandableAdapter adapter;
    private VocabularyView controller = null;

    // private //
    /**
     * Помигивание кнопки группы
     */
    private void flashGroupButton(final int groupId) {
        // нельзя помигать на стоящей группе!
        if (flashingGroups.contains(groupId)) return;
        controller.model.saveWordFavorite(groupId, false);
        // Finds the view tagged with the group id. If it is not the button itself, the marker
        // child inside it is used.
        View v = listView.findViewWithTag(groupId);
        ImageButton button;

        if (v instanceof ImageButton) {
            button = (ImageButton) v;
        } else {
            button = (ImageButton) v.findViewById(R.id.adktr_marker_view);
        }

        if (button != null) {
            button.setImageResource(R.drawable.ic_marker_active);
            final ImageButton innerButton = button;
            // запоминаем
            flashingGroups.add(groupId);
            // The Handler posts to the current thread's looper. After 1100 ms it restores the
            // normal icon and allows the group to flash again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // back
                    innerButton.setImageResource(R.drawable.ic_marker);
                    flashingGroups.remove(groupId);
                }
            }, 1100);
        }
    }

    /**
     * Создание
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        fragmentIndex = args.getInt("arg0");
        // Takes the running game's view from global state. The word at fragmentIndex supplies the
        // tag passed to the adapter.
        VocabularyView intent = (VocabularyView) AppGlobal.getInstance().gameSettings.currentGame.game;
        controller = intent;
        clickHandler = new OwnerClickListener(this);
        Word index = intent.getItem(fragmentIndex);
        adapter = new HtmlExpandableAdapter(getActivity(), intent.model.phonemeData, index.tag, clickHandler);
        flashingGroups = new HashSet<>();
    }

    /**
     * Создание вида.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_list4, container, false);
        listView = (ExpandableListView) contentView.findViewById(R.id.base_fragment_list2);
        listView.setAdapter(adapter);
        // Returning false keeps the list's default expand and collapse behavior.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return false;
            }
        });
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {

                if (adapter != null && controller != null) {
                    // Uses the group's id, not its position, so the flash targets the view tagged
                    // with that id.
                    HelpContent.HelpGroup group = (HelpContent.HelpGroup) adapter.getGroup(groupPosition);

                    if (group != null) {
                        int gid = group.id;
                        flashGroupButton(gid);
                    }
                }
            }
        });
        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (clickHandler != null) {
            clickHandler.clearOwner();
        }

        if (adapter != null) {
            // Empties the adapter's data and drops its listener, so nothing still holding the
            // adapter can reach this fragment.
            adapter.groups.clear();
            adapter.children.clear();
            adapter.clickListener = null;
        }

        controller = null;
    }
}
