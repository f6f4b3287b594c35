/*
 * Builds a settings screen whose choices are loaded into a SettingsState, either from UserPrefs or
 * from a saved Bundle, and then shown by setupViews. Buttons and switches all report to one
 * SettingsListener, which writes each switch change straight to UserPrefs. A DifficultyFragment
 * and the language, unlock and message dialogs call back into the activity, which updates the
 * state and stores it. The resumed flag decides whether a dialog may be shown now; otherwise
 * showLangFeedback and pendingResult defer it to onResumeFragments. On back, the result code tells
 * the caller whether the language or the difficulty changed.
 */
package com.norvotix.base;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import com.norvotix.base.global.Notifications;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Set;

import unnamed.Analytics;
import unnamed.AndroidUtils;
import unnamed.AppGlobal;
import unnamed.BillingManager;
import unnamed.DifficultyFragment;
import unnamed.Game;
import unnamed.Language;
import unnamed.LanguageDialogFragment;
import unnamed.MessageDialogFragment;
import unnamed.TutorialManager;
import unnamed.UnlockDialogFragment;
import unnamed.UserPrefs;
import unnamed.UserProgress;

/**
 * Settings screen: language, difficulty, notification, sound and tutorial reset options.
 */
public class SettingsActivity extends AppCompatActivity
        implements MessageDialogFragment.IMDResultHandler,
        UnlockDialogFragment.UnlockResultHandler,
        DifficultyFragment.DifficultyCallback,
        LanguageDialogFragment.LanguageDialogListener {
    
    /**
     * Request codes compared in onActivityResult; ACTION_LINK closes the screen on success, and
     * ACTION_UNLOCK clears tutorialActive.
     */
    private static final int ACTION_LINK = 6;
    private static final int ACTION_UNLOCK = 7;

    /**
     * ACTION_LIKE is handled in onActivityResult. ACTION_STORE is used to start the store, but
     * onActivityResult has no branch for it, so its result only reaches super.
     */
    private static final int ACTION_LIKE = 10;
    private static final int ACTION_STORE = 15;

    // view tags
    private static final int ACTION_LANGUAGE = 1;
    /**
     * Tags are set on the views and read back as Integer in SettingsListener. Each value must be
     * unique among the controls that share the same callback.
     */
    private static final int ACTION_RESET = 2;
    private static final int ACTION_SWITCH_NOTIFICATIONS = 3841;
    private static final int ACTION_SWITCH_PREV_DIFFICULTY = 3842;
    private static final int ACTION_SWITCH_PHONEMES = 3843;
    private static final int ACTION_SWITCH_SOUND = 3844;

    // message dialog code of the reset confirmation
    private static final int STATE_RESET_TUTORIAL = 15;

    // activity results
    private static final int RESULT_LANGUAGE = 10;
    /**
     * Custom result codes for the caller. Android's RESULT_OK is -1 and RESULT_CANCELED is 0, so
     * 10 to 12 cannot be confused with them.
     */
    private static final int RESULT_DIFFICULTY = 11;
    private static final int RESULT_TUTORIAL = 12;

    /**
     * Language code handed to LanguageDialogFragment; reloaded from preferences when a selection
     * comes back null.
     */
    private String activeLang;
    /**
     * Set when the language button is tapped while the activity is not resumed, so
     * onResumeFragments can open the dialog later.
     */
    private boolean showLangFeedback;
    
    /**
     * Both set by the ACTION_LIKE result and used in onResumeFragments, where a fragment dialog
     * can be shown after returning from another activity.
     */
    private boolean pendingResult; 
    private boolean userAccepted; 

    private DifficultyFragment difficultySelector;
    private Button languageButton;
    private Button resetButton;
    
    private SwitchCompat notificationSwitch; 
    private SwitchCompat previousDiffSwitch; 
    private SwitchCompat phonemesSwitch; 
    private SwitchCompat soundSwitch;
    
    /**
     * True only between resume and pause or save; dialogs are shown only while it is true.
     */
    private boolean resumed;
    private SettingsState state;
    private SettingsListener listener;
    /**
     * Once set by the early exit in onCreate, it keeps resumed false, so no dialog is shown from
     * the resume callbacks.
     */
    private boolean blocked = false;
    private boolean tutorialActive;
    private boolean showAdvanced;
    
    /**
     * When the profile manager is not ready, super gets null so no saved fragments are restored,
     * the screen cancels and closes, and state stays null; onBackPressed and
     * onConfigurationChanged check for that null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!AppGlobal.getInstance().profileManager.isReady()){
            super.onCreate(null);
            blocked = true;
            setResult(RESULT_CANCELED);
            finish();
            AndroidUtils.overrideTransitionBack(this);
            return;
        }
        
        super.onCreate(savedInstanceState);
        AndroidUtils.applyLocale(this);
        setContentView(R.layout.activity_settings);
        setupToolbar();

        // Must be built before setupViews, which reads the language, switch values and difficulty
        // from it.
        state = new SettingsState(savedInstanceState);

        if (savedInstanceState != null) {
            showLangFeedback = savedInstanceState.getBoolean("showLF"); 
            activeLang = savedInstanceState.getString("aLC");
            tutorialActive = savedInstanceState.getBoolean("tutActive");
            showAdvanced = savedInstanceState.getBoolean("showAdv");
        } else {
            showLangFeedback = false;
            activeLang = AppGlobal.getInstance().preferences.getLangCode();
            tutorialActive = false;
            showAdvanced = false;
        }

        // Stays false until onResume, so taps during creation defer or drop their dialogs.
        resumed = false;
        
        pendingResult = false;
        userAccepted = false;
        setupViews();
    }

    /**
     * Clears resumed first, so taps arriving after the state is saved do not commit dialog
     * fragments. The keys must match those read in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        resumed = false;
        
        state.saveTo(outState);
        outState.putBoolean("showLF", showLangFeedback);
        outState.putString("aLC", activeLang);
        outState.putBoolean("tutActive", tutorialActive);
        outState.putBoolean("showAdv", showAdvanced);
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Clearing the weak reference makes any late click or check callback return early instead of
     * touching a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (listener != null) {
            listener.activityRef.clear();
            listener = null;
        }
        AppGlobal.getInstance().soundManager.dispose();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!blocked) {
            resumed = true;
        }
    }

    /**
     * Shows any dialog deferred while paused. For example, after an accepted ACTION_LIKE result,
     * pendingResult and userAccepted are both true, so an info dialog states 5 days and the
     * selector marks levels 2 and 3. Both flags are then reset, so this happens once.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (!blocked) {
            resumed = true;
            if (showLangFeedback) {
                LanguageDialogFragment.show(this, activeLang, false);
                showLangFeedback = false;
            }
            if (pendingResult){
                pendingResult = false;
                if (userAccepted){
                    int animDays = 5;
                    MessageDialogFragment.show(this,
                            MessageDialogFragment.MessageDialogType.TYPE_INFO,
                            this.getString(R.string.like_reward_title),
                            String.format(this.getString(R.string.like_reward_message), animDays),
                            -1);
                    if (difficultySelector != null){
                        difficultySelector.markSelected(2);
                        difficultySelector.markSelected(3);
                    }
                }
                userAccepted = false;
            }
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * Called again from onConfigurationChanged, so each call makes a new listener and new view
     * bindings from the unchanged state.
     */
    private void setupViews() {
        listener = new SettingsListener(this);
        
        languageButton = (Button) findViewById(R.id.settings_button_language);
        languageButton.setText(Language.GameTypeUtil
                .findByKey(AppGlobal.getInstance().profileManager.languages, state.language).label);
        languageButton.setTag(ACTION_LANGUAGE);
        languageButton.setOnClickListener(listener);
        
        resetButton = (Button) findViewById(R.id.settings_button_restart);
        resetButton.setTag(ACTION_RESET);
        resetButton.setOnClickListener(listener);
        
        findViewById(R.id.settings_button_tutorial);
        findViewById(R.id.settings_button_link);
        findViewById(R.id.settings_button_about);

        notificationSwitch = (SwitchCompat) findViewById(R.id.settings_switch_notifications);
        previousDiffSwitch = (SwitchCompat) findViewById(R.id.settings_switch_prevlang);
        phonemesSwitch = (SwitchCompat) findViewById(R.id.settings_switch_spelling);
        soundSwitch = (SwitchCompat) findViewById(R.id.settings_switch_sounds);
        
        bindSwitch(notificationSwitch, ACTION_SWITCH_NOTIFICATIONS, state.notifications);
        bindSwitch(previousDiffSwitch, ACTION_SWITCH_PREV_DIFFICULTY, state.previousDiff);
        bindSwitch(soundSwitch, ACTION_SWITCH_SOUND, state.sound);
        
        // the phonemes switch and its panel stay hidden
        phonemesSwitch.setVisibility(View.GONE);
        View phonemePanel = findViewById(R.id.settings_phoneme_panel);
        phonemePanel.setVisibility(View.GONE);

        // The difficulty selector: a toggle per level, the unlocked levels enabled and the stored
        // difficulty checked. A new one replaces any earlier selector (saved state, new layout).
        int unlockedLevel = AndroidUtils.getUnlockedLevel();
        Bundle args = new Bundle();
        args.putInt("sfd0", 3);
        args.putIntArray("sfd1", new int[]{1, 2, 3});
        args.putBooleanArray("sfd2", new boolean[]{true, unlockedLevel >= 2, unlockedLevel >= 3});
        args.putInt("sfd3", state.difficulty);
        difficultySelector = new DifficultyFragment();
        difficultySelector.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_difficulty_container, difficultySelector).commit();
    }
    
    /**
     * The checked value is set before the listener is attached, so the initial value does not
     * trigger a write back to the preferences.
     */
    private void bindSwitch(SwitchCompat switchControl, int actionType, boolean checkedState){
        switchControl.setChecked(checkedState);
        switchControl.setTag(actionType);
        switchControl.setOnCheckedChangeListener(listener);
    }
    
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * The toolbar home button goes through onBackPressed, so it returns the same result code as
     * the back key.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the layout for the new configuration from the kept state, so switch values,
     * language and difficulty survive. A blocked screen has null state and is skipped.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (state != null){
            setContentView(R.layout.activity_settings);
            setupToolbar();
            setupViews();
            setTitle(R.string.settings_title);
        }
    }

    /**
     * Language takes precedence over difficulty. If both changed, the caller gets RESULT_LANGUAGE;
     * if neither changed, it gets RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        if (state == null){
            super.onBackPressed();
            AndroidUtils.overrideTransitionBack(this);
        } else {
            int code = RESULT_OK;
            if (state.langChanged){
                code = RESULT_LANGUAGE;
            } else if (state.diffChanged){
                code = RESULT_DIFFICULTY;
            }
            setResult(code);
            finish();
            AndroidUtils.overrideTransitionBack(this);
        }
    }

    /**
     * For ACTION_LIKE, an OK result with plus pending extends the ad-free period, turns plus off,
     * and registers a promotion ending 5 days from today. Calendar rolls over the month and year,
     * and MONTH is zero-based, hence the +1 (January gives 1). The outcome is logged as yes-yes or
     * yes-no, and the dialog is deferred through pendingResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTION_LINK) {
            if (resultCode == RESULT_OK){
                setResult(RESULT_OK);
                finish();
                AndroidUtils.overrideTransitionBack(this);
            }
        } else if (requestCode == ACTION_UNLOCK){
            tutorialActive = false;
        } else if (requestCode == ACTION_LIKE){
            UserPrefs prefs =  AppGlobal.getInstance().preferences;
            if (resultCode == RESULT_OK){
                if (prefs.isPlusPending()){
                    prefs.extendAdFree();
                    prefs.disablePlus();
                    GregorianCalendar day = new GregorianCalendar();
                    day.add(Calendar.DATE, 5);
                    AppGlobal.getInstance();
                    int year = day.get(Calendar.YEAR);
                    int month = day.get(Calendar.MONTH) + 1;
                    int date = day.get(Calendar.DAY_OF_MONTH);
                    BillingManager.addPromotion(BillingManager.Promotions.PromoType.TYPE_6, 5, year, month, date);
                }
                userAccepted = true;
            } else {
                userAccepted = false;
            }
            pendingResult = true;
            Analytics.logUserAction(Analytics.ActionId.PLUS_ONE,
                    userAccepted ? "yes-yes" : "yes-no");
        }
        // super is called for every request code, so results still reach the fragments.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Ignores selections that should not load and re-selection of the current level. The locked
     * check reads the fragment's checkedStates only once its view exists. Without a view, locked
     * stays false and the level is saved directly.
     */
    @Override
    public void onCurrentDiffSelected(int level, boolean shouldLoad) {
        if (!shouldLoad || level == state.difficulty) {
            return;
        }
        DifficultyFragment fragment = difficultySelector;
        boolean locked = false;
        if (fragment.getView() != null) {
            Boolean unlocked = fragment.checkedStates.get(level);
            if (unlocked == null)
                unlocked = false; // desi ar ajuns null ar insemna ca e locked
            locked = !unlocked;
        }
        // A locked level opens the unlock dialog only when resumed. Either way, the selector's
        // toggle goes back to the stored difficulty.
        if (locked) {
            if (resumed) {
                // Points come from the level below, at index level - 1. Level 2 needs 1000 points
                // and uses the beginner icon; level 3, or any other level, needs 500 and uses the
                // intermediate icon.
                int pointsGot = AppGlobal.getInstance().lessonManager.getPoints(level - 1);
                int pointsNeeded = level == 2 ? 1000 : 500;
                int icon = level == 2 ? R.drawable.ic_diff_beginner : R.drawable.ic_diff_intermediate;
                int current = state.difficulty;
                int type = UnlockDialogFragment.DialogType.TYPE_ONE;
                
                // With plus pending, the points of levels 1 to 3 are summed. For example, 20 + 20
                // + 15 = 55 is above 50 and gives TYPE_THREE, while 30 gives TYPE_TWO. Without
                // plus, level 3 always gets TYPE_TWO.
                if (level == 3){
                    UserProgress rep = AppGlobal.getInstance().lessonManager;
                    boolean plusEnabled = AppGlobal.getInstance().preferences.isPlusPending();
                    if (plusEnabled){
                        int basicScore = 0;
                        basicScore += rep.getPoints(1);
                        basicScore += rep.getPoints(2);
                        int upperGate = basicScore + rep.getPoints(3);
                        int lowerGate = 50;
                        if (upperGate > lowerGate){
                            type = UnlockDialogFragment.DialogType.TYPE_THREE;
                        } else {
                            type = UnlockDialogFragment.DialogType.TYPE_TWO;
                        }
                    } else {
                        type = UnlockDialogFragment.DialogType.TYPE_TWO;
                    }
                }
                // Level 2 keeps TYPE_ONE unless the like prompt should be shown, in which case it
                // gets TYPE_FOUR.
                if (level == 2){
                    boolean showLike = 
                            AppGlobal.getInstance().preferences.shouldShowLikePrompt();
                    type = showLike ? UnlockDialogFragment.DialogType.TYPE_FOUR : type;
                }
                
                UnlockDialogFragment.showDialog(this, pointsGot, pointsNeeded, icon, current, type);
            }
            difficultySelector.setToggleState(state.difficulty, true);
        } else {
            // Unlocked levels are stored at once; saveDifficulty marks a change only when the
            // level differs from the stored one.
            state.difficulty = level;
            state.saveDifficulty();
        }
    }

    @Override
    public void onLangActive(String langCode) {
        activeLang = langCode;
    }

    /**
     * A language failure closes the screen as canceled, with no change result.
     */
    @Override
    public void onLangError() {
        setResult(RESULT_CANCELED);
        finish();
        AndroidUtils.overrideTransitionBack(this);
    }

    /**
     * The chosen code is written to preferences and the locale is reapplied at once. langChanged
     * only ever turns on: going en to de and back to en still reports a change on back. A null
     * code (no selection) restores activeLang from preferences.
     */
    @Override
    public void onLangSelected(String langCode) {
        showLangFeedback = false;
        if (langCode != null) {
            // "n/a" falls back to English
            langCode = langCode.equals("n/a") ? "en" : langCode;
            
            state.language = langCode;
            languageButton.setText(Language.GameTypeUtil
                    .findByKey(AppGlobal.getInstance().profileManager.languages, state.language).label);
            state.langChanged = state.langChanged || !state.prefs.getLangCode()
                    .equals(state.language);
            state.prefs.setLangCode(state.language);
            AndroidUtils.applyLocale(this);
        } else {
            activeLang = AppGlobal.getInstance().preferences.getLangCode();
        }
    }

    /**
     * Only the reset confirmation code acts here; Cancel reports 0 and is ignored. Every screen
     * type that has a set of shown ids is cleared, saved and flagged for replay, and types without
     * a set are skipped. After that loop, the queues are reinitialized and the replay flags saved,
     * before the screen closes with RESULT_TUTORIAL.
     */
    @Override
    public void onMessageDialogResult(int resultCode) {   
        if (resultCode == STATE_RESET_TUTORIAL) {
            TutorialManager.TutorialState tutorialState = AppGlobal.getInstance().crashReporter.state;
            for (int idx = 0; idx < TutorialManager.ScreenType.values().length; idx++) {
                TutorialManager.ScreenType key = TutorialManager.ScreenType.values()[idx];
                Set<Integer> ids = tutorialState.shownIds.get(key);
                if (ids != null) {
                    ids.clear();
                    tutorialState.saveShown(key);
                    tutorialState.replayFlags.put(key, true);
                }
            }
            
            tutorialState.initQueues();
            tutorialState.saveReplay();
            
            setResult(RESULT_TUTORIAL);
            finish();
            AndroidUtils.overrideTransitionBack(this);
        }
    }
    
    /**
     * The target difficulty is stored whatever the result. After 3000 ms on the current thread's
     * looper, level 2 is marked and toggled, but only if the page is liked or in-app days remain.
     * The fifth option also opens the store, passing the placement's ordinal.
     */
    @Override
    public void onUnlockDialogResult(int result, final int target) {
        state.difficulty = target;
        state.saveDifficulty();
        
        // refresh the selector a little later
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (difficultySelector != null){
                    UserPrefs prefs =  AppGlobal.getInstance().preferences;
                    if (!prefs.isFbLiked() && !(prefs.getInAppDaysLeft() > 0)){
                        return;
                    }
                    difficultySelector.markSelected(2);
                    difficultySelector.setToggleState(2, true);
                }
            }
        }, 3000);
        
        if (result == UnlockDialogFragment.UnlockResult.FIFTH_OPTION){
            SettingsActivity source = SettingsActivity.this;
            Game.PlacementType placement = Game.PlacementType.UNLOCK_DIALOG;
            Intent intent = new Intent(source, StoreActivity.class);
            intent.putExtra("pSource", placement.ordinal());
            startActivityForResult(intent, ACTION_STORE);
        }
    }

    /**
     * Screen tracking starts with each start; onStop calls initTracker.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackScreen(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.initTracker();
    }
    
    /**
     * In-memory copy of the editable settings. diffChanged and langChanged only ever turn on and
     * are carried through the Bundle, so a recreated screen still returns the right result code.
     */
    static final class SettingsState {
        public int difficulty;
        public boolean sound;
        public String language;
        public boolean notifications;
        public boolean previousDiff;
        public boolean usePhonemes;
        final UserPrefs prefs;
        boolean diffChanged;
        boolean langChanged;
        
        public SettingsState(Bundle savedInstanceState){
            prefs = AppGlobal.getInstance().preferences;
            if (savedInstanceState != null) {
                loadFrom(savedInstanceState);
            } else {
                difficulty = prefs.getDifficulty();
                sound = prefs.isSoundOn();
                language = prefs.getLangCode();
                notifications = !prefs.isNotificationOptout();
                previousDiff = prefs.isPrevDiff();
                usePhonemes = false;
                diffChanged = false;
                langChanged = false;
            }
        }
        
        /**
         * Keys must match loadFrom.
         */
        public void saveTo(Bundle outState){
            outState.putInt("selDiff", difficulty);
            outState.putBoolean("selSound", sound);
            outState.putString("selLang", language);
            outState.putBoolean("notif", notifications);
            outState.putBoolean("prevDiff", previousDiff);
            outState.putBoolean("usePhonemes", usePhonemes);
            outState.putBoolean("diffChanged", diffChanged);
            outState.putBoolean("langChanged", langChanged);
        }
        
        /**
         * Missing keys fall back to difficulty 1 and sound on; the other booleans become false and
         * the language null.
         */
        public void loadFrom(Bundle savedInstanceState){
            difficulty = savedInstanceState.getInt("selDiff", 1);
            sound = savedInstanceState.getBoolean("selSound", true);
            language = savedInstanceState.getString("selLang");
            notifications = savedInstanceState.getBoolean("notif");
            previousDiff = savedInstanceState.getBoolean("prevDiff");
            usePhonemes = savedInstanceState.getBoolean("usePhonemes");
            diffChanged = savedInstanceState.getBoolean("diffChanged", false);
            langChanged = savedInstanceState.getBoolean("langChanged", false);
        }
        
        /**
         * The comparison must run before setDifficulty; written the other way, the stored value
         * would always equal difficulty and no change would be reported.
         */
        public final void saveDifficulty(){
            diffChanged = diffChanged || prefs.getDifficulty() != difficulty;
            prefs.setDifficulty(difficulty);
        }
    }

    /**
     * Holds the activity only weakly, so views keeping this listener do not keep a destroyed
     * activity alive; onDestroy clears the reference.
     */
    static final class SettingsListener implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        final WeakReference<SettingsActivity> activityRef;
        
        public SettingsListener(SettingsActivity context){
            activityRef = new WeakReference<>(context);
        }
        
        /**
         * A language tap while paused is kept in showLangFeedback for onResumeFragments. A reset
         * tap while paused is dropped. The reset confirmation uses code STATE_RESET_TUTORIAL, and
         * its Cancel button reports 0.
         */
        @Override
        public final void onClick(View view) {
            if (activityRef.get() == null) {
                return;
            }
            SettingsActivity activity = activityRef.get();
            switch ((Integer) view.getTag()) {
                case ACTION_LANGUAGE:
                    activity.showLangFeedback = true;
                    if (activity.resumed) {
                        LanguageDialogFragment.show(activity, activity.activeLang, false);
                        activity.showLangFeedback = false;
                    }
                    break;
                case ACTION_RESET:
                    if (activity.resumed) {
                        String title = activity.getString(R.string.reset_tutorial_title);
                        String text = activity.getString(R.string.reset_tutorial_text);
                        MessageDialogFragment
                                .show(activity,
                                        MessageDialogFragment.MessageDialogType.TYPE_INFO,
                                        title,
                                        text,
                                        STATE_RESET_TUTORIAL)
                                .setNegativeButton(
                                        activity.getString(R.string.btn_cancel), 
                                        0);
                    }
                    break;
            }
            
        }
        /**
         * Views without a tag are ignored. Notifications and previous difficulty write their keys
         * straight through the SharedPreferences editor and mirror the values on the UserPrefs
         * fields; apply() saves in the background. Turning notifications on resets and reschedules
         * them, and turning them off cancels the alarm. Sound and phonemes go through the
         * UserPrefs setters.
         */
        @Override
        public final void onCheckedChanged(CompoundButton button, boolean state) {
            if (activityRef.get() == null) {
                return;
            }
            SettingsActivity activity = activityRef.get();
            if (button.getTag() == null) {
                return;
            }
            switch ((Integer) button.getTag()) {
                case ACTION_SWITCH_NOTIFICATIONS: {
                    activity.state.notifications = state;
                    UserPrefs prefs = activity.state.prefs;
                    boolean optout = !activity.state.notifications;
                    SharedPreferences.Editor editor = prefs.prefs.edit();
                    editor.putBoolean("notificationOptout", optout);
                    prefs.notificationOptout = optout;
                    editor.apply();
                    Notifications n = AppGlobal.getInstance().notifications;
                    if (activity.state.notifications) {
                        n.resetAndReschedule();
                    } else {
                        n.cancelAlarm();
                    }
                    break;
                }
                case ACTION_SWITCH_SOUND:
                    activity.state.sound = state;
                    activity.state.prefs.setSound(activity.state.sound);
                    break;
                case ACTION_SWITCH_PREV_DIFFICULTY: {
                    activity.state.previousDiff = state;
                    UserPrefs prefs = activity.state.prefs;
                    boolean prevDiff = prefs.prevDiff = activity.state.previousDiff;
                    SharedPreferences.Editor editor = prefs.prefs.edit();
                    editor.putBoolean("prevDiff", prevDiff);
                    editor.apply();
                    break;
                }
                case ACTION_SWITCH_PHONEMES:
                    activity.state.usePhonemes = state;
                    activity.state.prefs.setUsePhonemes(activity.state.usePhonemes);
                    break;
            }
        }
    }
}
