package com.evvotix.merlinwarehouse;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

/**
 * The settings screen: the three preference files that Login loads the defaults of, the current
 * connection profile, and the setup screens that only this screen opens (profiles, stock
 * company/depot, barcode test).
 */
@SuppressWarnings("deprecation")
public class Preferences extends android.preference.PreferenceActivity {

	private Database db;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_system);
		addPreferencesFromResource(R.xml.preferences);
		addPreferencesFromResource(R.xml.preferences_logging);

		db = new Database(this);

		// the profile in use is the settings row's, as the preferences import sets it
		findPreference("current_profile").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return db.settingsSetProfile(Common.ToInteger(newValue));
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// filled on every resume, so profiles added in ProfileList can be chosen
		ListPreference profile = (ListPreference) findPreference("current_profile");
		profile.setEntries(db.profileSelectList().toArray(new CharSequence[0]));
		profile.setEntryValues(db.profileSelectIDs().toArray(new CharSequence[0]));
		profile.setValue(String.valueOf(db.getCurrentProfile().getProfileID()));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (db != null)
			db.closeDB();
	}
}
