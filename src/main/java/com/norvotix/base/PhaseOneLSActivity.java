/*
 * Runs the first loading stage. On first resume it starts the sound manager's setup with the
 * profile manager as its content source and listens for the language list to load. When loading
 * succeeds and fragments can be shown, selectLanguage either accepts the stored language or shows
 * the language dialog; a chosen language is saved and PhaseTwoLSActivity is opened once. That
 * screen's result, and any activity result the sound manager does not claim, are passed back to
 * the caller. started, langLoaded, langCode and phaseTwoStarted survive recreation through the
 * saved state, and fragmentsReady gates the language dialog.
 */
package com.norvotix.base;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import unnamed.AndroidUtils;
import unnamed.Analytics;
import unnamed.AppGlobal;
import unnamed.BitmapUtils;
import unnamed.ContentUpdateManager;
import unnamed.LanguageDialogFragment;
import unnamed.MessageDialogFragment;
import unnamed.UserPrefs;

public class PhaseOneLSActivity extends FragmentActivity
        implements ContentUpdateManager.LanguageListener,
        MessageDialogFragment.IMDResultHandler,
        LanguageDialogFragment.LanguageDialogListener {
    private ImageView leftImage;
    private ImageView logoView;
    private ImageView backgroundView;

    private boolean transitioning;
    /**
     * True only between onResumeFragments and the next pause or state save; showing the language
     * dialog outside that window would commit a fragment after state is saved.
     */
    private boolean fragmentsReady = false;
    private boolean phaseTwoStarted;

    /**
     * Set once the language list loads without error, and cleared once a language is chosen so
     * onResumeFragments does not ask again.
     */
    private boolean langLoaded = false;
    /**
     * Unlike the other flags, this one is not written to the saved state.
     */
    private boolean langSelected = false;
    private boolean started = false;

    /**
     * The language preselected in the dialog; it starts as the stored code and then follows
     * onLangActive.
     */
    private String langCode;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the sound manager claims stop here; any other, such as the one from
        // PhaseTwoLSActivity under request 2, is handed to the caller and this screen closes.
        if(!AppGlobal.getInstance().soundManager.handleActivityResult(requestCode, resultCode, data)) {
            // pass to parent activity
            setResult(resultCode, data);
            finish();
            AndroidUtils.overrideTransitionBack(this);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AndroidUtils.overrideTransitionBack(this);
    }

    @Override
    protected void onCreate(final Bundle instance) {
        super.onCreate(instance);

        fragmentsReady = false;

        if(null != instance) {
            // The key suffixes map is1 to langLoaded, is2 to started, is3 to langCode and is4 to
            // phaseTwoStarted, matching onSaveInstanceState.
            started = instance.getBoolean("p1lsa_is2");
            langLoaded = instance.getBoolean("p1lsa_is1");
            langCode = instance.getString("p1lsa_is3");
            phaseTwoStarted = instance.getBoolean("p1lsa_is4");
        }
        else {
            started = false;
            langLoaded = false;
            langCode = AppGlobal.getInstance().preferences.getLangCode();
            phaseTwoStarted = false;
        }

        AndroidUtils.applyLocale(this);
        setContentView(R.layout.activity_phase_one_loading_screen);

        backgroundView = findViewById(R.id.loading_bg);

        leftImage = findViewById(R.id.loading_client_image_man);
        logoView = findViewById(R.id.loading_logo);

        Point size = AndroidUtils.getScreenSize(this);
        // Both bitmaps are decoded sampled to the screen size; the last argument differs between
        // them.
        leftImage.setImageBitmap(BitmapUtils.decodeSampledBitmap(this, R.drawable.add_loading_image_bg, size, true));
        logoView.setImageBitmap(BitmapUtils.decodeSampledBitmap(this, R.drawable.fun_logo_hd, size, false));

        transitioning = false;

        // A recreated instance whose loading was already under way registers itself again, because
        // the earlier listener was the destroyed instance.
        if(started && !langLoaded) {
            AppGlobal.getInstance().profileManager.setLanguageListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        if(!transitioning) {
            // Bitmaps are released before destruction unless transitioning is set.
            backgroundView.setImageBitmap(null);
            logoView.setImageBitmap(null);
            leftImage.setImageBitmap(null);
            System.gc();
        }
        super.onDestroy();
    }

    @Override
    public void onLangActive(String lang) {
        langCode = lang;
    }

    @Override
    public void onLangError() {
        // On a language error the screen registers again and asks the profile manager to refresh,
        // so loading retries and reports back through the same callbacks.
        AppGlobal.getInstance().profileManager.setLanguageListener(this);
        AppGlobal.getInstance().profileManager.refresh();
    }

    @Override
    public void onLangLProgress(int progress, int of) {
        // ignore
    }

    @Override
    public void onLangLResult(final Exception e) {
        if(e == null) {
            langLoaded = true;
            // selectLanguage does nothing until fragmentsReady is set; after that,
            // onResumeFragments calls it because langLoaded is now true.
            selectLanguage();
        }
        else {
            e.printStackTrace();

            // The dialog has id 2; whatever the user answers, onMessageDialogResult closes the
            // screen with result 2.
            MessageDialogFragment.show(this, MessageDialogFragment.MessageDialogType.TYPE_CONFIRM,
                    getResources().getString(R.string.general_error_title),
                    getResources().getString(R.string.error_downloading_languages) + e.getCause(),
                    2);

            Analytics.logException(e, true);
        }
    }

    @Override
    public void onLangSelected(String lang) {
        // Cleared first so a later onResumeFragments does not run selectLanguage again.
        langLoaded = false;

        // A null language ends the screen canceled.
        if(lang == null){
            setResult(Activity.RESULT_CANCELED);
            finish();
            AndroidUtils.overrideTransitionBack(this);
        }
        else {
            AppGlobal.getInstance().preferences.setLangCode(lang);
            langSelected = true;
            openPhaseTwo();
        }
    }

    @Override
    public void onMessageDialogResult(int id) {
        setResult(2);
        finish();
        AndroidUtils.overrideTransitionBack(this);
    }

    @Override
    protected void onPause() {
        fragmentsReady = false;

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(!transitioning) {
            if (started) {
                // A language that was picked before phase two opened, for example while paused,
                // opens phase two now; openPhaseTwo ignores repeat calls.
                if (!langLoaded && langSelected) {
                    openPhaseTwo();
                }
            }
            else {
                // On first resume the screen is marked started, so later resumes and recreations
                // skip this setup; it then registers for language callbacks and hands the profile
                // manager to the sound manager's setup.
                started = true;

                AppGlobal.getInstance().profileManager.setLanguageListener(this);

                ContentUpdateManager contentUpdate = AppGlobal.getInstance().profileManager;
                AppGlobal.getInstance().soundManager.startSetup(this, contentUpdate);
            }
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        if(!transitioning) {
            if(started) {
                fragmentsReady = true;

                if(langLoaded) {
                    selectLanguage();
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        out.putBoolean("p1lsa_is1", langLoaded);
        out.putBoolean("p1lsa_is2", started);
        out.putString("p1lsa_is3", langCode);
        out.putBoolean("p1lsa_is4", phaseTwoStarted);

        super.onSaveInstanceState(out);

        // Cleared after saving, because fragment transactions are not allowed from here until the
        // next resume.
        fragmentsReady = false;
    }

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

    private void openPhaseTwo() {
        // phaseTwoStarted guards against launching twice, and it is saved so a recreated screen
        // does not launch again.
        if(!phaseTwoStarted) {
            phaseTwoStarted = true;

            final Intent into = new Intent(this, PhaseTwoLSActivity.class);
            // The "pb" flag from this screen's intent is passed through, false if absent.
            into.putExtra("pb", getIntent().getBooleanExtra("pb", false));

            startActivityForResult(into, 2);
        }
    }

    private void selectLanguage() {
        if(fragmentsReady) {
            String active = AppGlobal.getInstance().preferences.getLangCode();
            UserPrefs preferences = AppGlobal.getInstance().preferences;

            // show the language dialog on first run of this version
            boolean add = false;
            // Once rated is set, add stays false and a stored language is used without asking.
            if(!preferences.rated) {
                // A non-empty lastVersion sets add at once, so while rated is false the dialog
                // shows on every call after lastVersion has been filled.
                add = preferences.lastVersion.length() != 0;

                if(!add) {
                    String last = preferences.prefs.getString("lvlp", "0.0");

                    // Only a missing "lvlp" entry, read as "0.0", is compared with versionName;
                    // when they differ, the version name is stored under "lvlp" and in
                    // lastVersion, and the dialog shows.
                    if(last.equals("0.0")) {
                        String ver = AppGlobal.getInstance().versionName;

                        add = !last.equals(ver);

                        if(add) {
                            SharedPreferences.Editor editor = preferences.prefs.edit();
                            editor.putString("lvlp", ver);
                            editor.apply();
                            preferences.lastVersion = ver;
                        }
                    }
                }
            }

            // With a stored code and no reason to ask, the screen goes straight to onLangSelected;
            // a null stored code always opens the dialog, preselected with langCode.
            if(null != active && !add) {
                onLangSelected(active);
            }
            else {
                LanguageDialogFragment.show(this, langCode, true);
            }
        }
    }
}
