/*
 * Shows the preference screen built from R.xml.preferences. PreferenceActivity stores each change
 * in the default shared preferences, where the app reads these keys.
 */
package com.garnetia.opldtcreader;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preferences the app reads: userAccount, connectionTries and adapterAutoEnable.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
