package com.garnetia.opldtcreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import elm327.Elm327Adapter;

/**
 * The main screen's jobs, from the app's start: licence (J1), connect (J2).
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final AppStart host = new AppStart();

	@Test
	public void licenceAgreeStartsTheServiceAndLaterStartsSkipTheDialog() throws Exception {
		host.start(new Elm327Adapter("W0LGT6E18B1234567"));
		host.act("button:I agree");
		assertTrue(host.until(() -> host.find("connectButton").isShown(), 5000));
		assertTrue(ELM327Service.isRunning());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(host.top()).getBoolean("licenceAccepted", false));
		ShadowDialog.reset();
		Robolectric.buildActivity(ActivityMain.class).setup();
		assertNull(host.dialog());
	}

	@Test
	public void licenceNotAgreedClosesTheApp() throws Exception {
		host.start(new Elm327Adapter("W0LGT6E18B1234567"));
		Activity main = host.top();
		host.act("button:I do not agree");
		host.until(() -> false, 300);
		assertTrue(main.isFinishing());
		assertFalse(ELM327Service.isRunning());
	}

	@Test
	public void connectReadsTheVinAndOpensTheVehicleScreen() throws Exception {
		host.start(new Elm327Adapter("W0LGT6E18B1234567"));
		host.act("button:I agree");
		host.until(() -> host.find("connectButton").isShown(), 5000);
		host.act("click:connectButton");
		host.until(() -> host.dialog() != null, 5000);
		host.act("button:Bluetooth");
		host.until(() -> host.screen().contains("OBDII"), 5000);
		host.act("pick:OBDII");
		assertTrue(host.until(() -> host.top() instanceof ActivityVehicle && host.screen().contains("7E8"), 30000));
		assertTrue(host.screen(), host.screen().contains("VIN: W0LGT6E18B1234567 | Opel | model: Insignia"));
	}
}
