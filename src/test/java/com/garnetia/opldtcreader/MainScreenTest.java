/*
 * Runs the app from its licence dialog through the main screen with a simulated ELM327 adapter,
 * checking that each connection outcome shows the expected screen or dialog. Most tests follow one
 * order: start, agree, wait for the Connect button, open the connection-type dialog, choose
 * Bluetooth and pick the paired OBDII device. connect() packs that order. The error tests write it
 * out so they can change the setup partway through. shows() waits up to 30 s for text in the
 * screen dump.
 */
package com.garnetia.opldtcreader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import elm327.Elm327Adapter;

/**
 * The main screen, from the app's start: licence, connect with its error paths, interface test,
 * exit.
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
		// The stored licenceAccepted flag is what lets the second start below come up without the
		// dialog.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(host.top()).getBoolean("licenceAccepted", false));
		// Clears Robolectric's record of shown dialogs, so the licence dialog from the first start
		// cannot count for the check below.
		ShadowDialog.reset();
		Robolectric.buildActivity(ActivityMain.class).setup();
		assertNull(host.dialog());
	}

	@Test
	public void licenceNotAgreedClosesTheApp() throws Exception {
		host.start(new Elm327Adapter("W0LGT6E18B1234567"));
		Activity main = host.top();
		host.act("button:I do not agree");
		// A never-true condition runs the app for 300 ms so the activity has time to finish.
		host.until(() -> false, 300);
		assertTrue(main.isFinishing());
		assertFalse(ELM327Service.isRunning());
	}

	/**
	 * Agree, then the given first action (Connect or a menu item), Bluetooth and the paired adapter.
	 */
	private void connect(Elm327Adapter car, String action) throws Exception {
		host.start(car);
		host.act("button:I agree");
		host.until(() -> host.find("connectButton").isShown(), 5000);
		host.act(action);
		host.until(() -> host.dialog() != null, 5000);
		host.act("button:Bluetooth");
		host.until(() -> host.screen().contains("OBDII"), 5000);
		host.act("pick:OBDII");
	}

	private boolean shows(String text) throws Exception {
		return host.until(() -> host.screen().contains(text), 30000);
	}

	@Test
	public void connectReadsTheVinAndOpensTheVehicleScreen() throws Exception {
		connect(new Elm327Adapter("W0LGT6E18B1234567"), "click:connectButton");
		// Besides the VIN line, 7E8 on screen shows that the engine's address was found.
		assertTrue(host.until(() -> host.top() instanceof ActivityVehicle && host.screen().contains("7E8"), 30000));
		assertTrue(host.screen(), host.screen().contains("VIN: W0LGT6E18B1234567 | Opel | model: Insignia"));
	}

	@Test
	public void interfaceTestShowsEachCommandWithItsAnswer() throws Exception {
		connect(new Elm327Adapter("W0LGT6E18B1234567"), "menu:action_iTest");
		assertTrue(shows("Interface test result"));
		String screen = host.screen();
		assertTrue(screen, screen.contains("Command: ATI\n  Responce: ( ELM327 v1.5 )"));
		assertTrue(screen, screen.contains("Command: Commands accepted\n  Responce: 17"));
		assertTrue(screen, screen.contains("Command: Commands rejected\n  Responce: 0"));
	}

	@Test
	public void refusedConnectionIsTriedAsSetAndOffersRetry() throws Exception {
		host.start(new Elm327Adapter("W0LGT6E18B1234567"));
		// The host's socket is closed before the app connects. Every attempt then fails, which is
		// why the connect steps are written out here.
		host.socket.close();
		host.act("button:I agree");
		host.until(() -> host.find("connectButton").isShown(), 5000);
		host.act("click:connectButton");
		host.until(() -> host.dialog() != null, 5000);
		host.act("button:Bluetooth");
		host.until(() -> host.screen().contains("OBDII"), 5000);
		host.act("pick:OBDII");
		assertTrue(shows("Could not connect to the ELM327 adapter."));
		Dialog notConnected = host.dialog();
		// The progress dialog is taken from all shown dialogs, because the latest one is the
		// error. Its text must still read the third of three tries.
		Dialog progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
		assertNotNull(AppStart.text(progress.getWindow().getDecorView(), "Connecting to the ELM327 adapter…  | Try: 3 / 3"));
		host.act("button:Retry");
		// The new error dialog is compared by identity with the first, so the retry has to show a
		// dialog of its own.
		assertTrue(host.until(() -> host.dialog() != null && host.dialog() != notConnected, 30000));
		assertTrue(host.screen().contains("Could not connect to the ELM327 adapter."));
	}

	@Test
	public void rejectedSetupOffersTheInterfaceTest() throws Exception {
		// unsupported("ATE0") makes the simulated adapter reject that command. The interface test
		// afterwards lists it as failed and counts one rejection.
		connect(new Elm327Adapter("W0LGT6E18B1234567").unsupported("ATE0"), "click:connectButton");
		assertTrue(shows("Adapter configuration failed"));
		host.act("button:Interface test");
		assertTrue(shows("Interface test result"));
		assertTrue(host.screen(), host.screen().contains("Command: ATE0\n  Responce: Failed ( ? )"));
		assertTrue(host.screen().contains("Command: Commands rejected\n  Responce: 1"));
	}

	@Test
	public void silentAdapterTimesOutWithRetry() throws Exception {
		// With no Elm327Adapter passed, the test expects the timeout message and a Retry button.
		connect(null, "click:connectButton");
		assertTrue(shows("The ELM327 adapter did not answer in time."));
		assertTrue(host.screen().contains("button: Retry"));
	}

	@Test
	public void bluetoothOffIsReported() throws Exception {
		host.start(new Elm327Adapter("W0LGT6E18B1234567"));
		// Bluetooth is switched off after start but before the Bluetooth choice, so the report
		// comes when that button is pressed.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		host.act("button:I agree");
		host.until(() -> host.find("connectButton").isShown(), 5000);
		host.act("click:connectButton");
		host.until(() -> host.dialog() != null, 5000);
		host.act("button:Bluetooth");
		assertTrue(shows("Bluetooth is off"));
	}

	@Test
	public void aWiFiPortThatIsNotANumberIsAskedAgain() throws Exception {
		host.start(new Elm327Adapter("W0LGT6E18B1234567"));
		host.act("button:I agree");
		host.until(() -> host.find("connectButton").isShown(), 5000);
		host.act("click:connectButton");
		host.until(() -> host.dialog() != null, 5000);
		host.act("button:Wi-Fi");
		assertTrue(shows("WiFi Connection"));
		Dialog wifi = host.dialog();
		// Connect is pressed with the port field left as it is; the test expects a different
		// dialog that again reads WiFi Connection.
		host.act("button:Connect");
		assertTrue(host.until(() -> host.dialog() != null && host.dialog() != wifi, 5000));
		assertTrue(host.screen().contains("WiFi Connection"));
	}

	@Test
	public void backUnregistersStopsTheServiceAndAsksForAComment() throws Exception {
		host.start(new Elm327Adapter("W0LGT6E18B1234567"));
		host.act("button:I agree");
		host.until(() -> host.find("connectButton").isShown(), 5000);
		host.act("back");
		assertTrue(shows("alertTitle: Comment"));
		assertFalse(ELM327Service.isRunning());
	}
}
