/*
 * Builds and drives a navigation drawer whose entries are a tree of NavItem objects. selectItem
 * fills the tree under the given root with the learning-level group, blog, library, achievements,
 * boost and settings entries, and records each titled entry in itemsById so createView and the
 * click paths can find it by id. setListView inflates one header into the list, binds its progress
 * and sign-in widgets, and routes their clicks through onHeaderClick by an integer tag. Drawer
 * open and close, RELOAD actions and selection changes then call updateHeader and the footer
 * methods. These read AppState settings, progress and sign-in status afresh on each call.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Each entry's integer id is used three ways: as its key in itemsById, as the tag on header
 * buttons, and as the groupId that picks a binding branch in createView.
 */
public final class DrawerMenuAdapter extends NavDrawerController {

    /**
     * Id of the settings group; the drawer footer is shown only while this group is the open
     * parent.
     */
    private static final int GROUP_WORDS = 17;
    /**
     * Parent id that, together with 18, makes the header's loading panel visible.
     */
    private static final int ITEM_DETAILS = 0;

    /**
     * Id given to the item built when any sign-in widget tagged 35 is clicked.
     */
    private static final int GROUP_LIBRARY = 30;

    /**
     * Header click id that is forwarded with action NOTHING, so the drawer stays open.
     */
    private static final int SETTINGS_CREDITS = 38;

    // static //
    private static WeakReference<View> headerViewRef;

    // fields //
    private TextView headerLabel;
    private TextView countText;
    private TextView messageText;
    private TextView statusText;
    private TextView errorText;
    private ProgressBar progressBar;
    private View actionPanel;
    private View detailsContainer;
    private View footerView;
    /**
     * Shown or hidden together with loadingPanel; both stay null until setListView binds the
     * header.
     */
    public View loadingContainer;
    private View loadingPanel;
    private View placeholderView;
    private ImageView avatarImage;
    private ImageView secondaryImage;
    private ImageView progressIcon;
    private ImageView iconButton;
    private ImageView syncIcon;
    /**
     * Weak reference to the boost icon bound in createView for id 32, so the view is not kept
     * alive by this controller.
     */
    public WeakReference<ImageView> toggleIconRef;
    /**
     * Replaced by a new map on every selectItem call; getItem2 reads from it.
     */
    private SparseArray<NavItem> itemsById;

    // ctor //
    public DrawerMenuAdapter(Context context, NavDrawerController.Listener listener) {
        super(context, listener);
    }

    // private //
    private static int getLevelIcon(int level, boolean enabled) {
        // Index 0 maps to resource 0, that is, no icon. Only levels 0 to 3 are valid indexes.
        // Example: getLevelIcon(2, false) returns the disabled school icon.
        int[] activeIcons = { 0, R.drawable.ic_whatshot_white_24dp,
                R.drawable.ic_school_white_24dp, R.drawable.ic_star_white_24dp };
        int[] passiveIcons = { 0, R.drawable.ic_whatshot_white_24dp_disabled,
                R.drawable.ic_school_white_24dp_disabled, R.drawable.ic_star_white_24dp_disabled };

        return enabled ? activeIcons[level] : passiveIcons[level];
    }

    // обработка нажатий на кнопки панелей
    private void onHeaderClick(View view) {
        // Every clickable header view has an Integer tag set in setDrawerLayout (6 to 9) or
        // setListView (31, 35).
        int id = (Integer) view.getTag();
        NavItem item;

        // Level buttons 6 to 9 and id 38 pass through with NOTHING, so the drawer stays open.
        // Sign-in tag 35 is remapped to item 30. Any other tag, such as sync button 31, gets
        // CLOSE_DRAWER.
        switch (id) {
            case 6:
            case 7:
            case 8:
            case 9:
                item = new NavItem(id, null, 0);
                item.action = NavItem.ItemAction.NOTHING;
                break;
            case 35:
                item = new NavItem(GROUP_LIBRARY, null, 0);
                item.action = NavItem.ItemAction.NOTHING;
                break;
            case SETTINGS_CREDITS:
                item = new NavItem(id, null, 0);
                item.action = NavItem.ItemAction.NOTHING;
                break;
            default:
                item = new NavItem(id, null, 0);
                item.action = NavItem.ItemAction.CLOSE_DRAWER;
                break;
        }

        // Goes through this class's override, so id 11 would toggle the switch instead of being
        // forwarded to the base class.
        scheduleItemSelection(item, view);
    }

    // открываем группу уровня
    public final void openLevelGroup() {
        // Looks for the learning group (id 18 in selectItem) among the root's children and opens
        // it. Nothing happens if the root, its children, the group or the adapter is missing.
        if (rootItem != null) {
            NavItem levelItem = null;

            if (rootItem.children != null) {
                for (NavItem child : rootItem.children) {
                    if (child != null && child.id == 18) {
                        levelItem = child;
                        break;
                    }
                }
            }

            if (levelItem != null && adapter != null) {
                adapter.open(levelItem);
            }
        }
    }

    @Override
    protected final void handleItemAction(int groupId, NavItem item) {
        super.handleItemAction(groupId, item);

        // The two footer entries, 33 and 34, carry RELOAD. After the base handling, they refresh
        // the header and hide the footer.
        if (item.action == NavItem.ItemAction.RELOAD) {
            updateHeader();
            hideFooter();
        }
    }

    @Override
    public final void setDrawerLayout(DrawerLayout layout) {
        super.setDrawerLayout(layout);
        // Stays null if the layout has no footer; showFooter and hideFooter then do nothing to it.
        footerView = layout.findViewById(R.id.drawer_footer);

        // обработчик клика
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onHeaderClick(view);
            }
        };

        // Tags 7, 8 and 9 mark the level 1 to 3 buttons and tag 6 marks level 0. All share one
        // listener that ends in onHeaderClick.
        ImageView levelButton1 = (ImageView) layout.findViewById(R.id.drawer_level_1);
        levelButton1.setTag(7);
        levelButton1.setOnClickListener(clickListener);

        ImageView levelButton2 = (ImageView) layout.findViewById(R.id.drawer_level_2);
        levelButton2.setTag(8);
        levelButton2.setOnClickListener(clickListener);

        ImageView levelButton3 = (ImageView) layout.findViewById(R.id.drawer_level_3);
        levelButton3.setTag(9);
        levelButton3.setOnClickListener(clickListener);

        ImageView levelButton0 = (ImageView) layout.findViewById(R.id.drawer_level_0);
        levelButton0.setTag(6);
        levelButton0.setOnClickListener(clickListener);

        headerLabel = (TextView) layout.findViewById(R.id.drawer_footer_title);
        headerLabel.setText(getString(R.string.nav01_total_knowledge));
    }

    @Override
    protected final void selectItem(NavItem nlNavItem) {
        // A fresh map means ids from an earlier build do not remain registered.
        itemsById = new SparseArray<>();

        // ОБУЧЕНИЕ
        int level = AppState.get().settings.getLevel();
        // Group 18 shows the current level in its title and icon. For level 0, getLevelTitle gives
        // "" and the icon resource is 0.
        NavItem learningItem = addTextItem(
                18,                         // id
                getLevelTitle(level),       // заголовок
                getLevelIcon(level, true),  // иконка
                nlNavItem);

        // Footer-style entry with the add icon. Its RELOAD action makes handleItemAction refresh
        // the header.
        addIconItem(33,
                R.string.nav01_menu_learning_common,
                NavItem.ItemViewType.ITEM_FOOTER,
                learningItem).action = NavItem.ItemAction.RELOAD;

        // Уровень 1. Послуживший
        addItem(19,
                R.string.nav01_menu_used,
                getLevelIcon(1, true),
                learningItem).action = NavItem.ItemAction.NOTHING;

        addSeparator(learningItem);

        String txt;
        int allWords;

        // Уровень 2. Выученный
        txt = context.getString(R.string.nav01_menu_learned);
        allWords = AppState.get().settings.getLearnedCount();

        // The learned count is appended only when the count, level and learned flags are all off
        // and the count is positive. Example: 42 learned words gives the caption, a space, then
        // the formatted words string with 42.
        if (!AppState.get().settings.isCountHidden() && !AppState.get().settings.isLevelHidden()
                && !AppState.get().settings.isLearnedHidden() && allWords > 0)
            txt += " " + String.format(context.getString(R.string.nav01_menu_used_words00), allWords);

        addTextItem(20,
                txt,
                getLevelIcon(2, true),
                learningItem).action = NavItem.ItemAction.NOTHING;

        addSeparator(learningItem);

        // Уровень 3. Уверенный
        txt = context.getString(R.string.nav01_menu_sure);
        allWords = AppState.get().settings.getSureCount();

        // Unlike level 2, this check does not look at the learned-hidden flag.
        if (!AppState.get().settings.isCountHidden() && !AppState.get().settings.isLevelHidden() && allWords > 0)
            txt += " " + String.format(context.getString(R.string.nav01_menu_used_words00), allWords);

        addTextItem(21,
                txt,
                getLevelIcon(3, true),
                learningItem).action = NavItem.ItemAction.NOTHING;

        // The blog entry and its separator exist only in the MAIN flavor.
        if (BuildInfo.flavor == BuildInfo.Flavor.MAIN) {
            // ПРОЧЕЕ
            addSeparator(nlNavItem);
            // Вести блог
            addItem(2,
                    R.string.nav01_menu_write,
                    R.drawable.ic_create_white_24dp,
                    nlNavItem).action = NavItem.ItemAction.NOTHING;
        }

        // ПРОЧЕЕ
        addSeparator(nlNavItem);

        // Библиотека
        addItem(37,
                R.string.nav01_menu_our_library,
                R.drawable.ic_collections_white_24dp,
                nlNavItem).action = NavItem.ItemAction.NOTHING;

        addSeparator(nlNavItem);

        // мои достижения
        addItem(1,
                R.string.nav01_menu_my_achievements,
                R.drawable.ic_emoji_events_white_24dp,
                nlNavItem).action = NavItem.ItemAction.NOTHING;

        addSeparator(nlNavItem);

        addItem(32,
                R.string.nav01_menu_just_learn,
                R.drawable.ic_flash_off_white_24dp,
                nlNavItem).action = NavItem.ItemAction.NOTHING;

        // НАСТРОЙКИ
        addSeparator(nlNavItem);
        // The settings group has no action assigned here. Its children are footer entry 34 and
        // entries 4, 3 and 12.
        NavItem settingsGroup = addItem(GROUP_WORDS,
                R.string.nav01_menu_settings,
                R.drawable.ic_settings_white_24dp,
                nlNavItem);

        addIconItem(34,
                R.string.nav01_menu_settings,
                NavItem.ItemViewType.ITEM_FOOTER, settingsGroup).action = NavItem.ItemAction.RELOAD;

        addItem(4,
                R.string.nav01_menu_words,
                R.drawable.ic_language_white_24dp,
                settingsGroup).action = NavItem.ItemAction.NOTHING;

        addSeparator(settingsGroup);

        addItem(3,
                R.string.nav01_menu_multiplayer,
                R.drawable.ic_people_white_24dp,
                settingsGroup).action = NavItem.ItemAction.NOTHING;

        addSeparator(settingsGroup);

        addItem(12,
                R.string.nav01_menu_interface,
                R.drawable.ic_desktop_mac_white_24dp,
                settingsGroup).action = NavItem.ItemAction.NOTHING;
    }

    @Override
    protected final void scheduleItemSelection(NavItem navItem, View view) {
        // Id 11 flips the switch setting and rebinds the row in place. It is not passed to the
        // base class, so no selection or drawer action follows.
        if (navItem.id == 11) {
            boolean current = AppState.get().settings.isSwitchOn();
            AppState.get().settings.setSwitchOn(!current);
            bindSwitchItem(view);
        } else {
            super.scheduleItemSelection(navItem, view);
        }
    }

    @Override
    protected final NavItem getItem2(int i) {
        // Returns null for any id that selectItem did not register, including separators.
        return itemsById.get(i);
    }

    @Override
    public final void refreshListView(ListView listView) {
        super.refreshListView(listView);
        updateHeader();
    }

    @Override
    protected final void onItemSelected(NavItem navItem) {
        super.onItemSelected(navItem);

        // Groups 0 and 18 show the loading panel. Any other group hides it, and only the settings
        // group shows the footer.
        if (navItem.id == ITEM_DETAILS || navItem.id == 18) {
            showLoadingPanel();
        } else {
            hideLoadingPanel();

            if (navItem.id == GROUP_WORDS) {
                showFooter();
            } else {
                hideFooter();
            }
        }
    }

    /**
     * True only when the open parent has a child with id 19. selectItem places 19 inside learning
     * group 18.
     */
    public final boolean hasLevelItem() {
        boolean result = false;

        if (adapter != null) {
            CachedViewAdapter ca = adapter;
            NavItem hit = null;
            for (int i = 0; i < ca.parent.getCount(); i++) {
                NavItem next = ca.parent.getItem(i);
                if (next != null && next.id == 19) {
                    hit = next;
                    break;
                }
            }

            result = hit != null;
        }

        return result;
    }

    @Override
    public final void setListView(ListView listView) {
        // подстраховка
        listView.setAdapter(null);

        // создаем заголовок единожды
        if (listView.getHeaderViewsCount() == 0) {
            // The header is added once per ListView. The static weak reference lets a later call
            // rebind the same header; if that reference has been cleared, the widget binding below
            // is skipped.
            LayoutInflater tag = LayoutInflater.from(listView.getContext());
            View parentView = tag.inflate(R.layout.nav01_grid_item_header, listView, false);
            // Passing false makes the header non-selectable as a list row.
            listView.addHeaderView(parentView, null, false);
            headerViewRef = new WeakReference<>(parentView);
        }

        if (headerViewRef != null && headerViewRef.get() != null) {
            View parentView = headerViewRef.get();

            countText = (TextView) parentView.findViewById(R.id.summary_header_count);
            progressIcon = (ImageView) parentView.findViewById(R.id.summary_header_progress);
            progressBar = (ProgressBar) parentView.findViewById(R.id.summary_header_progress_bar);
            avatarImage = (ImageView) parentView.findViewById(R.id.profile_image);
            secondaryImage = (ImageView) parentView.findViewById(R.id.brush_secondary);
            loadingContainer = parentView.findViewById(R.id.summary_panel_loading_container);
            loadingPanel = parentView.findViewById(R.id.summary_panel_loading);

            // Loads the background art sized to the screen. release clears it again.
            Point maxSize = UiUtils.getScreenSize(context);
            // картинка
            avatarImage.setImageBitmap(BitmapLoader.load(context, R.drawable.samui_art_cloth, maxSize, false));

            // Every sign-in widget below gets tag 35, which onHeaderClick turns into item 30.
            errorText = (TextView) parentView.findViewById(R.id.sign_in_error_text_view);
            messageText = (TextView) parentView.findViewById(R.id.sign_in_text_view);
            statusText = (TextView) parentView.findViewById(R.id.sign_in_status_text_view);
            placeholderView = parentView.findViewById(R.id.sign_in_placeholder_view);
            detailsContainer = parentView.findViewById(R.id.connect_details_box);
            iconButton = (ImageView) parentView.findViewById(R.id.sign_in_icon_button);
            syncIcon = (ImageView) parentView.findViewById(R.id.sync_button);
            actionPanel = parentView.findViewById(R.id.panel_buttons);

            // обработчик клика
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onHeaderClick(view);
                }
            };

            // можно использовать любую кнопку для входа
            errorText.setTag(35);
            errorText.setOnClickListener(clickListener);

            messageText.setTag(35);
            messageText.setOnClickListener(clickListener);

            iconButton.setTag(35);
            iconButton.setOnClickListener(clickListener);

            // кнопка синхронизации
            syncIcon.setTag(31);
            // Tag 31 hits the default branch in onHeaderClick, which closes the drawer.
            syncIcon.setOnClickListener(clickListener);

            statusText.setTag(35);
            statusText.setOnClickListener(clickListener);

            actionPanel.setTag(35);
            actionPanel.setOnClickListener(clickListener);

            // Applies the current sign-in status at once, instead of waiting for the next
            // updateHeader.
            setPanelState(AppState.get().signIn.status);
        }

        super.setListView(listView);
        // Must follow super.setListView, because updateHeader and the check below read
        // adapter.parent.
        updateHeader();

        // проверим состояние группы
        if (adapter.parent.id == GROUP_WORDS)
            showFooter();
    }

    // освобождаем ресурсы
    @Override
    public final void release() {
        // Drops the bitmap that setListView set on the avatar image.
        super.release();

        if (avatarImage != null) {
            avatarImage.setImageBitmap(null);
        }
    }

    @Override
    public final void onDrawerClosed(View drawerView) {
        // Opening and closing both refresh the header and hide the footer. The footer reappears
        // only through onItemSelected or setListView.
        super.onDrawerClosed(drawerView);
        updateHeader();
        hideFooter();
    }

    @Override
    public final void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        updateHeader();
        hideFooter();
    }

    @Override
    public final View createView(int groupId, View convertView, ViewGroup parent, int pos) {
        // The base class creates or reuses the row. The switch below fills it according to the
        // item id passed as groupId.
        View result = super.createView(groupId, convertView, parent, pos);
        final int activeRank = AppState.get().settings.getLevel();

        switch (groupId) {
            case 11:
                bindSwitchItem(result);
                break;
            case 13:
                // Row 13 shows the active level's count, always in the disabled color. Rows 14 to
                // 16 are highlighted only when their level is active.
                bindLevelItem(result, activeRank, false);
                break;
            case 14:
                bindLevelItem(result, 1, activeRank == 1);
                break;
            case 15:
                bindLevelItem(result, 2, activeRank == 2);
                break;
            case 16:
                bindLevelItem(result, 3, activeRank == 3);
                break;
            case 18: {
                // уровень пользователя
                TextView titleText = (TextView) result.findViewById(R.id.drawer_text);
                titleText.setText(getLevelTitle(activeRank));
                break;
            }
            case 19:
                // Rows 19 to 21 are highlighted when their level matches the active rank.
                // bindUnlockItem decides the lock badge.
                bindUnlockItem(result, activeRank == 1, 1);
                break;
            case 20:
                bindUnlockItem(result, activeRank == 2, 2);
                break;
            case 21:
                bindUnlockItem(result, activeRank == 3, 3);
                break;
            case 32: {
                ImageView imgView = (ImageView) result.findViewById(R.id.drawer_icon);
                TextView titleText2 = (TextView) result.findViewById(R.id.drawer_text);
                // The title comes from the registered item. The icon depends on boost time: the
                // flash-on icon when remaining is above 0, otherwise flash-off.
                NavItem item = getItem2(32);
                titleText2.setText(item.title);

                if (AppState.get().boost.remaining > 0) {
                    imgView.setImageResource(R.drawable.ic_flash_on_white_24dp);
                } else {
                    imgView.setImageResource(R.drawable.ic_flash_off_white_24dp);
                }

                // Each rebuild of row 32 replaces the reference with the newest icon view.
                toggleIconRef = new WeakReference<>(imgView);
                break;
            }
            case 33:
            case 34: {
                ImageView imgView = (ImageView) result.findViewById(R.id.drawer_icon);
                TextView titleText = (TextView) result.findViewById(R.id.drawer_text);
                NavItem item = getItem2(groupId);
                // Rows 33 and 34 take both icon and title from their registered items, which
                // addIconItem set to the add icon.
                imgView.setImageResource(item.iconRes);
                titleText.setText(item.title);

                break;
            }
            default:
                break;
        }

        return result;
    }

    /**
     * Does nothing until setListView has bound errorText. Only the offline, signing-in or
     * signed-in, and signed-out statuses change views; any other value leaves them as they are.
     */
    public final void setPanelState(int status) {
        if (errorText != null) {
            if (status == GameServicesManager.GpStatus.STATUS_OFFLINE) {
                placeholderView.setVisibility(View.INVISIBLE);
                // прячем кнопки многопользователья
                actionPanel.setVisibility(View.GONE);
                // прячем блок
                detailsContainer.setVisibility(View.GONE);
                // прячем кнопку синхронизации
                syncIcon.setVisibility(View.INVISIBLE);
            } else if (status == GameServicesManager.GpStatus.STATUS_SIGNED_IN
                    || status == GameServicesManager.GpStatus.STATUS_SIGNING_IN) {
                placeholderView.setVisibility(View.INVISIBLE);
                detailsContainer.setVisibility(View.VISIBLE);
                messageText.setText(R.string.nav01_google_plus);
                // показываем кнопки
                actionPanel.setVisibility(View.VISIBLE);
                // An empty name keeps whatever statusText already shows.
                String lastUsername = AppState.get().signIn.getUserName();
                // показываем имя
                if (!lastUsername.isEmpty())
                    statusText.setText(lastUsername);

                syncIcon.setVisibility(View.VISIBLE);
            } else if (status == GameServicesManager.GpStatus.STATUS_SIGNED_OUT) {
                placeholderView.setVisibility(View.VISIBLE);
                errorText.setText(R.string.nav01_recommend_google_plus);
                actionPanel.setVisibility(View.GONE);
                detailsContainer.setVisibility(View.GONE);
                syncIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    // private //
    private void bindSwitchItem(View view) {
        // Reads the switch setting and the title of registered item 11 each time, so a rebind
        // after a toggle shows the new state.
        boolean enabled = AppState.get().settings.isSwitchOn();
        ImageView item1 = (ImageView) view.findViewById(R.id.drawer_icon);
        SwitchCompat item2 = (SwitchCompat) view.findViewById(R.id.drawer_switch);
        TextView item3 = (TextView) view.findViewById(R.id.drawer_text);
        item1.setImageResource(R.drawable.ic_switch_small_white);
        item2.setChecked(enabled);
        item3.setText(getItem2(11).title);
    }

    private void bindLevelItem(View view, int level, boolean condition) {
        final TextView summary = (TextView) view.findViewById(R.id.drawer_text);
        // Example: a count of 25 with maxProgress 100 shows "25 / 100". The icon always uses the
        // enabled variant.
        summary.setText(Integer.toString(AppState.get().progress.getCount(level)) + " / " + Integer.toString(LevelInfo.maxProgress));
        int colorResId = condition ? R.color.light_text_color_enabled : R.color.light_text_color_disabled;
        summary.setTextColor(UiUtils.getColor(context, colorResId));
        ImageView htmlView = (ImageView) view.findViewById(R.id.drawer_icon);
        htmlView.setImageResource(getLevelIcon(level, true));
    }

    private void bindUnlockItem(View view, boolean condition, int level) {
        // Levels above the highest reached get the disabled icon plus a visible lock badge.
        // Example: max level 1, level 3 gives a disabled star and the badge shown; level 1 gives
        // the enabled icon and the badge gone.
        final int maxLevelReached = AppState.get().progress.getMaxLevel();
        final int unlockIconIdx = R.id.unlock_image;
        final int labelIdx = R.id.drawer_text;

        final TextView summary = (TextView) view.findViewById(labelIdx);
        ImageView img = (ImageView) view.findViewById(R.id.drawer_icon);
        int colorIdx = condition ? R.color.light_text_color_enabled : R.color.light_text_color_disabled;

        // подсвечиваем выбранный уровень
        summary.setTextColor(UiUtils.getColor(context, colorIdx));
        final int levelIcon = getLevelIcon(level, level <= maxLevelReached);
        img.setImageResource(levelIcon);

        if (level > maxLevelReached) {
            ImageView unlockIcon = (ImageView) view.findViewById(unlockIconIdx);
            unlockIcon.setImageResource(R.drawable.ic_library_books_8dp_white);
            unlockIcon.setVisibility(View.VISIBLE);
        } else {
            view.findViewById(unlockIconIdx).setVisibility(View.GONE);
        }
    }

    /**
     * A separator is a blank NavItem. It is added to the tree but not to itemsById, so getItem2
     * cannot find it.
     */
    private static void addSeparator(NavItem parent) {
        NavItem item = new NavItem();
        item.parent = parent;
        parent.children.add(item);
    }

    /**
     * Example: rank 2 gives the level word, a space, then the learned title. Any rank outside 1 to
     * 3 gives "".
     */
    private String getLevelTitle(int rank) {
        int levelResId;

        switch (rank) {
            case 1:
                levelResId = R.string.nav01_menu_used;
                break;
            case 2:
                levelResId = R.string.nav01_menu_learned;
                break;
            case 3:
                levelResId = R.string.nav01_menu_sure;
                break;
            default:
                return "";
        }

        return getString(R.string.nav01_menu_level) + " " + getString(levelResId);
    }

    /**
     * Both views must be bound, which happens in setListView; otherwise nothing changes.
     */
    private void showLoadingPanel() {

        if (loadingContainer != null && loadingPanel != null) {
            loadingContainer.setVisibility(View.VISIBLE);
            loadingPanel.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoadingPanel() {

        if (loadingContainer != null && loadingPanel != null) {
            loadingContainer.setVisibility(View.GONE);
            loadingPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Besides showing the footer, resets its title to the total-knowledge text set in
     * setDrawerLayout.
     */
    private void showFooter() {

        if (footerView != null) {
            footerView.setVisibility(View.VISIBLE);
        }

        if (headerLabel != null) {
            headerLabel.setText(getString(R.string.nav01_total_knowledge));
        }
    }

    private void hideFooter() {

        if (footerView != null) {
            footerView.setVisibility(View.GONE);
        }
    }

    /**
     * addItem resolves a string id, addTextItem adds the ITEM_HEADER view type, and both end in
     * addItemWithIcon.
     */
    private NavItem addItem(int groupId, int caption, int iconSrc, NavItem parent) {
        return addTextItem(groupId, getString(caption), iconSrc, parent);
    }

    private NavItem addTextItem(int groupId, String caption, int iconSrc, NavItem parent) {
        return addItemWithIcon(groupId, caption, iconSrc, NavItem.ItemViewType.ITEM_HEADER, parent);
    }

    // основной метод
    private NavItem addItemWithIcon(int groupId, String caption, int iconResId, int drawerViewType, NavItem parent) {
        // The view type is stored in the item's state field. The item is linked both ways: parent
        // on the item, and the item in the parent's children.
        NavItem item = new NavItem(groupId, caption, iconResId);
        item.parent = parent;
        item.state = drawerViewType;
        parent.children.add(item);
        // добавляем в массив навигации
        itemsById.append(groupId, item);
        return item;
    }

    /**
     * Fixes the icon to the add drawable. The caller chooses the view type.
     */
    private NavItem addIconItem(int groupId, int textId, int stateStyle, NavItem parent) {
        String itemText = getString(textId);
        NavItem result = addItemWithIcon(groupId, itemText, R.drawable.ic_add_white_24dp, stateStyle, parent);
        return result;
    }

    /**
     * When an adapter exists and the open group is not 0 or 18, only the loading panel is hidden
     * and the method returns. Progress and sign-in state are then not refreshed. With no adapter,
     * the refresh still runs.
     */
    private void updateHeader() {

        if (adapter != null) {
            int parentId = adapter.parent.id;
            if (parentId != ITEM_DETAILS && parentId != 18) {
                hideLoadingPanel();
                return;
            }
            showLoadingPanel();
        }

        if (progressBar != null) {
            final int level = AppState.get().settings.getLevel();
            final int allValues = AppState.get().progress.getCount(level);

            // Example: level 2 with 25 words shows "25", a bar of 25 out of maxProgress, and the
            // level 2 header image. Level 0 indexes resource 0.
            countText.setText(String.format(UiUtils.getLocale(), "%d", allValues));
            progressBar.setMax(LevelInfo.maxProgress);
            progressBar.setProgress(allValues);
            progressIcon.setImageResource((new int[] {0, R.drawable.header_level_1,
                    R.drawable.header_level_2, R.drawable.header_level_3})[level]);
        }

        setPanelState(AppState.get().signIn.status);
    }
}
