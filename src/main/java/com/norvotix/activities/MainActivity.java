/*
 * Runs the main dashboard screen. A bottom navigation bar switches between learn, review and more
 * tabs, each a tagged fragment in its own container, and overlay fragments such as courses, menus,
 * search, placement, hands-free and photo stack on CoursesContentContainer. Integer-flagged
 * MessageEvent objects drive most screen changes: onMessageEvent picks the overlay, tab, banner or
 * dialog for each flag, and this class also builds such events itself, for example from the launch
 * intent or the store-warning check. selectedMenuItemId records the current tab, with -1 for none,
 * and decides whether a selection rebuilds its fragment. allowOffer forces that rebuild, and
 * permits the launch offer, until the first onResume clears it. Lifecycle callbacks refresh the
 * cached premium flag, ads, promo reminders, support-ticket updates and notifications, and empty
 * the content caches on create, destroy and memory pressure.
 */
package com.norvotix.activities;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ag.t_2;

import base.BaseDashboardActivity;

import billing.SubscriptionStatus;

import caches.CourseCache;
import caches.GameCache;
import caches.LearnCache;
import caches.LevelCache;
import caches.MediaCache;
import caches.ReviewCache;
import caches.TopicCache;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.german.R;
import com.norvotix.utils.AdManager;
import com.norvotix.utils.AppState;
import com.norvotix.utils.InAppNotificationService;
import com.norvotix.utils.NotificationPublisher;
import com.norvotix.utils.Prefs;
import com.norvotix.utils.SupportHelper;
import com.norvotix.utils.Util;
import com.norvotix.widgets.BottomNavigationBehavior;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.perf.metrics.Trace;

import courses.CourseListFragment;
import courses.CoursesFragment;

import dashboard.DashboardFragment;

import events.MessageEvent;

import goals.GoalEvent;

import handsfree.HandsFreeFragment;

import helpers.ActivityHolder;
import helpers.ContentLoader;
import helpers.PopupLimiter;
import helpers.StartupChecker;
import helpers.Thresholds;
import helpers.TouchEffect;

import ip.m_2;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import keys.PrefKeys;

import learn.LearnFragment;

import menus.StandaloneMenuFragment;

import more.MoreFragment;

import notifications.NotificationScheduler;
import notifications.NotificationsFragment;

import org.greenrobot.eventbus.ThreadMode;

import photos.PhotoFragment;

import placement.PlacementFragment;

import popups.InterstitialHelper;
import popups.LoadingDialog;
import popups.MessageDialog;
import popups.SyncPopup;

import promo.OfferManager;
import promo.PromoScheduler;

import review.ReviewFragment;

import rh.c0_2;

import search.SearchFragment;

import storage.PurchaseStore;

import sync.SyncDialog;
import sync.SyncManager;

import tracking.ProgressTracker;

import updates.UpdateEvent;

import zendesk.support.ProviderStore;
import zendesk.support.RequestProvider;
import zendesk.support.RequestUpdates;
import zendesk.support.Support;

public class MainActivity extends BaseDashboardActivity implements fe.e_2.c_2, ComponentCallbacks2 {

    /**
     * Kept across tab switches so showDashboardHome can bring back the same instance instead of
     * building a new one; created lazily there and set back to null by removeDashboardFragment
     * under memory pressure.
     */
    public DashboardFragment dashboardFragment;

    /**
     * Pending support ticket found by fetchSupportUpdates; -1 with a null token means none. Flag 1
     * opens this ticket when one is set and then resets both fields, so the next flag 1 opens
     * general support instead.
     */
    public int ticketRequestId = -1;
    public String ticketToken = null;

    /**
     * Bundle key for selectedMenuItemId, written in onSaveInstanceState and read back in onCreate
     * so a recreated activity reselects the same tab.
     */
    public final String mainArgumentKey = "main_argument_1";

    public BottomNavigationView bottomNavigation;

    /**
     * Created in onCreate; checkStartLearning, checkPremiumOffer and flag 35 recreate it if it is
     * null, while refreshInterstitial simply returns when it is missing.
     */
    public InterstitialHelper interstitialHelper;
    /**
     * Lets result code 1 for request 55555 call refreshUserState once per activity instance; after
     * the first time the counter is 1 and later results are ignored.
     */
    public int reviewCounter = 0;

    /**
     * Mirrors the last hideBottomNavigation/showBottomNavigation call; flag 35 needs it true to
     * show an offer, and removeDashboardFragment keeps the dashboard while it is true on the learn
     * tab.
     */
    public boolean bottomNavVisible = true;
    public ImageView courseImage;

    /**
     * True from construction until the end of the first onResume. While true, selecting the tab
     * that is already current still rebuilds it, and refreshInterstitial may show the type-1
     * offer; onResume calls refreshInterstitial before clearing the flag, so only the first resume
     * can show that offer.
     */
    public boolean allowOffer = true;
    /**
     * Baseline taken in onCreate; onConfigurationChanged compares against it so the toolbar is
     * rebuilt only when orientation or layout direction really changes.
     */
    public int lastOrientation, lastLayoutDirection;
    /**
     * Set by flag 38, saved and restored with the instance state, and cleared at the end of
     * onResume. While true, refreshInterstitial does nothing, and restoring onto the More tab
     * hides the bar and brings it back after a delay instead of reselecting it.
     */
    public boolean applyAppearance = false;
    /**
     * Cached premium state for the current course language; refreshed in onCreate, onResume and
     * updatePremiumStatus, and read by showHandsFree, onTrimMemory and isPremiumActive.
     */
    public boolean premiumActive;

    public MainActivity() {
        // The holder gets a WeakReference, so keeping it does not stop the activity from being
        // garbage collected after it is destroyed.
        ActivityHolder.register(new WeakReference<>(this));
        eg.g_2.a().g("LocaleUtils", "LocaleUtils");
    }

    @m_2(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateEvent event) {
        // Main thread.
        if (event != null && event.getCode() == UpdateEvent.PREMIUM_UPDATED.intValue()) {
            // Premium status changed, so the ad manager is requested again with the fresh status
            // for the current course language and told to update.
            AdManager.getInstance(this, PurchaseStore.getInstance(this).isPremium(Util.getCourseLanguage(this))).update();

            // A queued interstitial is shown only on the learn tab or when no tab is selected
            // (-1), and only if one is not already on screen.
            if (interstitialHelper != null && !interstitialHelper.isShowing() && (selectedMenuItemId == R.id.dash_menu_learn || selectedMenuItemId == -1)) {
                interstitialHelper.showPending(MainActivity.this);
            }
        }
    }

    @m_2(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Every case reads event.getFlag(); a flag without a case, such as 2, 14 or 23, passes
        // through the switch with no effect.
        if (event != null) {
            eg.g_2.a().g("trgtregfgdytr", "flag: " + event.getFlag());
            switch (event.getFlag()) {
                case 38:
                    applyAppearance = true;
                    break;

                // Flag 0 marks the stored ticket as read through the support SDK's request
                // provider; nothing happens when there is no provider store or request provider.
                case 0:
                {
                    Support s = Support.INSTANCE;
                    if (s.provider() != null) {
                        ProviderStore store = s.provider();
                        Objects.requireNonNull(store);
                        RequestProvider provider = store.requestProvider();
                        if (provider != null) {
                            provider.markRequestAsRead(ticketToken, ticketRequestId);
                        }
                    }
                    break;
                }

                case 1:
                {
                    // A connection type of 0 is treated as offline, and the user gets the
                    // connection dialog instead of the support screens.
                    if (Util.getConnectionType(MainActivity.this) != 0) {
                        SupportHelper support = new SupportHelper(this);

                        if (ticketRequestId != -1) {
                            eg.g_2.a().g("njrer", "open ticket");
                            // The stored ticket is opened once and then forgotten, so a later flag
                            // 1 falls through to openSupport.
                            support.openTicket(MainActivity.this, ticketToken, ticketRequestId);
                            ticketRequestId = -1;
                            ticketToken = null;
                        } else {
                            eg.g_2.a().g("njrer", "openZendeskSupport");
                            support.openSupport(MainActivity.this);
                        }
                    } else {
                        new MessageDialog().show(MainActivity.this, getResources().getString(R.string.internet_connection_title), getResources().getString(R.string.internet_connection_message));
                    }
                    break;
                }

                case 3:
                    // Flag 3 opens menu 1 as an overlay unless the More tab is already current;
                    // flag 33 opens the same menu without that check.
                    if (selectedMenuItemId != R.id.dash_menu_more) {
                        showMenuFragment(1, event.getAction());
                    }
                    break;

                case 4:
                {
                    // The course button's flag image is replaced by a back arrow, and the "back"
                    // tag marks that state; the "courses_main_fragment" tag is what
                    // closeCoursesFragments and showMoreMenu look for.
                    courseImage.setImageResource(R.drawable.back);
                    courseImage.setTag("back");
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
                    CoursesFragment fr = new CoursesFragment();
                    ft.c(R.id.CoursesContentContainer, fr, "courses_main_fragment");
                    ft.i();
                    hideBottomNavigation();
                    break;
                }

                case 5:
                    // Flags 5, 10, 11, 30 and 31 differ only in the showCoursesList arguments: 5
                    // passes (2, true, false), 10 (2, true, true), 11 (3, true, true), while 30
                    // and 31 pass 2 or 3 with (false, false) and leave the bar as it is.
                    showCoursesList(Util.getCourseLanguage(MainActivity.this), 2, true, false);
                    hideBottomNavigation();
                    break;

                case 6:
                    hideBottomNavigation();
                    break;

                case 7:
                    // The bar comes back unless the search overlay, tagged "fav_search_frag" by
                    // openSearch, is still present.
                    if (getSupportFragmentManager().findFragmentByTag("fav_search_frag") == null)
                        showBottomNavigation();
                    break;

                case 8: {
                    TextViewCustom t = (TextViewCustom) findViewById(R.id.title_txt);
                    if (t != null) {
                        t.refresh();
                    }
                    // Flag 8 handles an interface language change: the configuration returned by
                    // applyLocale is passed into onConfigurationChanged, then the toolbar and the
                    // tab labels are rebuilt with restore=true so the current tab stays selected.
                    onConfigurationChanged(Util.applyLocale(MainActivity.this, Util.getInterfaceLanguage(MainActivity.this)));
                    eg.g_2.a().g("viherveuihrwei", "FLAG_CHANGE_LANGUAGE ");
                    refreshToolbar();
                    initializeBottomNavigationBar(true);
                    updateToolbarState();
                    break;
                }

                case 9:
                    refreshToolbar();
                    break;

                case 10:
                    showCoursesList(Util.getCourseLanguage(MainActivity.this), 2, true, true);
                    hideBottomNavigation();
                    break;

                case 11:
                    showCoursesList(Util.getCourseLanguage(MainActivity.this), 3, true, true);
                    hideBottomNavigation();
                    break;

                case 12:
                    showMenuFragment(18, event.getAction());
                    break;

                case 13: {
                    // Flag 13 attaches the review type to the review item's intent, where d reads
                    // it as the "action" extra and removes it. selectedMenuItemId is set to learn
                    // first so d and showReviewFragment see a tab change and rebuild the review
                    // screen even if review was already current.
                    if ((bottomNavigation = findViewById(R.id.bottom_navigation)) != null) {
                        Intent intent = new Intent();
                        intent.putExtra("action", event.getAction());
                        if (bottomNavigation.getMenu().findItem(R.id.dash_menu_review) != null) {
                            bottomNavigation.getMenu().findItem(R.id.dash_menu_review).setIntent(intent);
                        }
                        selectedMenuItemId = R.id.dash_menu_learn;
                        bottomNavigation.setSelectedItemId(R.id.dash_menu_review);
                    }
                    break;
                }

                case 17: {
                    refreshInterstitial(false);
                    break;
                }
                case 18: {
                    // Flag 18 refreshes a review fragment that already exists; otherwise it
                    // selects the review tab and, 500 ms later, puts a fresh
                    // BottomNavigationBehavior back on the bar.
                    Fragment f = getSupportFragmentManager().findFragmentByTag("dash_bottom_fragment_" + R.id.dash_menu_review);
                    if (f != null) {
                        ((ReviewFragment) f).refresh();
                    } else {
                        if ((bottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_navigation)) != null) {

                            ip.c_2.c().o(new UpdateEvent(66));
                            bottomNavigation.setSelectedItemId(R.id.dash_menu_review);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) bottomNavigation.getLayoutParams();
                                    params.setBehavior(new BottomNavigationBehavior());
                                }
                            }, 500);
                        }
                    }
                    break;
                }

                case 19:
                    // Flags 19 and 20 open menus 16 and 24 through openMenu, with no action (-1).
                    openMenu(16);
                    break;

                case 20:
                    openMenu(24);
                    break;

                case 21: {

                    // Flag 21 shows the store warning banner. The event's time is formatted as
                    // dd.MM.yyyy only when positive, otherwise a null date is passed, and its
                    // action is the warning type given to getStoreWarningText.
                    final RelativeLayout warningContainer = findViewById(R.id.warningContainer);

                    eg.g_2.a().g("reinvrilevre", "FLAG_SHOW_WARNING_STORE: " + event.getTime() + " " + event.getAction());

                    if (warningContainer != null) {
                        warningContainer.setVisibility(View.VISIBLE);

                        final TextView warningText = warningContainer.findViewById(R.id.storeWarningTxt);
                        String date = null;
                        if (event.getTime() > 0)
                            date = Util.formatDate(event.getTime(), "dd.MM.yyyy");
                        warningText.setText(Util.getStoreWarningText(MainActivity.this, event.getAction(), date));

                        final ImageView closeWarningBtn = warningContainer.findViewById(R.id.closeWarningBtn);
                        Util.tintImage(MainActivity.this, closeWarningBtn, 3);

                        // Both the close button and the banner itself record the close time and
                        // hide the banner; tapping the banner also opens menu 1.
                        new TouchEffect(closeWarningBtn, true).setOnClick(new TouchEffect.OnClick() {
                            @Override
                            public boolean onClick(@NonNull View view) {
                                Prefs.setWarningClosedTime(MainActivity.this, Util.now());
                                warningContainer.setVisibility(View.GONE);
                                return false;
                            }
                        });

                        new TouchEffect(warningContainer, true).setOnClick(new TouchEffect.OnClick() {
                            @Override
                            public boolean onClick(@NonNull View view) {
                                Prefs.setWarningClosedTime(MainActivity.this, Util.now());
                                warningContainer.setVisibility(View.GONE);
                                openMenu(1);
                                return false;
                            }
                        });

                        // Recorded so other code can tell a warning is on screen; onDestroy resets
                        // it to false.
                        Prefs.setWarningVisible(MainActivity.this, true);
                    }
                    break;
                }

                case 22:
                    // Flag 22 always hides the warning, but hides the offer banner only when no
                    // offer is active, so a running discount stays visible.
                    RelativeLayout warningContainer = findViewById(R.id.warningContainer);
                    if (warningContainer != null)
                        warningContainer.setVisibility(View.GONE);

                    if (!new OfferManager(MainActivity.this).isActive()) {
                        RelativeLayout offerContainer = findViewById(R.id.premiumToolbarOffer);
                        if (offerContainer != null)
                            offerContainer.setVisibility(View.GONE);
                    }
                    break;

                case 24:
                    // Flag 24 only sets the inherited exitRequested flag; this class does not read
                    // it.
                    exitRequested = true;
                    break;

                case 25:
                    updateNotificationBadge();
                    break;

                case 26:
                    // Flag 26, built by updatePremiumStatus, swaps the hands-free buttons, found
                    // by view tag, to the premium icon; any exception, such as a tagged view that
                    // is not an ImageView, is ignored.
                    try {
                        // premium icons for the hands free buttons
                        ImageView surrender2 = (ImageView) getWindow().getDecorView().findViewWithTag("hands_free_btn_2");
                        if (surrender2 != null)
                            surrender2.setImageResource(R.drawable.hands_free_dash_premium);

                        ImageView surrender3 = (ImageView) getWindow().getDecorView().findViewWithTag("hands_free_btn_3");
                        if (surrender3 != null)
                            surrender3.setImageResource(R.drawable.hands_free_dash_premium);
                    } catch (Exception ignored) {
                    }
                    break;

                case 30:
                    showCoursesList(Util.getCourseLanguage(MainActivity.this), 2, false, false);
                    break;

                case 31:
                    showCoursesList(Util.getCourseLanguage(MainActivity.this), 3, false, false);
                    break;

                case 32:
                    showHandsFree(event.getAction());
                    break;

                case 33:
                    showMenuFragment(1, event.getAction());
                    break;

                case 34:
                    // Flag 34 starts a SyncManager run for the current course language, handing it
                    // a loading dialog wrapped in TaskCallback so the dialog can later be
                    // dismissed and a message shown on this activity.
                    final LoadingDialog task = new LoadingDialog();
                    final SyncManager pDialog = new SyncManager();
                    pDialog.setListener(new TaskCallback(task));
                    pDialog.start(MainActivity.this, Util.getCourseLanguage(MainActivity.this));
                    break;

                case 35: {
                    // Flag 35 shows offer type 2 only when popups are allowed, the bar is visible,
                    // the learn tab is current and the learning mode is 2.
                    if (Util.canShowPopups(MainActivity.this)) {
                        if (bottomNavVisible && selectedMenuItemId == R.id.dash_menu_learn && Util.getLearningMode(MainActivity.this) == 2) {
                            if (interstitialHelper == null)
                                interstitialHelper = new InterstitialHelper();
                            interstitialHelper.showOffer(MainActivity.this, 2);
                        }
                    }
                    break;
                }

                // Flag 36 is flag 13 with a fixed review type of 15.
                case 36: {
                    if ((bottomNavigation = findViewById(R.id.bottom_navigation)) != null) {
                        Intent intent = new Intent();
                        intent.putExtra("action", 15);
                        if (bottomNavigation.getMenu().findItem(R.id.dash_menu_review) != null) {
                            bottomNavigation.getMenu().findItem(R.id.dash_menu_review).setIntent(intent);
                        }
                        selectedMenuItemId = R.id.dash_menu_learn;
                        bottomNavigation.setSelectedItemId(R.id.dash_menu_review);
                    }
                    break;
                }

                case 37: {
                    // Flag 37 uses the "menu_without_menu" tag, the same one showMenuFragment uses
                    // and removeCourseFragments looks for.
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
                    StandaloneMenuFragment fr = new StandaloneMenuFragment();
                    ft.c(R.id.CoursesContentContainer, fr, "menu_without_menu");
                    ft.i();
                    hideBottomNavigation();
                    break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The returned performance trace is stopped on the last line of onCreate, so it times the
        // whole setup below.
        Trace trace1 = hj.c_2.f("MainActivity");

        // All content caches are emptied before any screen is built; onDestroy and
        // TRIM_MEMORY_COMPLETE call the same method.
        initializeLibraries();

        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        setContentView(R.layout.activity_main_layout);
        // Baseline for onConfigurationChanged; without it the first configuration change would
        // always count as a change.
        lastOrientation = getResources().getConfiguration().orientation;
        lastLayoutDirection = getResources().getConfiguration().getLayoutDirection();
        setScreenType(2);


        // Must run before initializeBottomNavigationBar, which relabels and selects the menu items
        // set up here.
        setupBottomNavigation();


        // On recreation the saved tab and appearance flag come back and restore=true reselects
        // that tab; a fresh start lets initializeBottomNavigationBar choose review or learn.
        if (savedInstanceState != null) {
            selectedMenuItemId = savedInstanceState.getInt(mainArgumentKey);
            applyAppearance = savedInstanceState.getBoolean("applyAppearance", false);
            initializeBottomNavigationBar(true);
        } else {
            initializeBottomNavigationBar(false);
        }

        Prefs.setDashboardOpened(MainActivity.this, true);
        Prefs.incrementLaunchCount(MainActivity.this);

        final PurchaseStore premiumHelper = PurchaseStore.getInstance(MainActivity.this);
        // premiumActive is filled here before the ad manager is requested, so ads start with the
        // right premium state for the current course language.
        premiumActive = premiumHelper.isPremium(Util.getCourseLanguage(MainActivity.this));
        final AdManager appEvent = AdManager.getInstance(MainActivity.this, premiumActive);
        appEvent.attach(MainActivity.this);
        refreshToolbar();

        initScreen();

        interstitialHelper = new InterstitialHelper();
        // The helper is told whether this is the first start; scheduleInterstitial passes
        // isFirstStart() again each time it prepares one.
        interstitialHelper.init(MainActivity.this, isFirstStart());
        refreshUserState();

        // Handles a notification that launched the activity; a later notification arriving at a
        // running instance goes through onNewIntent instead.
        handleNotificationIntent(getIntent());
        runAppStartChecks();

        sessionStart = Util.now();

        updatePremiumOffers();

        Prefs.removeKey(MainActivity.this, "vocabulary_end_game_premium");


        // After 1500 ms the launch intent's action is mapped to a flag handled by onMessageEvent:
        // open_store to 3, open_review to 13, open_share to 19, chose_levels to 5; any other
        // action is ignored.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getIntent() != null && getIntent().getAction() != null) {
                    String action = getIntent().getAction();
                    eg.g_2.a().g("evrevre", getIntent().getAction());

                    switch (action) {
                        case "open_store":
                            ip.c_2.c().l(new MessageEvent(3));
                            break;

                        case "open_review":
                            // -1 means no review type when the intent has no extras; with extras
                            // but no "action" key, Bundle.getInt gives 0.
                            int reviewType = -1;
                            if (getIntent().getExtras() != null) {
                                Bundle extras = getIntent().getExtras();
                                reviewType = extras.getInt("action");
                            }
                            ip.c_2.c().l(new MessageEvent(13, reviewType));
                            break;

                        case "open_share":
                            ip.c_2.c().l(new MessageEvent(19));
                            break;

                        case "chose_levels":
                            ip.c_2.c().l(new MessageEvent(5));
                            break;
                    }
                }
            }
        }, 1500);

        // Slower start-up work waits 3000 ms and is dropped if the activity is already finishing
        // by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                premiumHelper.refresh();
                // Uses the cached premiumActive from onCreate, not the result of the refresh call
                // just above.
                AdManager.getInstance(MainActivity.this, isPremiumActive(MainActivity.this)).preload(2);

                new ProgressTracker().start(MainActivity.this);

                runRatingCheck(MainActivity.this);

                runCheckPendingTransactions(MainActivity.this, MainActivity.this);


                // Notifications are rebuilt when enabled and every scheduled one is cancelled when
                // not, so the schedule follows the current setting on each launch.
                if (Util.areNotificationsEnabled(MainActivity.this)) {
                    rescheduleNotifications();
                } else {
                    final NotificationScheduler nr = new NotificationScheduler();
                    nr.cancelAll(MainActivity.this);
                }
            }
        }, 3000);

        hi.q_2.e().i(premiumActive);

        // First-start work runs after the interstitial helper was initialised with the same
        // first-start state.
        if (isFirstStart()) {
            onFirstStart();
        }

        Util.startBackgroundWork(this);

        AppState.getInstance(this).setScreen(1);
        AppState.getInstance(this).attach(this);

        trace1.stop();
    }

    public final void handleNotificationIntent(Intent intent) {
        if (intent != null) {
            // Get notification type
            int notificationType = intent.getIntExtra(NotificationPublisher.KEY, 0);
            // A type of 0 means the intent came from no notification; only type 111, the offer
            // notification, is acted on.
            if (notificationType != 0) {
                switch (notificationType) {
                    case 111:
                        new OfferManager(this).onOfferNotification();
                        break;
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!ip.c_2.c().j(this))
            ip.c_2.c().q(this);
        Util.onAppForeground(this);
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Read by checkStartLearning, checkPremiumOffer and openGame, which do nothing while the
        // activity is paused.
        isPaused = true;
        try {
            // The in-app notification service runs while this screen is paused and onResume stops
            // it; a failure to start is logged so pausing never throws.
            startService(new Intent(MainActivity.this, InAppNotificationService.class));
        } catch (Exception e) {
            eg.g_2.a().d(e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Prefs.saveSession(this);
        // Promo reminder, offer and discount are scheduled each time the screen stops; onDestroy
        // cancels them all.
        new PromoScheduler().scheduleReminder(this);
        new PromoScheduler().scheduleOffer(this);
        new PromoScheduler().scheduleDiscount(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ip.c_2.c().s(this);
        // A destroyed activity shows no warning, so the visible flag set by flag 21 is cleared.
        Prefs.setWarningVisible(this, false);
        new PromoScheduler().cancelAll(this);
        initializeLibraries();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNotificationIntent(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written before super so the values are in the bundle that onCreate reads back.
        outState.putInt(mainArgumentKey, selectedMenuItemId);
        outState.putBoolean("applyAppearance", applyAppearance);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 10 is the request code checked here; grantResults[0] == 0 is PERMISSION_GRANTED, and an
        // empty array from a cancelled request opens no dialog.
        if (requestCode == 10 && grantResults.length > 0 && grantResults[0] == 0) {
            new SyncDialog().show(getSupportFragmentManager());
        }
    }

    @Override
    public void onResume() {
        // Cleared before any other resume work so the helpers called below are not blocked by the
        // paused check.
        isPaused = false;

        Application application = (Application) getApplication();
        if (application != null)
            application.setCurrentActivity(getClass());

        updateNotificationBadge();
        // Stops the service started in onPause.
        stopService(new Intent(MainActivity.this, InAppNotificationService.class));

        premiumActive = PurchaseStore.getInstance(this).isPremium(Util.getCourseLanguage(MainActivity.this));

        fetchSupportUpdates();

        // A signed-in user with sync enabled but not yet completed sees the sync popup instead of
        // the interstitial refresh. setSyncCompleted runs first, so the popup appears at most
        // once; when offline nothing happens and the check repeats on the next resume.
        if (!Util.isUserSignedIn(MainActivity.this) || !Prefs.isSyncEnabled(this) || Prefs.isSyncCompleted(this)) {
            if (!skipInterstitial)
                refreshInterstitial(false);
        } else {
            final int version = Util.getConnectionType(this);
            if (version != 0) {
                Prefs.setSyncCompleted(this);
                new SyncPopup(this).show();
            }
        }

        checkDialogs();
        updateToolbarState();

        checkSubscription();

        checkPermissions();

        Util.setAppInBackground(this, false);
        // Both flags are cleared only after refreshInterstitial above has run, so the first resume
        // can still show the type-1 offer.
        allowOffer = false;
        applyAppearance = false;
        super.onResume();
    }

    public void fetchSupportUpdates() {
        try {
            Support s = Support.INSTANCE;

            if (s.provider() != null) {
                ProviderStore store = s.provider();
                Objects.requireNonNull(store);
                // Asks the support SDK for updates to this device's requests; no provider store
                // means no request, onError is empty, and any exception thrown while asking is
                // swallowed by the outer catch.
                store.requestProvider().getUpdatesForDevice(new hm.f_2<RequestUpdates>() {
                    @Override
                    public void onSuccess(RequestUpdates requestUpdates) {
                        if (requestUpdates != null && requestUpdates.hasUpdatedRequests()) {
                            try {
                                Set<String> requests = requestUpdates.getRequestUpdates().keySet();
                                if (requests.size() > 0) {
                                    ticketRequestId = requests.size();

                                    // The first request key becomes ticketToken only when no token
                                    // is stored yet; an existing token is kept.
                                    for (String request : requests) {
                                        if (ticketToken == null)
                                            ticketToken = request;
                                    }

                                    final String tit = getResources().getString(R.string.n_t_zd),
                                            des = getResources().getString(R.string.notification_message);

                                    // Posts a local notification of kind 2 and refreshes the
                                    // toolbar badge.
                                    new NotificationScheduler().show(MainActivity.this, 2, 0, tit, des);

                                    updateNotificationBadge();
                                }
                            } catch (Exception e) {
                                // A failure while reading the updates, or a response without
                                // updated requests, leaves no pending ticket.
                                ticketRequestId = -1;
                                ticketToken = null;
                            }
                        } else {
                            ticketRequestId = -1;
                            ticketToken = null;
                        }
                    }

                    @Override
                    public void onError(hm.a_2 error) {

                    }
                });
            }
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public void onTrimMemory(int level) {

        // Each trim level frees a different amount: moderate releases image memory and loaded
        // content, low or critical drops the dashboard fragment, background or moderate releases
        // ads and media, and complete clears every cache; any other level does nothing.
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE: {
                com.bumptech.glide.Glide.c(this).b();
                ContentLoader.release();
                System.gc();
                break;
            }
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL: {
                // removeDashboardFragment keeps the dashboard when it is the visible learn tab, so
                // this only frees it while another screen is showing.
                removeDashboardFragment();
                System.gc();
                break;
            }
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                System.gc();
                break;

            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                AdManager.getInstance(this, premiumActive).release();
                MediaCache.clear();
                System.gc();
                break;

            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                initializeLibraries();
                System.gc();
                break;
        }
    }

    public final void checkStartLearning() {
        if (!isFinishing() && !isPaused) {
            // With feature 3 on, the helper shows a learning prompt first; otherwise the game
            // opens directly.
            if (Prefs.isFeatureEnabled(this, 3)) {
                if (interstitialHelper == null)
                    interstitialHelper = new InterstitialHelper();
                interstitialHelper.showLearningPrompt(MainActivity.this);
            } else {
                openGame();
            }
        }
    }

    public final void checkPremiumOffer() {
        if (isFinishing() || isPaused)
            return;

        // A last sync time of 0 is treated as never synced and goes straight to
        // checkStartLearning; any other value shows the progress prompt.
        SyncManager offerDialog = new SyncManager();
        if (offerDialog.getLastSyncTime(MainActivity.this) == 0)
            checkStartLearning();
        else {
            if (interstitialHelper == null)
                interstitialHelper = new InterstitialHelper();
            interstitialHelper.showProgressPrompt(MainActivity.this);
        }
    }

    public final void scheduleInterstitial() {
        try {
            // The 250 ms delay lets the screen settle after returning from a game before deciding
            // whether an interstitial may appear.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing())
                        return;

                    // Only the dashboard or learn screens may be visible.
                    boolean allowInterstitial = true;
                    // Visible fragments are compared by simple class name; any visible fragment
                    // other than DashboardFragment or LearnFragment, for example an open menu,
                    // blocks the interstitial.
                    for (Fragment f : getSupportFragmentManager().getFragments()) {
                        if (f.isVisible()) {
                            String className = f.getClass().getSimpleName();
                            if (!className.equals(DashboardFragment.class.getSimpleName()) && !className.equals(LearnFragment.class.getSimpleName())) {
                                allowInterstitial = false;
                                break;
                            }
                        }
                    }
                    // Also requires the helper to exist and be idle and no dialog, popup or
                    // overlay to be showing; then the streak is updated, the interstitial prepared
                    // for the current first-start state and shown.
                    if (getInterstitialHelper(MainActivity.this) != null && !getInterstitialHelper(MainActivity.this).isShowing() && allowInterstitial && !isDialogShowing() && !isPopupShowing() && !isOverlayShowing()) {
                        if (getInterstitialHelper(MainActivity.this) != null) {
                            getInterstitialHelper(MainActivity.this).updateStreak(MainActivity.this);
                            getInterstitialHelper(MainActivity.this).prepare(MainActivity.this, isFirstStart());
                            getInterstitialHelper(MainActivity.this).showPending(MainActivity.this);
                        }
                    }
                }
            }, 250);
        } catch (Exception e) {
            eg.g_2.a().d(e);
        }
    }

    public void refreshInterstitial(boolean acceptWarning) {

        // Nothing happens without a helper, or while applyAppearance is set between flag 38 and
        // the end of onResume.
        if (interstitialHelper == null || applyAppearance)
            return;

        boolean warningStateOk = false;
        // Warning and banner are updated on every tab; goals, streak, pending interstitial, tips
        // and the warning popup only on the learn tab or with no tab (-1).
        interstitialHelper.updateWarning(MainActivity.this, acceptWarning);

        interstitialHelper.updateBanner(MainActivity.this);

        if (selectedMenuItemId == R.id.dash_menu_learn || selectedMenuItemId == -1) {
            interstitialHelper.updateGoals(MainActivity.this);
            interstitialHelper.updateStreak(MainActivity.this);
            interstitialHelper.showPending(MainActivity.this);
            interstitialHelper.updateTips(MainActivity.this, true);
            warningStateOk = interstitialHelper.showWarning(MainActivity.this);
        }

        // The type-1 offer needs allowOffer, no popup limit and no warning shown just now. Off the
        // learn tab warningStateOk stays false, so on the first resume the offer can still appear
        // there.
        if (allowOffer && !new PopupLimiter().isLimited(MainActivity.this) && !warningStateOk) {
            interstitialHelper.showOffer(MainActivity.this, 1);
        }
    }

    public final void showRatingPrompt() {
        int animationsCount = Prefs.getCompletedCount(MainActivity.this, 1);
        int gamesCount = Prefs.getCompletedCount(MainActivity.this, 2);
        Thresholds timeUtils = new Thresholds();
        int minimumCount = timeUtils.getRatingThreshold(MainActivity.this);

        // Both counts must be strictly above the threshold: with a threshold of 10, counts 11 and
        // 11 show the dialog, while 10 and 50 do not.
        if (animationsCount > minimumCount && gamesCount > minimumCount) {
            Prefs.setRatingShown(MainActivity.this, true);

            MessageDialog hDialog = new MessageDialog();
            hDialog.show(MainActivity.this, getResources().getString(R.string.e_f_h_t), getResources().getString(R.string.e_f_h_m, String.valueOf(animationsCount), String.valueOf(gamesCount)));

            // Progress is synced after showing the dialog, and otherwise only when a rating is
            // still pending.
            new ProgressTracker().sync(MainActivity.this);
            return;
        }

        if (Prefs.isRatingPending(MainActivity.this))
            new ProgressTracker().sync(MainActivity.this);
    }

    public final void updatePremiumOffers() {
        final OfferManager offer = new OfferManager(MainActivity.this);
        if (offer.isActive()) {
            int percent = offer.getDiscount();

            // A discount of 0 leaves the offer banner untouched; a discount of 30 is shown as
            // "30%" inside the offer string and makes the banner tappable to open menu 1.
            if (percent != 0) {
                RelativeLayout offerContainer = findViewById(R.id.premiumToolbarOffer);
                if (offerContainer != null) {
                    TextView offerText = (TextView) offerContainer.findViewById(R.id.offerText);
                    offerText.setText(getResources().getString(R.string.dialog_dashboard_toolbar_offer_text, percent + "%"));
                    offerContainer.setVisibility(View.VISIBLE);

                    new TouchEffect(offerContainer, true).setOnClick(new TouchEffect.OnClick() {
                        @Override
                        public boolean onClick(@NonNull View view) {
                            openMenu(1);
                            return false;
                        }
                    });
                }
            }
        }


        // Unless warnings are suppressed, a store warning builds a flag-21 event carrying the
        // expiry time and subscription type, which onMessageEvent's case 21 turns into the banner.
        if (!Prefs.isWarningSuppressed(MainActivity.this)) {
            SubscriptionStatus premiumStatus = PurchaseStore.getInstance(MainActivity.this).getSubscriptionStatus(Util.getCourseLanguage(MainActivity.this));

            if (Util.shouldShowStoreWarning(MainActivity.this, premiumStatus)) {
                ip.c_2.c().l(new MessageEvent(21, premiumStatus.getExpiryTime(), premiumStatus.getType()));
            }
        }
    }

    /**
     * Hides both toolbar banners; d calls it for every tab except learn, and updatePremiumOffers
     * brings them back on learn.
     */
    public final void hidePremiumOffers() {
        RelativeLayout offerContainer = findViewById(R.id.premiumToolbarOffer);
        if (offerContainer != null)
            offerContainer.setVisibility(View.GONE);

        RelativeLayout warningContainer = findViewById(R.id.warningContainer);
        if (warningContainer != null)
            warningContainer.setVisibility(View.GONE);
    }

    public final void setupBottomNavigation() {
        bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setBackgroundColor(getResources().getColor(R.color.dashboard_bottom_menu_background));
        // The menu is cleared first so calling this again does not stack duplicate items.
        bottomNavigation.getMenu().clear();
        bottomNavigation.e(R.menu.dashboard_bottom_navigation_menu_items);

        // ColorStateList uses the first matching spec: selected items get the selected color, and
        // the negated state_empty spec matches any other state, so every unselected item falls
        // back to the second color.
        int[][] states = new int[][]{new int[]{android.R.attr.state_selected}, new int[]{-android.R.attr.state_empty}};
        int[] colors = new int[]{getResources().getColor(R.color.dash_selected_tab_text_color), getResources().getColor(R.color.dash_unselected_tab_text_color)};

        ColorStateList csl = new ColorStateList(states, colors);
        bottomNavigation.setItemIconTintList(csl);
        bottomNavigation.setItemTextColor(csl);
        styleBottomNavigation(bottomNavigation);

        // Item selections are delivered to this activity, which handles them in d.
        bottomNavigation.setOnItemSelectedListener(this);
    }

    public final void initializeBottomNavigationBar(boolean restore) {
        eg.g_2.a().g("viherveuihrwei", "initializeBottomNavigationBar " + restore);
        bottomNavigation = findViewById(R.id.bottom_navigation);

        Menu menu = bottomNavigation.getMenu();
        if (menu.size() > 0) {
            // Labels are reloaded from the current resources so a language change (flag 8) renames
            // the tabs; only items whose large label view exists are relabelled and restyled.
            for (int index = 0; index < menu.size(); index++) {
                View itemView = bottomNavigation.findViewById(menu.getItem(index).getItemId());
                if (itemView != null) {
                    TextView secondSubTitle = itemView.findViewById(R.id.navigation_bar_item_large_label_view);
                    if (secondSubTitle != null) {
                        switch (bottomNavigation.getMenu().getItem(index).getItemId()) {
                            case R.id.dash_menu_learn:
                                bottomNavigation.getMenu().getItem(index).setTitle(getResources().getString(R.string.dash_menu_learn));
                                break;

                            case R.id.dash_menu_review:
                                bottomNavigation.getMenu().getItem(index).setTitle(getResources().getString(R.string.dash_menu_review));
                                break;

                            case R.id.dash_menu_more:
                                bottomNavigation.getMenu().getItem(index).setTitle(getResources().getString(R.string.dash_menu_more));
                                break;
                        }
                        secondSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.small_text_size));
                        secondSubTitle.setTextColor(getResources().getColor(R.color.dash_selected_tab_text_color));
                    }
                }
            }
        }

        // A fresh start opens review when shouldOpenReview() says so and learn otherwise; a
        // restore reselects the saved tab.
        if (!restore) {
            if (shouldOpenReview()) {
                bottomNavigation.setSelectedItemId(R.id.dash_menu_review);
            } else {
                bottomNavigation.setSelectedItemId(R.id.dash_menu_learn);
            }
        } else {
            // Restoring onto the More tab after flag 38 hides the bar, then after 300 ms uses a
            // temporary behavior to restore its position, removes the behavior and shows the bar
            // again.
            if (selectedMenuItemId == R.id.dash_menu_more && applyAppearance) {
                bottomNavigation.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) bottomNavigation.getLayoutParams();
                        if (params.getBehavior() == null)
                            params.setBehavior(new BottomNavigationBehavior());
                        if (params.getBehavior() instanceof BottomNavigationBehavior)
                            ((BottomNavigationBehavior) params.getBehavior()).restore(bottomNavigation);
                        params.setBehavior(null);
                        bottomNavigation.setLayoutParams(params);
                        bottomNavigation.setVisibility(View.VISIBLE);
                    }
                }, 300);
            } else {
                bottomNavigation.setSelectedItemId(selectedMenuItemId);
            }
        }

        // The bar follows the app's own RTL setting rather than only the system locale.
        bottomNavigation.setLayoutDirection(Util.isRtl(MainActivity.this) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    }

    public void setupCourseButton() {

        final RelativeLayout courseButton = findViewById(R.id.dashboard_course_button);
        courseImage = findViewById(R.id.dashboard_course_image);
        int selectedLanguageId = Util.getCourseLanguage(this);
        // The flag drawable is looked up by name from the course language id, for example id 5
        // gives "flag_5".
        courseImage.setImageResource(Util.getDrawableId(MainActivity.this, "flag_" + selectedLanguageId));

        courseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled for 500 ms after a tap so a quick second tap cannot
                // open a second courses fragment.
                courseButton.setClickable(false);

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
                CoursesFragment fr = new CoursesFragment();
                ft.c(R.id.CoursesContentContainer, fr, "courses_main_fragment");
                ft.i();
                hideBottomNavigation();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        courseButton.setClickable(true);
                    }
                }, 500);
            }
        });
    }

    public void updateNotificationBadge() {

        final RelativeLayout notificationButton = findViewById(R.id.notifications_btn),
                containerNotificationsCount = findViewById(R.id.container_notif_count);

        final TextView notifCount = (TextViewCustom) findViewById(R.id.notif_count_txt);
        int notificationCount = 0;
        if (notificationButton != null && containerNotificationsCount != null && notifCount != null) {

            // A positive count shows the number; zero hides the badge with INVISIBLE, so the
            // toolbar keeps its space.
            notificationCount = getNotificationCount();

            if (notificationCount > 0) {
                containerNotificationsCount.setVisibility(View.VISIBLE);
                notifCount.setText(String.valueOf(notificationCount));
            } else {
                containerNotificationsCount.setVisibility(View.INVISIBLE);
            }

            // Click handlers for the notification and search buttons are attached again on every
            // call, which needs all three badge views to exist; otherwise neither button is wired
            // here.
            new TouchEffect(notificationButton, true).setOnClick(new TouchEffect.OnClick() {
                @Override
                public boolean onClick(@NonNull View view) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
                    NotificationsFragment fragment = new NotificationsFragment();
                    containerNotificationsCount.setVisibility(View.INVISIBLE);
                    hideBottomNavigation();
                    ft.s(R.id.popup_menu_container, fragment, "dashboard_notification_fragment");
                    ft.i();
                    return false;
                }
            });

            ImageView searchIcon = findViewById(R.id.search_icon);

            new TouchEffect(searchIcon, true).setOnClick(new TouchEffect.OnClick() {
                @Override
                public boolean onClick(@NonNull View view) {
                    openSearch();
                    return false;
                }
            });
        }

    }

    public void openMenu(int menuId) {
        // Opens a menu with no action, passed as -1.
        showMenuFragment(menuId, -1);
    }

    @Override
    public boolean d(@NonNull final MenuItem item) {
        // The tab's content changes 150 ms after the selection, and the bar is made unclickable
        // right away until that runnable ends, so taps in between are ignored.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (item.getItemId() == R.id.dash_menu_learn)
                    runUpdatePremiumOffers(MainActivity.this);
                else {
                    // Leaving the learn tab resets the stored dashboard position to -1.
                    Prefs.putInt(MainActivity.this, PrefKeys.DASHBOARD_POSITION, -1);
                    runHidePremiumOffers(MainActivity.this);
                }

                switch (item.getItemId()) {
                    case R.id.dash_menu_learn:
                        // A tab is rebuilt only when it differs from the current one, or while
                        // allowOffer is still true before the first onResume finishes.
                        if (selectedMenuItemId != R.id.dash_menu_learn || isAllowOffer(MainActivity.this)) {
                            showBottomNavigation();
                            showDashboardHome();

                            logScreen("Learn - Dashboard");
                        }
                        break;

                    case R.id.dash_menu_review:
                        if (selectedMenuItemId != R.id.dash_menu_review || isAllowOffer(MainActivity.this)) {
                            showBottomNavigation();
                            // The review type comes from the intent set by flag 13 or 36,
                            // defaulting to -1; the extra is removed so a later plain tap opens
                            // the default review.
                            int reviewType = -1;
                            if (item.getIntent() != null && item.getIntent().getExtras() != null) {
                                Bundle b = item.getIntent().getExtras();
                                reviewType = b.getInt("action", -1);
                            }
                            if (item.getIntent() != null) {
                                item.getIntent().removeExtra("action");
                            }
                            runShowReviewFragment(MainActivity.this, reviewType);

                            logScreen("Review - Dashboard");
                        }
                        break;

                    case R.id.dash_menu_more:
                        // The More tab also needs the bar to exist before it is rebuilt while it
                        // is already current.
                        if (selectedMenuItemId != R.id.dash_menu_more || (isAllowOffer(MainActivity.this) && getBottomNavigation(MainActivity.this) != null)) {
                            showMoreMenu();

                            logScreen("More - Dashboard");
                        }

                        eg.g_2.a().g("dededew", "R.id.dash_menu_more");

                        break;
                }

                if (getBottomNavigation(MainActivity.this) != null) {
                    getBottomNavigation(MainActivity.this).setClickable(true);
                }
            }
        }, 150);

        if (bottomNavigation != null) {
            bottomNavigation.setClickable(false);
        }

        // Returning true lets the bar mark the tapped item as selected.
        return true;
    }

    public final void refreshToolbar() {

        View toolbar = findViewById(R.id.toolbarContainerMain);
        if (toolbar != null) {
            toolbar.setLayoutDirection(Util.isRtl(MainActivity.this) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            toolbar.invalidate();
        }

        setupCourseButton();
        updateNotificationBadge();
    }

    public void showMoreMenu() {

        // While the courses overlay is open, the More tab is not built.
        Fragment f = getSupportFragmentManager().findFragmentByTag("courses_main_fragment");
        if (f != null)
            return;

        if (selectedMenuItemId != R.id.dash_menu_more || allowOffer) {
            final FragmentManager fmInst = getSupportFragmentManager();
            Fragment oldFragment = fmInst.findFragmentByTag("dash_bottom_fragment_" + R.id.dash_menu_learn);
            if (dashboardFragment != null && oldFragment != null && oldFragment.isAdded())
                fmInst.beginTransaction().o(oldFragment).j();


            // Review and More fragments are removed before a new MoreFragment is added so only one
            // bottom fragment uses its tag; openFrom 1 and MenuID 0 tell it that it was opened as
            // the tab.
            removeBottomFragments();
            Fragment moreFragment = new MoreFragment();

            Bundle b = new Bundle();
            b.putLong("session", Util.now());
            b.putInt("MenuID", 0);
            b.putInt("openFrom", 1);
            moreFragment.setArguments(b);
            fmInst.beginTransaction().s(R.id.more_ContentContainer, moreFragment, "dash_bottom_fragment_" + R.id.dash_menu_more).j();
            selectedMenuItemId = R.id.dash_menu_more;
            updateToolbarState();
        }
    }

    public void showMenuFragment(int menu_id, int action) {
        // Menus opened this way get openFrom 2 with the requested menu id and action, and are
        // shown as an overlay instead of the tab.
        findViewById(R.id.umbra_dash).setVisibility(View.INVISIBLE);
        final MoreFragment fr = new MoreFragment();

        Bundle args = new Bundle();
        args.putLong("session", Util.now());
        args.putInt("openFrom", 2);
        args.putInt("MenuID", menu_id);
        args.putInt("action", action);
        fr.setArguments(args);

        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.animator.more_slide_in_from_right, R.animator.more_slide_out_to_left);

        // The transaction is built now but run 500 ms later and only if the activity is not
        // finishing; any exception from it is swallowed so a late run cannot crash the screen.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!MainActivity.this.isFinishing()) {
                    try {
                        hideBottomNavigation();
                        ft.c(R.id.CoursesContentContainer, fr, "menu_without_menu").j();
                    } catch (Exception ignore) {
                        return;
                    }
                }
            }
        }, 500);
    }

    public final void showReviewFragment(int action) {
        bottomNavigation = findViewById(R.id.bottom_navigation);
        if (bottomNavigation != null) {
            // A fresh BottomNavigationBehavior is attached on each call, even when the review tab
            // is already current.
            CoordinatorLayout.LayoutParams params1 = (CoordinatorLayout.LayoutParams) bottomNavigation.getLayoutParams();
            params1.setBehavior(new BottomNavigationBehavior());
        }
        // The review fragment is rebuilt only on a tab change; its tag is the one flag 18 and
        // removeBottomFragments look up.
        if (selectedMenuItemId != R.id.dash_menu_review) {
            final FragmentManager fmInst = getSupportFragmentManager();
            Fragment oldFragment = fmInst.findFragmentByTag("dash_bottom_fragment_" + R.id.dash_menu_learn);
            if (dashboardFragment != null && oldFragment != null && oldFragment.isAdded())
                fmInst.beginTransaction().o(oldFragment).j();


            removeBottomFragments();

            Fragment oldFragmentReview = new ReviewFragment();

            Bundle b = new Bundle();
            b.putInt("action", action);
            oldFragmentReview.setArguments(b);

            fmInst.beginTransaction().c(R.id.reviewContentContainer, oldFragmentReview, "dash_bottom_fragment_" + R.id.dash_menu_review).j();

            selectedMenuItemId = R.id.dash_menu_review;
        }
        updateToolbarState();
    }

    public void showDashboardHome() {
        bottomNavigation = findViewById(R.id.bottom_navigation);
        if (bottomNavigation != null) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) bottomNavigation.getLayoutParams();
            params.setBehavior(new BottomNavigationBehavior());
        }
        // Reaching home always marks learn as current; the existing dashboard fragment is reused
        // when it is still added under its tag, otherwise a new one is created if needed.
        if (selectedMenuItemId != R.id.dash_menu_learn || allowOffer) {
            selectedMenuItemId = R.id.dash_menu_learn;
            final FragmentManager fmInst = getSupportFragmentManager();

            removeBottomFragments();

            Fragment oldFragmentLearn = fmInst.findFragmentByTag("dash_bottom_fragment_" + R.id.dash_menu_learn);
            if (dashboardFragment != null && fmInst.findFragmentByTag("dash_bottom_fragment_" + R.id.dash_menu_learn) != null && oldFragmentLearn != null && oldFragmentLearn.isAdded()) {
                fmInst.beginTransaction().x(oldFragmentLearn).j();
                // Called by hand because the reused fragment is only brought back, not re-created,
                // and should refresh its content.
                dashboardFragment.onResume();
            } else {
                if (dashboardFragment == null)
                    dashboardFragment = new DashboardFragment();

                fmInst.beginTransaction().s(R.id.DashboardContentContainer, dashboardFragment, "dash_bottom_fragment_" + R.id.dash_menu_learn).j();
            }

            if (bottomNavigation != null)
                bottomNavigation.getMenu().findItem(selectedMenuItemId).setChecked(true);
        }

        updateToolbarState();

        // A goal event that waited for the dashboard is built once here and the flag cleared so it
        // is not repeated.
        if (pendingGoalEvent) {
            pendingGoalEvent = false;
            ip.c_2.c().l(new GoalEvent(Util.getLearningMode(MainActivity.this), 103));
        }

        if (interstitialHelper != null && !interstitialHelper.isShowing())
            interstitialHelper.onDashboardShown(MainActivity.this);
    }

    public void updatePremiumStatus() {
        premiumActive = PurchaseStore.getInstance(this).isPremium(Util.getCourseLanguage(this));
        // Builds flag 26, which switches the hands-free buttons to the premium icon.
        ip.c_2.c().l(new MessageEvent(26));
    }

    /**
     * Closes one level per call: the course list first, refreshing the courses fragment below it,
     * then the courses fragment itself, which restores the bar and tab selection; returns false
     * when neither is open.
     */
    public boolean closeCoursesFragments() {
        Fragment listFragment = getSupportFragmentManager().findFragmentByTag("courses_all_list_fragment");
        CoursesFragment coursesFragment = (CoursesFragment) getSupportFragmentManager().findFragmentByTag("courses_main_fragment");
        if (listFragment != null) {
            Util.removeFragment(this, listFragment);
            if (coursesFragment != null) {
                coursesFragment.refresh();
            }
            return true;
        }
        if (coursesFragment != null) {
            Util.removeFragment(this, coursesFragment);
            showBottomNavigation();
            refreshBottomSelection();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back with no courses overlay: on learn it leaves through the default handling, on review
        // it goes home only when the overlay container is empty, and from any other tab or -1 it
        // goes home.
        if (!closeCoursesFragments()) {
            int selected = selectedMenuItemId;
            if (selected != R.id.dash_menu_review) {
                if (selected == R.id.dash_menu_learn) {
                    super.onBackPressed();
                } else {
                    showDashboardHome();
                }
            } else {
                ViewGroup container = (FrameLayout) findViewById(R.id.CoursesContentContainer);
                if (container == null || container.getChildCount() == 0) {
                    showDashboardHome();
                }
            }
        }
    }

    public void refreshCourses() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("courses_all_list_fragment");
        // After the course list is removed, the courses fragment is refreshed and a placement test
        // may be stacked on top.
        Util.removeFragment(this, fragment);

        fragment = getSupportFragmentManager().findFragmentByTag("courses_main_fragment");
        if (fragment != null) {
            CoursesFragment courses = (CoursesFragment) fragment;
            courses.refresh();
        }

        showPlacementFragment();
        hideBottomNavigation();
    }

    public void removeCourseFragments(boolean showBottom) {

        // The course list, courses fragment and overlay menu are each removed only when added,
        // then the review tab is selected.
        FragmentManager fm = getSupportFragmentManager();
        Fragment fr;
        fr = fm.findFragmentByTag("courses_all_list_fragment");
        if (fr != null && fr.isAdded()) {
            fm.beginTransaction().q(fr).i();
        }

        fr = fm.findFragmentByTag("courses_main_fragment");
        if (fr != null && fr.isAdded()) {
            fm.beginTransaction().q(fr).i();
        }

        fr = fm.findFragmentByTag("menu_without_menu");
        if (fr != null && fr.isAdded()) {
            fm.beginTransaction().q(fr).i();
        }

        if ((bottomNavigation = findViewById(R.id.bottom_navigation)) != null) {
            ip.c_2.c().o(new UpdateEvent(66));
            bottomNavigation.setSelectedItemId(R.id.dash_menu_review);
        }
    }

    public void showCoursesList(Integer fLanguageId, Integer fSelectedLanguage, boolean isSwitchLanguage, boolean returnFromPremium) {

        if (isFinishing())
            return;

        // The course button's tag marks that the list was opened to add a course, and the
        // notification button is disabled while the list is shown.
        courseImage.setTag("add_course");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
        Fragment fr = CourseListFragment.newInstance(fLanguageId, fSelectedLanguage, isSwitchLanguage, returnFromPremium);
        ft.c(R.id.CoursesContentContainer, fr, "courses_all_list_fragment");
        ft.i();
        disableNotificationButton();
    }

    /**
     * Only the review and More fragments are removed; the learn dashboard is left for
     * showDashboardHome to reuse.
     */
    public void removeBottomFragments() {
        final FragmentManager fmInst = getSupportFragmentManager();

        Fragment reviewFragment = fmInst.findFragmentByTag("dash_bottom_fragment_" + R.id.dash_menu_review);
        if (reviewFragment != null && reviewFragment.isAdded()) {
            fmInst.beginTransaction().q(reviewFragment).j();
        }

        Fragment moreFragment = fmInst.findFragmentByTag("dash_bottom_fragment_" + R.id.dash_menu_more);
        if (moreFragment != null && moreFragment.isAdded()) {
            fmInst.beginTransaction().q(moreFragment).j();
        }
    }

    public void openSearch() {

        final FragmentManager fmInst = getSupportFragmentManager();

        SearchFragment searchFragment = new SearchFragment();
        searchFragment.setOpenFrom(2);

        fmInst.beginTransaction().c(R.id.CoursesContentContainer, searchFragment, "fav_search_frag").i();
        // No tab counts as current while search is open, so the next tab selection rebuilds its
        // screen.
        selectedMenuItemId = -1;
    }

    public final void removeDashboardFragment() {
        try {
            // The dashboard is kept while it is the visible learn tab; otherwise it is dropped and
            // selectedMenuItemId set to -1 so the next learn selection builds a new one.
            if (selectedMenuItemId == R.id.dash_menu_learn && bottomNavVisible) {
                return;
            }

            if (dashboardFragment != null) {
                getSupportFragmentManager().beginTransaction().q(dashboardFragment).k();
                dashboardFragment = null;
                selectedMenuItemId = -1;
            }
        } catch (Exception ignored) {

        }
    }

    public void disableNotificationButton() {
        View view = findViewById(R.id.notifications_btn);
        if (view != null) {
            // Clears the click listener and puts back the plain notification icon.
            view.setOnClickListener(null);
            ImageView notificationImage = (ImageView) findViewById(R.id.action_bar_right_image);
            notificationImage.setImageResource(R.drawable.notification);
        }
    }

    public void showPlacementFragment() {
        final int langId = Util.getCourseLanguage(MainActivity.this);
        // A placement test is offered only when the course language differs from the interface
        // language, the test is still pending for that course and placement is available; content
        // is loaded before the fragment is added.
        if (langId != Util.getInterfaceLanguage(MainActivity.this)) {
            if (Prefs.isPlacementPending(MainActivity.this, langId) && Util.isPlacementAvailable(MainActivity.this)) {
                ContentLoader.getInstance(MainActivity.this).load(MainActivity.this);

                final FragmentManager fmInst = getSupportFragmentManager();
                final PlacementFragment pForm = new PlacementFragment();
                final FragmentTransaction ft = fmInst.beginTransaction();
                ft.c(R.id.CoursesContentContainer, pForm, "placement_main_fragment_tag").i();
            }
        }
    }

    public void openGame() {
        if (isFinishing() || isPaused)
            return;

        // Opens the game screen with game type 13 under request code 777; that code has no case in
        // onActivityResult, so its result goes through the default branch.
        Intent intent = new Intent(MainActivity.this, wpActivity.class);
        Bundle b = new Bundle();
        b.putInt("gameTypeFlag", 13);
        intent.putExtras(b);
        overridePendingTransition(R.anim.fadeout, R.anim.fadein);
        MainActivity.this.startActivityForResult(intent, 777);
    }

    public final void runAppStartChecks() {
        StartupChecker appHelper = new StartupChecker();
        appHelper.run(MainActivity.this);
    }

    public void showHandsFree(int bundleLevelCount) {
        int selectedLanguage = Util.getCourseLanguage(this);
        int uiLanguage = Util.getInterfaceLanguage(this);
        // Premium users whose course and interface language match get an information dialog
        // instead of the hands-free screen.
        if (premiumActive && selectedLanguage == uiLanguage) {
            new MessageDialog().show(MainActivity.this, getString(R.string.h_f_d_t), getString(R.string.h_f_d_m));
        } else {
            // Otherwise the screen opens unless the course's "dm" value is 1; it sets no current
            // tab (-1) and tells the notification scheduler it was opened.
            if (Prefs.getCourseInt(this, Util.getCourseLanguage(this), "dm") != 1) {
                HandsFreeFragment handsFreeDash = new HandsFreeFragment(bundleLevelCount);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
                ft.c(R.id.CoursesContentContainer, handsFreeDash, "hands_free_frag").i();
                selectedMenuItemId = -1;

                NotificationScheduler notification = new NotificationScheduler();
                notification.onHandsFreeOpened(MainActivity.this);
            }
        }
    }

    public void rescheduleNotifications() {
        final NotificationScheduler nr = new NotificationScheduler();
        nr.reschedule(MainActivity.this);
        updateNotificationBadge();
    }

    /**
     * Clears all seven content caches; called on create, destroy and TRIM_MEMORY_COMPLETE.
     */
    public void initializeLibraries() {
        LearnCache.clear();
        ReviewCache.clear();
        GameCache.clear();
        LevelCache.clear();
        TopicCache.clear();
        CourseCache.clear();
        MediaCache.clear();
    }

    public void refreshBottomSelection() {
        bottomNavigation = findViewById(R.id.bottom_navigation);
        if (bottomNavigation != null) {
            // With no current tab (-1) the learn tab is selected, and the course flag is refreshed
            // in case the course language changed.
            final int itemID = selectedMenuItemId == -1 ? R.id.dash_menu_learn : selectedMenuItemId;
            bottomNavigation.setSelectedItemId(itemID);
        }

        if (courseImage != null) {
            int selectedLanguageId = Util.getCourseLanguage(this);
            courseImage.setImageResource(Util.getDrawableId(MainActivity.this, "flag_" + selectedLanguageId));
        }
    }

    public void hideBottomNavigation() {

        // Set before the view lookup so the flag changes even when the bar is missing.
        bottomNavVisible = false;
        eg.g_2.a().g("dnvskvj", "hideBottomNavigation");
        bottomNavigation = findViewById(R.id.bottom_navigation);

        if (bottomNavigation != null) {
            // A behavior is attached only long enough to call hide on it, then removed from the
            // layout params.
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomNavigation.getLayoutParams();
            if (layoutParams.getBehavior() == null)
                layoutParams.setBehavior(new BottomNavigationBehavior());
            if (layoutParams.getBehavior() instanceof BottomNavigationBehavior)
                ((BottomNavigationBehavior) layoutParams.getBehavior()).hide(bottomNavigation);

            layoutParams.setBehavior(null);
            bottomNavigation.setLayoutParams(layoutParams);
        }
    }

    public void showBottomNavigation() {
        bottomNavVisible = true;
        eg.g_2.a().g("dnvskvj", "showBottomNavigation");
        bottomNavigation = findViewById(R.id.bottom_navigation);
        if (bottomNavigation != null) {
            bottomNavigation.setBackgroundColor(getResources().getColor(R.color.dashboard_bottom_menu_background));
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) bottomNavigation.getLayoutParams();
            if (params.getBehavior() == null)
                params.setBehavior(new BottomNavigationBehavior());
            if (params.getBehavior() instanceof BottomNavigationBehavior)
                ((BottomNavigationBehavior) params.getBehavior()).show(bottomNavigation);

            //remove behavior for more menu
            if (selectedMenuItemId == R.id.dash_menu_more) {
                params.setBehavior(null);
            }

            bottomNavigation.setLayoutParams(params);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The saved interface language is applied before super handles the new configuration.
        Util.applyLocale(this, Util.getInterfaceLanguage(this));
        super.onConfigurationChanged(newConfig);

        // Only a real change of orientation or layout direction resets the toolbar height from the
        // dimension resource, sets RTL when needed and tells the interstitial helper.
        if (lastOrientation != newConfig.orientation || newConfig.getLayoutDirection() != lastLayoutDirection) {
            lastOrientation = newConfig.orientation;
            lastLayoutDirection = newConfig.getLayoutDirection();
            LinearLayout toolbar = findViewById(R.id.toolbarContainerMain);
            if (toolbar != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
                params.height = getResources().getDimensionPixelOffset(R.dimen.action_bar_dash_size);
                toolbar.setLayoutParams(params);
                if (Util.isRtl(this))
                    toolbar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }

            if (interstitialHelper != null) {
                interstitialHelper.onLayoutChanged();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            // 911 returns an image whose URI opens the photo overlay; a null intent is ignored.
            case 911:
                if (intent != null) {
                    showPhotoFragment(intent.getData());
                }
                break;

            case 888: {
                OfferManager offerHelper = new OfferManager(MainActivity.this);
                // 888 starts the offer with a value of 30 and, 100 ms later, builds flag 3, which
                // opens menu 1.
                offerHelper.start("offer", 30);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ip.c_2.c().l(new MessageEvent(3));
                    }
                }, 100);
                break;
            }

            case 55555: {

                // Result code 1 refreshes the user state only the first time, as reviewCounter
                // then holds 1.
                if (resultCode == 1) {
                    if (reviewCounter == 0) {
                        reviewCounter++;
                        refreshUserState();
                    }
                }
                break;
            }

            case 987: {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                ProgressTracker taskInstance = new ProgressTracker();
                taskInstance.update(MainActivity.this, "np", Prefs.getPendingProgress(this));
                // After recording progress, a result at or above the threshold shows the premium
                // offer unless the subscription state is 0 or 1.
                if (resultCode >= new Thresholds().getResultThreshold(this)) {
                    SubscriptionStatus premiumStatus = PurchaseStore.getInstance(MainActivity.this).getSubscriptionStatus(Util.getCourseLanguage(this));
                    if (premiumStatus.getState() != 0 && premiumStatus.getState() != 1) {
                        showPremiumOffer();
                    }
                }
                break;
            }

            default:
                // Default branch, reached by request 777 from openGame: result 88 shows the
                // no-content dialog, 888 opens menu 1 as above, and any other result hands over to
                // the interstitial helper, which returns false when it did not handle it.
                if (resultCode == 88) {
                    String d_h = MainActivity.this.getString(R.string.no_child_content_dialog_title), d_m = MainActivity.this.getString(R.string.no_child_content_dialog_message), d_b = MainActivity.this.getString(R.string.no_child_content_dialog_button);
                    new MessageDialog().showWithButton(this, d_h, d_m, d_b);
                } else
                    if (resultCode == 888) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ip.c_2.c().l(new MessageEvent(3));
                            }
                        }, 100);
                    } else {

                        if (!interstitialHelper.handleResult(MainActivity.this)) {
                            onReturnFromGame();
                            scheduleInterstitial();
                        }
                    }
                break;
        }

        // Every result path ends by letting the user's orientation setting apply again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    public final void showPhotoFragment(Uri imageUri) {
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        PhotoFragment fragment = new PhotoFragment();
        fragment.setOpenFrom(2);
        fragment.setImageUri(imageUri);
        // The photo overlay opens without animation and is told it was opened from this screen
        // (2).
        ft.setCustomAnimations(0, 0);
        ft.c(R.id.CoursesContentContainer, fragment, "performance_show_photo_fragment_tag");
        ft.i();
    }

    public final void checkPendingTransactions(final Context context) {
        final FirebaseFirestore firestore = FirebaseFirestore.e();
        t_2 user = FirebaseAuth.getInstance().f();
        if (user != null && !user.D0()) {
            final String userId = Util.getUserDocumentId(context, user);
            firestore.a("app").E("c_v1").f("u").E(userId).f("phf").B("type", 3).B("automatic", Boolean.TRUE).B("s", Boolean.FALSE)
                    .j().addOnSuccessListener(new OnSuccessListener<rh.a0_2>() {
                @Override
                public void onSuccess(rh.a0_2 result) {
                    // Notify about the first unflagged record, then flag it.
                    for (rh.g_2 document : result.d()) {
                        if (document == null || document.h() == null) {
                            continue;
                        }
                        Map<String, Object> data = document.h();
                        if (data == null) {
                            continue;
                        }
                        // A missing amount or date becomes the text "null", which parseInt or
                        // parseLong rejects with a NumberFormatException.
                        int amount = Integer.parseInt(String.valueOf(data.get("amount")));
                        Date date = new Date(Long.parseLong(String.valueOf(data.get("date"))));
                        String formattedDate = new SimpleDateFormat("MM-dd-yyyy").format(date);
                        String languageName = Util.getLanguageName(context, Util.getCourseLanguage(context));
                        NotificationScheduler scheduler = new NotificationScheduler();
                        String title = context.getString(R.string.m_a_r_t);
                        scheduler.show(context, 11, 0, title, context.getString(R.string.m_a_r_m, String.valueOf(amount), formattedDate, languageName));
                        new NotificationScheduler().refresh(MainActivity.this.getApplicationContext());
                        Map<String, Object> update = new HashMap<>();
                        update.put("s", Boolean.TRUE);
                        firestore.a("app").E("c_v1").f("u").E(userId).f("phf").E(document.j()).t(update, c0_2.c());
                        break;
                    }
                }
            });
        }
    }

    /**
     * Static helpers that read or write this activity's fields or call its methods for the
     * runnables and callbacks above; isPremiumActive returns the cached flag without refreshing
     * it.
     */
    public static boolean isPremiumActive(final MainActivity activity) {
        return activity.premiumActive;
    }

    public static void runRatingCheck(final MainActivity activity) {
        activity.showRatingPrompt();
    }

    public static void runCheckPremiumOffer(final MainActivity activity) {
        activity.checkPremiumOffer();
    }

    public static InterstitialHelper getInterstitialHelper(final MainActivity activity) {
        return activity.interstitialHelper;
    }

    public static void runCheckPendingTransactions(final MainActivity activity, @NonNull final Context ctx) {
        activity.checkPendingTransactions(ctx);
    }

    /**
     * The setters return the value they store.
     */
    public static int setTicketRequestId(final MainActivity activity, int value) {
        activity.ticketRequestId = value;
        return value;
    }

    public static String getTicketToken(final MainActivity activity) {
        return activity.ticketToken;
    }

    public static String setTicketToken(final MainActivity activity, final String value) {
        activity.ticketToken = value;
        return value;
    }

    public static BottomNavigationView getBottomNavigation(final MainActivity activity) {
        return activity.bottomNavigation;
    }

    public static void runUpdatePremiumOffers(final MainActivity activity) {
        activity.updatePremiumOffers();
    }

    public static void runHidePremiumOffers(final MainActivity activity) {
        activity.hidePremiumOffers();
    }

    public static boolean isAllowOffer(final MainActivity activity) {
        return activity.allowOffer;
    }

    public static void runShowReviewFragment(final MainActivity activity, final int action) {
        activity.showReviewFragment(action);
    }

    /**
     * Carries the loading dialog and this activity from flag 34 so WrongAnswerDialogTask can
     * dismiss the one and show a message on the other.
     */
    class TaskCallback {

        final LoadingDialog task;
        final MainActivity activity;

        TaskCallback(final LoadingDialog task) {
            activity = MainActivity.this;
            this.task = task;
        }
    }
}
