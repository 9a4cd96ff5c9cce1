/*
 * Preference screen that finishes with a result code for its caller. A language change saves the
 * settings, commits the new value and finishes with 1935, and logout from the profile entry
 * finishes with 1936. The reset entry, when the loaded XML has it, also finishes with 1935.
 * Analytics are started in onStart and stopped in onStop.
 */
package com.weltedex.activity;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.beldeza.AmemApp;
import com.beldeza.R;
import com.beldeza.Utils.Logger;
import com.beldeza.Utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.weltedex.AnalyticsHelper;
import com.weltedex.Dialogs.ClickPreferences;
import com.weltedex.Dialogs.ClickProfilePreferences;

public class SettingsActivity extends SherlockPreferenceActivity {

    /**
     * Lets only the first language change save the settings and finish, so a second change event
     * before the activity closes is ignored.
     */
    boolean languageChangeAllowed = true;

    protected void onStart() {
        AnalyticsHelper.onActivityStart(this);
        super.onStart();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i("lang: SettingsActivity onCreate");
        AnalyticsHelper.setContext(this);

        ActionBar mBar = getSupportActionBar();
        mBar.setTitle(getString(R.string.app_name));
        mBar.setSubtitle(R.string.ab_options);
        addPreferencesFromResource(R.xml.preferences);

        Preference preference = findPreference("langInterface");
        // When the screen opens, the summary shows the label of the currently stored entry.
        preference.setSummary(((ListPreference) preference).getEntry());
        Logger.i("SettingsActivity onCreate");

        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Logger.i("SettingsActivity " + preference.getKey());
                Logger.i("SettingsActivity " + newValue);
                // The listener is attached only to langInterface, and both paths return false, so
                // the framework never stores newValue itself.
                if (preference.getKey().equals("langInterface")) {
                    if (languageChangeAllowed) {
                        // The settings are saved before the new language value is committed below.
                        Utils.saveSettings(SettingsActivity.this);
                        languageChangeAllowed = false;
                        preference.setSummary(((ListPreference) preference).getEntry());
                        Logger.i("SettingsActivity " + ((ListPreference) preference).getValue());
                        // Because the listener returns false, this explicit commit is the only
                        // thing that writes the new language value.
                        preference.getEditor().putString("langInterface", (String) newValue).commit();
                        EasyTracker.getTracker().sendEvent("settings_page", "change", "lang", null);
                        Logger.i("lang: " + newValue);
                        // result code: language changed
                        setResult(1935);
                        finish();
                    }
                    return false;
                }
                return false;
            }
        });

        Preference profilePreference = findPreference("click_profile_settings");
        // Shows the signed-in user's email from AmemApp as the profile entry's summary.
        profilePreference.setSummary(AmemApp.email);
        ((ClickProfilePreferences) profilePreference).setOnLogoutListener(new ClickProfilePreferences.OnlogoutListener() {
            @Override
            public void logout() {
                // result code: logout
                setResult(1936);
                finish();
            }
        });

        Preference resetPreference = findPreference("click_reset_settings");
        // findPreference returns null when the key is not in the loaded XML, so the reset callback
        // is wired only when the entry exists.
        if(resetPreference != null) {
            ((ClickPreferences) resetPreference).setOnLogoutListener(new ClickPreferences.OnlogoutListener() {
                @Override
                public void logout() {
                    setResult(1935);
                    finish();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.i("SettingsActivity onResume");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops analytics after the superclass call, the reverse of onStart, which starts them
        // before it.
        AnalyticsHelper.onActivityStop(this);
    }

}
