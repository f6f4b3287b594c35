/*
 * Checks the about screen as reached from the main screen's menu after a first run. It must be
 * started for a result, show the chosen language and the app version in its info line, and close
 * with RESULT_OK when Home is tapped.
 */
package com.norvotix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The about screen as the main screen's options menu opens it after a first run. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void aboutOpensFromMainMenuWithVersionAndLanguage() throws Exception {
        // Gives a loaded program with language 0 chosen and the loading screens completed.
        MainActivity main = AppDriver.firstRun();
        shadowOf(main).clickMenuItem(R.id.action_about);
        // Takes the request the menu tap made, proving the screen was started for a result.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AboutActivity.class.getName(), request.intent.getComponent().getClassName());
        // Runs the about screen to resumed with the very intent the main screen sent.
        AboutActivity about = AppDriver.start(AboutActivity.class, request.intent);
        // the shipped data's label of "en" and the manifest's versionName
        assertEquals(about.getString(R.string.iap_user_info, "English", "1.0"),
                ((TextView) about.findViewById(R.id.info_version)).getText().toString());
        // The action bar's Home item must finish the screen itself and set an OK result.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(about).getResultCode());
    }
}
