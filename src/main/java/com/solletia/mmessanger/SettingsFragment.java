/*
 * Edits the app-type shared preferences through the XML preference screen. loadSettings copies the
 * demoMode flag into a static field, defaulting to false.
 */
package com.solletia.mmessanger;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class SettingsFragment extends PreferenceFragment {

    public static boolean demoMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName(AppContext.APP_TYPE_PREFERENCES);
        addPreferencesFromResource(R.xml.preferences);
    }

    public static void loadSettings() {
        demoMode = AppContext.getInstance().getAppTypeSharedPreferences().getBoolean("demoMode", false);
    }
}
