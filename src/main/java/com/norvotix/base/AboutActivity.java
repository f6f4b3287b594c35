/*
 * Shows the about screen. After the locale and toolbar are set up, it makes four text blocks
 * respond to link taps and fills in a version line, but only when the profile manager reports
 * ready; otherwise it closes at once with RESULT_OK. Back and up navigation both close with the
 * back transition, and screen tracking is tied to start and stop.
 */
package com.norvotix.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import unnamed.AndroidUtils;
import unnamed.Analytics;
import unnamed.AppGlobal;
import unnamed.Language;

public class AboutActivity extends AppCompatActivity {
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AndroidUtils.overrideTransitionBack(this);
    }

    @Override
    protected void onCreate(final Bundle instance) {
        super.onCreate(instance);

        // The locale is applied before inflating so the layout's strings resolve in the chosen
        // language.
        AndroidUtils.applyLocale(this);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // The version line reads the language list from this same profile manager, so the screen
        // closes before any view is filled when it is not ready.
        if(!AppGlobal.getInstance().profileManager.isReady()) {
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }

        TextView textView;

        textView = findViewById(R.id.about_info);
        if(textView != null) {
            // LinkMovementMethod makes links inside the text respond to taps instead of only being
            // drawn.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        textView = findViewById(R.id.about_license);
        if(textView != null) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        textView = findViewById(R.id.about_privacy);
        if(textView != null) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        textView = findViewById(R.id.about_terms);
        if(textView != null) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        textView = findViewById(R.id.info_version);
        if(textView != null) {
            String format = getResources().getString(R.string.iap_user_info);
            String version = AppGlobal.getInstance().versionName;

            // The label of the entry keyed "en" fills the first format slot and versionName fills
            // the second, so a format with two %s reads label, then version.
            Language lang = Language.GameTypeUtil.findByKey(AppGlobal.getInstance().profileManager.languages, "en");
            String baseLang = lang.label;

            String updateInfo = String.format(format, baseLang, version);

            textView.setText(updateInfo);
        }

        findViewById(R.id.info_radio_group);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go home
                setResult(Activity.RESULT_OK);
                finish();
                AndroidUtils.overrideTransitionBack(this);
                break;
        }
        // Even after finishing on up, the item still goes to super, and its return value is passed
        // back.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // trackScreen runs on start and initTracker runs on stop, as in the other screens here.
        Analytics.trackScreen(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.initTracker();
    }
}
