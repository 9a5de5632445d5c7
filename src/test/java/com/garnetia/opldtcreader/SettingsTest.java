/*
 * Runs the app past the licence and checks the settings screen, the account setting's effect on
 * the main menu, and the about screen. start() comes first in each test. toggleAccountSetting
 * opens settings, taps the row and returns, and accountItem prepares the menu again before reading
 * it. clickPreference is static and package-visible because AccountTest taps the same setting.
 */
package com.garnetia.opldtcreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import elm327.Elm327Adapter;

/**
 * Settings and about, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final AppStart host = new AppStart();

	@Test
	public void accountSettingShowsAndHidesTheAccountMenuItem() throws Exception {
		start();
		assertFalse(accountItem().isVisible());
		toggleAccountSetting();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(host.top()).getBoolean("userAccount", false));
		assertTrue(accountItem().isVisible());
		toggleAccountSetting();
		// The default of true means the assertion passes only when false is actually stored, not
		// when the key is missing.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(host.top()).getBoolean("userAccount", true));
		assertFalse(accountItem().isVisible());
	}

	@Test
	public void settingsScreenHasThePreferencesTheCodeReads() throws Exception {
		start();
		host.act("menu:action_settings");
		assertTrue(host.until(() -> host.top() instanceof SettingsActivity, 5000));
		PreferenceActivity settings = (PreferenceActivity) host.top();
		for (String key : new String[]{"userAccount", "connectionTries", "adapterAutoEnable"}) {
			assertNotNull(key, settings.findPreference(key));
		}
	}

	@Test
	public void aboutShowsTheAppNameAndVersion() throws Exception {
		start();
		host.act("menu:action_about");
		assertTrue(host.until(() -> host.top() instanceof about, 5000));
		View content = host.top().findViewById(android.R.id.content);
		assertEquals("OPL DTC Reader", host.top().getString(R.string.app_name));
		// If the text is not found under the content view, the screen dump is the failure message.
		assertNotNull(host.screen(), AppStart.text(content, host.top().getString(R.string.app_name)));
		assertNotNull(host.screen(), AppStart.text(content, host.top().getString(R.string.version)));
	}

	private void start() throws Exception {
		host.start(new Elm327Adapter("W0LGT6E18B1234567"));
		host.act("button:I agree");
		assertTrue(host.until(() -> host.find("connectButton").isShown(), 5000));
	}

	/** Settings from the menu, a tap on the account preference, back to the main screen. */
	private void toggleAccountSetting() throws Exception {
		host.act("menu:action_settings");
		assertTrue(host.until(() -> host.top() instanceof SettingsActivity, 5000));
		clickPreference((PreferenceActivity) host.top(), "userAccount");
		host.act("back");
		assertTrue(host.until(() -> host.top() instanceof ActivityMain, 5000));
	}

	/** The main screen's menu item action_userAccount, after the menu is prepared again. */
	private MenuItem accountItem() throws Exception {
		// The menu is prepared again so its items reflect the setting just changed; the 300 ms run
		// gives that time to happen.
		host.top().invalidateOptionsMenu();
		host.until(() -> false, 300);
		return ((Toolbar) host.top().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_userAccount);
	}

	/** Taps the preference's row in the settings list, as a user does. */
	static void clickPreference(PreferenceActivity settings, String key) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// The click goes through the list, so the preference handles it as it would a tap.
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				return;
			}
		}
		// Reached only when no row's preference has the key.
		throw new AssertionError("no preference " + key);
	}
}
