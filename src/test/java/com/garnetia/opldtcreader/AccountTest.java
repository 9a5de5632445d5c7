/*
 * Drives the app through its screens with AppStart, as a user would, to test sign-up, sign-in,
 * log-off and the module functions shown to a signed-in user. Each test starts the app with the
 * shared simulated car, and openAccount turns the account setting on and opens My account signed
 * out. register, registerAndLogOff and openBodyModule then build on that state, in that order. The
 * act helper pairs each user action with a condition and waits up to 30 s for it, failing with the
 * action and a dump of the screen.
 */
package com.garnetia.opldtcreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import elm327.Elm327Adapter;

/**
 * The account and module functions, from the app's start. Accounts outlive a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private final AppStart host = new AppStart();
	/**
	 * Created with a null VIN and passed to host.start; its received() log of frames is what the
	 * horn test checks.
	 */
	private final Elm327Adapter car = new Elm327Adapter(null);

	@Test
	public void registerChecksEMailPasswordConfirmationAgreementInThatOrder() throws Exception {
		openAccount();
		act("click:sign_up_button", () -> shown("registerForm"));
		host.act("type:confirm_password=secret2"); // each step fails every later check too
		// The confirmation is already secret2, so the later password secret1 still leaves a
		// mismatch. Each assertion therefore sees exactly the next check fail: no e-mail, then no
		// password, then the mismatch, then the unticked agreement.
		assertEquals("Enter an e-mail address.", registerFails());
		host.act("type:email=checks." + System.nanoTime() + "@example.com");
		assertEquals("Enter a password.", registerFails());
		host.act("type:password=secret1");
		assertEquals("The passwords do not match.", registerFails());
		host.act("type:confirm_password=secret1");
		assertEquals("You must accept the licence.", registerFails());
	}

	@Test
	public void signInShowsTheEMailAndTheStoredUserName() throws Exception {
		openAccount();
		String email = registerAndLogOff();
		// Leaving My account and opening it again from the main menu means the user name shown
		// after sign-in cannot come from the register form.
		act("back", () -> host.top() instanceof ActivityMain);
		act("menu:action_userAccount", () -> host.top() instanceof ActivityMyAccount && shown("logInForm"));
		host.act("type:email=" + email);
		host.act("type:password=secret1");
		act("click:sign_in_button", () -> shown("accountForm") && "Jan".equals(text("accountNameValue")));
		assertEquals(email, text("accountEmailValue"));
	}

	@Test
	public void wrongPasswordFailsAndKeepsTheLogInForm() throws Exception {
		openAccount();
		host.act("type:email=" + registerAndLogOff());
		host.act("type:password=wrong12");
		// The failure is read from the latest toast text.
		act("click:sign_in_button", () -> "Authentication failed.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shown("logInForm"));
		assertFalse(shown("accountForm"));
	}

	@Test
	public void logOffShowsTheLogInFormAgain() throws Exception {
		openAccount();
		registerAndLogOff();
		assertFalse(shown("accountForm"));
		assertNull(FBase.getAuth().getCurrentUser());
	}

	@Test
	public void signedInUserSwitchesTheHornOfTheBodyModuleOnAndOff() throws Exception {
		openAccount();
		register();
		openBodyModule();
		// Waits up to 10 s; has() matches text in the screen dump, whose button lines read
		// "button: <label>".
		assertTrue(host.until(() -> has("button: Module functions"), 10000));
		act("button:Module functions", () -> host.top() instanceof ActivityModuleFunctionsList && has("button: Cancel"));
		// The expected text pins Horn and Lights as adjacent lines in the dump, the second
		// indented by two spaces.
		act("button:Continue", () -> host.dialog() == null && has("button: Horn\n  button: Lights\n"));
		act("button:Horn", () -> host.top() instanceof ActivityModuleFunction
				&& has("button: Horn on\n  button: Horn off\n  button: Exit\n"));
		act("button:Horn on", () -> car.received().contains("241: AE 01 FF"));
		act("button:Horn off", () -> car.received().contains("241: AE 01 00"));
		// indexOf checks that the on frame was sent before the off frame, not only that both were
		// sent.
		assertTrue(car.received().indexOf("241: AE 01 FF") < car.received().indexOf("241: AE 01 00"));
	}

	@Test
	public void noFunctionsButtonWhenNotSignedIn() throws Exception {
		openAccount();
		registerAndLogOff();
		openBodyModule();
		// A never-true condition lets the app run for the full 3 s, so a button that appeared late
		// would have had time to show.
		host.until(() -> false, 3000);
		assertNull(host.top().findViewById(144197));
		assertFalse(has("Module functions"));
	}

	/** Agree, turn the account setting on in the settings screen, open My account signed out. */
	private void openAccount() throws Exception {
		host.start(car);
		act("button:I agree", () -> host.find("connectButton").isShown());
		act("menu:action_settings", () -> host.top() instanceof SettingsActivity);
		SettingsTest.clickPreference((PreferenceActivity) host.top(), "userAccount");
		act("back", () -> host.top() instanceof ActivityMain);
		act("menu:action_userAccount", () -> host.top() instanceof ActivityMyAccount && (shown("logInForm") || shown("accountForm")));
		if (shown("accountForm")) { // signed in by an earlier test
			act("click:btnLogOff", () -> shown("logInForm"));
		}
	}

	/** A new account, signed in by registering; returns its e-mail. */
	private String register() throws Exception {
		// nanoTime gives every run a fresh address, because accounts outlive a test.
		String email = "user." + System.nanoTime() + "@example.com";
		for (String action : new String[]{"click:sign_up_button", "type:email=" + email, "type:password=secret1",
				"type:confirm_password=secret1", "type:userName=Jan", "click:agreement"}) {
			host.act(action);
		}
		// Registering signs the new user in, so the account form with the typed user name marks
		// success.
		act("click:register_button", () -> shown("accountForm") && "Jan".equals(text("accountNameValue")));
		return email;
	}

	private String registerAndLogOff() throws Exception {
		String email = register();
		act("click:btnLogOff", () -> shown("logInForm"));
		return email;
	}

	/** From My account: back, connect the car without VIN, select Opel Insignia, open module 641. */
	private void openBodyModule() throws Exception {
		act("back", () -> host.top() instanceof ActivityMain);
		host.until(() -> false, 1000); // the main screen binds and registers again
		act("click:connectButton", () -> has("button: Bluetooth"));
		act("button:Bluetooth", () -> has("OBDII"));
		act("pick:OBDII", () -> has("button: Select model"));
		act("button:Select model", () -> host.top() instanceof ActivityModelSelector && host.find("brands").isEnabled());
		select("brands", "Opel");
		select("models", "Insignia");
		act("click:modelSelect", () -> has("Body control module | 641"));
		act("button:Body control module | 641", () -> host.top() instanceof ActivityModuleData && has("Rescan"));
	}

	private void select(String id, String item) throws Exception {
		// The spinner is looked up again inside each wait. The wait for a non-empty list comes
		// first because the item's position is only found once the list has items.
		assertTrue(host.until(() -> ((Spinner) host.find(id)).getCount() > 0, 5000));
		Spinner spinner = (Spinner) host.find(id);
		// ArrayAdapter.getPosition returns -1 for an absent item; the wait that follows then fails
		// after 5 s.
		spinner.setSelection(((ArrayAdapter) spinner.getAdapter()).getPosition(item));
		assertTrue(host.until(() -> item.equals(((Spinner) host.find(id)).getSelectedItem()), 5000));
	}

	/** Does the action, then runs the app until the condition holds. */
	private void act(String action, BooleanSupplier then) throws Exception {
		host.act(action);
		// On timeout the assertion message is the action, an arrow and the whole screen dump,
		// which shows where the flow stopped.
		assertTrue(action + " ->\n" + host.screen(), host.until(then, 30000));
	}

	private String registerFails() throws Exception {
		// The always-true condition makes act return after one pass, as the form stays on failure.
		// The error is then read from textView7.
		act("click:register_button", () -> true);
		assertTrue(shown("registerForm"));
		return text("textView7");
	}

	private boolean has(String text) {
		return host.screen().contains(text);
	}

	private boolean shown(String id) {
		return host.find(id).getVisibility() == View.VISIBLE;
	}

	private String text(String id) {
		return ((TextView) host.find(id)).getText().toString();
	}
}
