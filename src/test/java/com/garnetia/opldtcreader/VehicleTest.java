package com.garnetia.opldtcreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.TreeSet;

import elm327.Elm327Adapter;

/**
 * The vehicle, module data and DTC list, from the app's start with the stand-in car.
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleTest {
	/**
	 * JUnit makes a new VehicleTest per test method, so each test gets its own host, with a fresh
	 * activity stack and service controller.
	 */
	private final AppStart host = new AppStart();

	/** Agree, Connect, Bluetooth, pick OBDII; returns once the VIN read ends (vehicle screen or VIN dialog). */
	private void connect(Elm327Adapter car, String until) throws Exception {
		// Must come before any act: it pairs the "OBDII" device with the car behind its socket,
		// starts ActivityMain and settles for a second.
		host.start(car);
		host.act("button:I agree");
		assertTrue(host.until(() -> host.find("connectButton").isShown(), 5000));
		host.act("click:connectButton");
		assertTrue(host.until(() -> host.dialog() != null, 5000));
		host.act("button:Bluetooth");
		// The device list shows "OBDII" because start() gave the paired device that name.
		assertTrue(host.until(() -> host.screen().contains("OBDII"), 5000));
		host.act("pick:OBDII");
		assertTrue(host.screen(), host.until(() -> host.screen().contains(until), 30000));
	}

	private void openModule(Elm327Adapter car) throws Exception {
		// The module button's text is "Unknown\n7E8", which act and screen write as "Unknown |
		// 7E8".
		connect(car, "button: Unknown | 7E8");
		host.act("button:Unknown | 7E8");
		// Waiting for "DTC list | (2)" assumes the car holds exactly two DTCs at 7E8; both callers
		// add two.
		assertTrue(host.screen(), host.until(() -> host.top() instanceof ActivityModuleData
				&& host.screen().contains("DTC list | (2)"), 30000));
	}

	/** The addresses of the module buttons on the vehicle screen, sorted. */
	private String modules() {
		// Every child of vehicleModules is cast to TextView, so any other child view fails the
		// cast.
		ViewGroup list = host.top().findViewById(R.id.vehicleModules);
		// A TreeSet sorts the addresses and drops duplicates, so the order of the buttons does not
		// matter; string order puts digits first, e.g. "641 643 7E8 7EA".
		TreeSet<String> out = new TreeSet<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			String text = ((TextView) list.getChildAt(i)).getText().toString();
			// Keeps the text after the first line break: "Unknown\n7E8" gives "7E8". With no
			// break, indexOf gives -1 and the whole text is kept.
			out.add(text.substring(text.indexOf('\n') + 1));
		}
		return String.join(" ", out);
	}

	/**
	 * Matches with equals against the adapter's items, so the item must be exactly that string
	 * (act's pick uses contains). It throws AssertionError when the item is missing, so the test
	 * fails with the item's name.
	 */
	private static void select(Spinner spinner, String item) {
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			if (item.equals(spinner.getAdapter().getItem(i))) {
				spinner.setSelection(i);
				return;
			}
		}
		throw new AssertionError(item + " not offered");
	}

	@Test
	public void vinIdentifiesTheCarAndTheAnsweringModuleOpensItsData() throws Exception {
		connect(new Elm327Adapter("W0LGT6E18B1234567"), "button: Unknown | 7E8");
		assertTrue(host.top() instanceof ActivityVehicle);
		String screen = host.screen();
		assertTrue(screen, screen.contains("VIN: W0LGT6E18B1234567 | Opel | model: Insignia"));
		assertTrue(screen, screen.contains("modelyear: 2011"));
		// Only one module answers this car, at 7E8.
		assertEquals("7E8", modules());
		host.act("button:Unknown | 7E8");
		assertTrue(host.until(() -> host.top() instanceof ActivityModuleData, 30000));
		// The extra is an int: 0x7E8 is 2024. The default 0 would show a missing extra.
		assertEquals(0x7E8, host.top().getIntent().getIntExtra("module", 0));
		assertTrue(host.screen(), host.until(() -> host.screen().contains("moduleName: Unknown | 7E8"), 30000));
	}

	@Test
	public void carWithoutVinLetsTheUserSelectTheModel() throws Exception {
		// A null VIN makes the car answer without one, so connect waits for the failure text
		// instead of a module button.
		connect(new Elm327Adapter(null), "Could not read the VIN.");
		host.act("button:Select model");
		// Also waits for the brands spinner to be enabled, not just for the activity to be on top,
		// before choosing from it.
		assertTrue(host.until(() -> host.top() instanceof ActivityModelSelector
				&& host.find("brands").isEnabled(), 30000));
		Spinner brands = (Spinner) host.find("brands");
		Spinner models = (Spinner) host.find("models");
		select(brands, "Opel");
		// The model list is filled once Opel is selected; more than one entry shows that fill has
		// happened.
		assertTrue(host.until(() -> models.getAdapter() != null && models.getAdapter().getCount() > 1, 5000));
		select(models, "Insignia");
		host.act("click:modelSelect");
		// host.find is checked first so modules() does not look up a missing container. An empty
		// string split on " " gives length 1, so length 4 needs four module buttons.
		assertTrue(host.screen(), host.until(() -> host.top() instanceof ActivityVehicle
				&& host.find("vehicleModules") != null && modules().split(" ").length == 4, 30000));
		assertEquals("641 643 7E8 7EA", modules());
		// Back on the main screen, connecting again reports the unread VIN again.
		host.act("back");
		// The vehicle screen finishes on back, and the host's stack brings the model selector up
		// again.
		assertTrue(host.until(() -> host.top() instanceof ActivityModelSelector, 5000));
		host.act("back");
		assertTrue(host.until(() -> host.top() instanceof ActivityMain && host.find("connectButton").isEnabled(), 5000));
		host.act("click:connectButton");
		assertTrue(host.screen(), host.until(() -> host.screen().contains("Could not read the VIN."), 30000));
	}

	@Test
	public void moduleDataCountsTheDtcsAndMailsThem() throws Exception {
		// The test expects the third addDtc argument to show as dtcStatus and to give the category
		// and subtype texts, e.g. 0x13 gives "General electrical failure, Circuit open".
		openModule(new Elm327Adapter("W0LGT6E18B1234567").addDtc(0x7E8, 0x0420, 0x13, 0x80)
				.addDtc(0x7E8, 0x0171, 0x29, 0x02));
		host.act("click:buttonEmail");
		// The chooser must be taken before any host.until or settle, because host.step would
		// otherwise consume it into its intent log.
		Intent chooser = shadowOf(host.top()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the ACTION_SEND intent that carries the mail.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The mail opens with the module button's text, "Unknown\n7E8".
		assertTrue(text, text.startsWith("Unknown\n7E8"));
		assertTrue(text, text.contains("Module address: 7E8\n"));
		assertTrue(text, text.contains("DTC count: 2\n"));
		assertTrue(text, text.contains("General electrical failure, Circuit open\n"));
		assertTrue(text, text.contains("General signal failure, Signal invalid\n"));
		// Where no app takes the chooser, the screen says so.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		host.act("click:buttonEmail");
		// Read straight after the click, without settling, so the toast must be shown within the
		// click handler itself.
		assertEquals("No e-mail app installed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dtcListShowsClearsAndRescansTheDtcs() throws Exception {
		// Kept in a variable so the test can later read the car's DTC count and add a DTC while
		// the app runs.
		Elm327Adapter car = new Elm327Adapter("W0LGT6E18B1234567").addDtc(0x7E8, 0x0420, 0x13, 0x80)
				.addDtc(0x7E8, 0x0171, 0x29, 0x10);
		openModule(car);
		host.act("click:dtcList");
		assertTrue(host.until(() -> host.top() instanceof ActivityDTCList && host.screen().contains("Clear DTCs | (2)"), 30000));
		String screen = host.screen();
		assertTrue(screen, screen.contains("DTCs in module | (2)"));
		// Each label is the id name of a separate TextView, printed by screen() on its own
		// indented line in layout order.
		assertTrue(screen, screen.contains("dtcType: 80\n  dtcDesc: Unknown\n"
				+ "  dtcCategory: General electrical failure\n  dtcSubType: Circuit open\n"));
		assertTrue(screen, screen.contains("dtcStatus: 13"));
		// The fourth addDtc argument shows as dtcType, and 0x10 is expected to read "Historic".
		assertTrue(screen, screen.contains("dtcType: 10\n  dtcTypeDesc: Historic\n"));
		assertTrue(screen, screen.contains("dtcCategory: General signal failure\n  dtcSubType: Signal invalid\n"));
		host.act("click:dtcClear");
		assertTrue(host.screen(), host.until(() -> host.screen().contains("button (off): No DTCs found"), 30000));
		assertEquals(0, car.dtcCount(0x7E8));
		assertTrue(host.screen(), host.screen().contains("DTCs in module | (0)"));
		// A DTC that appears after the clear must be found by the rescan, so the list is read
		// again from the car.
		car.addDtc(0x7E8, 0x0300, 0x31, 0x80);
		host.act("click:rescanButton");
		assertTrue(host.screen(), host.until(() -> host.screen().contains("Clear DTCs | (1)"), 30000));
		assertTrue(host.screen(), host.screen().contains("dtcSubType: No signal"));
	}
}
