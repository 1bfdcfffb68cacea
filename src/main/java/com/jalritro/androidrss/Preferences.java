/*
 * Builds the settings screen from the preferences resource and opens the about dialog when the
 * about entry is clicked. onPause calls AndroidEnvUtil.initPrefs, so settings changed on this
 * screen take effect each time it is left, not only when the app exits.
 */
package com.jalritro.androidrss;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.galrotec.android.AndroidEnvUtil;
import com.galrotec.android.AndroidUtil;

/**
 * Settings screen. The values are applied to Configuration when the screen is left.
 */
public class Preferences extends PreferenceActivity {

	public static final String ABOUT_PREF = "aboutPref";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		findPreference(ABOUT_PREF).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				AndroidUtil.showAboutDialog(Preferences.this);
				return true;
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		AndroidEnvUtil.initPrefs(this);
	}
}
