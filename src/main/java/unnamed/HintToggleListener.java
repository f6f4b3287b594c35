/*
 * Checkbox listener that copies the checked state into the shared preferences object's hoaFlag and
 * persists it under the key "hoa".
 */
package unnamed;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

final class HintToggleListener implements CompoundButton.OnCheckedChangeListener {
    final PhonemeGameFragment fragment;

    HintToggleListener(final PhonemeGameFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        UserPrefs preferences = AppGlobal.getInstance().preferences;
        preferences.hoaFlag = isChecked;
        SharedPreferences.Editor editor = preferences.prefs.edit();
        editor.putBoolean("hoa", preferences.hoaFlag);
        // apply writes the edit asynchronously, so the UI thread is not blocked; the in-memory
        // flag is already set above.
        editor.apply();
    }
}
