package com.garnetia.opldtcreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import elm327.Elm327Adapter;

/**
 * The account (J9) and module functions (J8), from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private final AppStart host = new AppStart();

	@Test
	public void registerChecksEMailPasswordConfirmationAgreementInThatOrder() throws Exception {
		openAccount(new Elm327Adapter("W0LGT6E18B1234567"));
		host.act("click:sign_up_button");
		host.until(() -> shown("registerForm"), 5000);
		assertEquals("Enter an e-mail address.", registerFails());
		host.act("type:email=" + email("checks"));
		assertEquals("Enter a password.", registerFails());
		host.act("type:password=secret1");
		host.act("type:confirm_password=secret2");
		assertEquals("The passwords do not match.", registerFails());
		host.act("type:confirm_password=secret1");
		assertEquals("You must accept the licence.", registerFails());
	}

	@Test
	public void registerThenSignInShowsTheEMailAndTheStoredUserName() throws Exception {
		openAccount(new Elm327Adapter("W0LGT6E18B1234567"));
		String email = register("signin");
		host.act("click:btnLogOff");
		assertTrue(host.until(() -> shown("logInForm"), 5000));
		signIn(email, "secret1");
		assertTrue(host.until(() -> shown("accountForm") && "Jan".equals(text("accountNameValue")), 5000));
		assertEquals(email, text("accountEmailValue"));
		assertFalse(shown("logInForm"));
	}

	@Test
	public void wrongPasswordFailsAndKeepsTheLogInForm() throws Exception {
		openAccount(new Elm327Adapter("W0LGT6E18B1234567"));
		String email = register("wrong");
		host.act("click:btnLogOff");
		host.until(() -> shown("logInForm"), 5000);
		signIn(email, "wrong12");
		assertTrue(host.until(() -> "Authentication failed.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 5000));
		host.until(() -> false, 500);
		assertTrue(shown("logInForm"));
		assertFalse(shown("accountForm"));
	}

	@Test
	public void logOffShowsTheLogInFormAgain() throws Exception {
		openAccount(new Elm327Adapter("W0LGT6E18B1234567"));
		register("logoff");
		host.act("click:btnLogOff");
		assertTrue(host.until(() -> shown("logInForm") && !shown("accountForm"), 5000));
		assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
	}

	@Test
	public void signedInUserSwitchesTheHornOfTheBodyModuleOnAndOff() throws Exception {
		Elm327Adapter car = new Elm327Adapter(null);
		openAccount(car);
		register("horn");
		openBodyModule();
		assertTrue(host.until(() -> AppStart.text(root(), "Module functions") != null, 10000));
		assertTrue(host.top().findViewById(144197).isShown());
		host.act("button:Module functions");
		assertTrue(host.until(() -> host.top() instanceof ActivityModuleFunctionsList && host.dialog() != null, 5000));
		assertTrue(host.screen().contains("button: Cancel"));
		host.act("button:Continue");
		assertTrue(host.until(() -> host.dialog() == null && AppStart.text(root(), "Lights") != null, 10000));
		String screen = host.screen();
		assertTrue(screen, screen.indexOf("button: Horn") < screen.indexOf("button: Lights"));
		host.act("button:Horn");
		assertTrue(host.until(() -> host.top() instanceof ActivityModuleFunction && AppStart.text(root(), "Exit") != null, 10000));
		assertTrue(host.screen().contains("button: Horn on\n  button: Horn off\n  button: Exit"));
		host.act("button:Horn on");
		assertTrue(host.until(() -> car.received().contains("241: AE 01 FF"), 10000));
		host.act("button:Horn off");
		assertTrue(host.until(() -> car.received().contains("241: AE 01 00"), 10000));
		assertTrue(car.received().toString(), car.received().indexOf("241: AE 01 FF") < car.received().indexOf("241: AE 01 00"));
	}

	@Test
	public void noFunctionsButtonWhenNotSignedIn() throws Exception {
		openAccount(new Elm327Adapter(null));
		register("signedout");
		host.act("click:btnLogOff");
		assertTrue(host.until(() -> shown("logInForm"), 5000));
		openBodyModule();
		host.until(() -> false, 3000);
		assertEquals(null, AppStart.text(root(), "Module functions"));
		assertEquals(null, host.top().findViewById(144197));
	}

	/** From My account: back, connect a car without VIN, select Opel Insignia, open the 641 module. */
	private void openBodyModule() throws Exception {
		host.act("back");
		assertTrue(host.until(() -> host.top() instanceof ActivityMain && host.find("connectButton").isEnabled(), 5000));
		host.until(() -> false, 1000); // the screen binds and registers again
		host.act("click:connectButton");
		host.until(() -> host.dialog() != null, 5000);
		host.act("button:Bluetooth");
		host.until(() -> host.screen().contains("OBDII"), 5000);
		host.act("pick:OBDII");
		assertTrue(host.until(() -> host.screen().contains("button: Select model"), 30000));
		host.act("button:Select model");
		assertTrue(host.until(() -> host.top() instanceof ActivityModelSelector && host.find("brands").isEnabled(), 5000));
		select("brands", "Opel");
		select("models", "Insignia");
		host.act("click:modelSelect");
		assertTrue(host.until(() -> host.top() instanceof ActivityVehicle && host.screen().contains("Body control module | 641"), 30000));
		host.act("button:Body control module | 641");
		assertTrue(host.until(() -> host.top() instanceof ActivityModuleData && host.screen().contains("Rescan"), 30000));
	}

	private void select(String id, String item) throws Exception {
		assertTrue(host.until(() -> ((Spinner) host.find(id)).getCount() > 0, 5000));
		Spinner spinner = (Spinner) host.find(id);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (item.equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
			}
		}
		assertTrue(host.until(() -> item.equals(((Spinner) host.find(id)).getSelectedItem()), 5000));
	}

	private View root() {
		return host.top().getWindow().getDecorView();
	}

	/** Agree, turn the account setting on in the settings screen, open My account. */
	private void openAccount(Elm327Adapter car) throws Exception {
		FirebaseAuth.getInstance().signOut();
		host.start(car);
		host.act("button:I agree");
		host.until(() -> host.find("connectButton").isShown(), 5000);
		host.act("menu:action_settings");
		assertTrue(host.until(() -> host.top() instanceof SettingsActivity, 5000));
		PreferenceActivity settings = (PreferenceActivity) host.top();
		((CheckBoxPreference) settings.findPreference("userAccount")).setChecked(true);
		host.act("back");
		assertTrue(host.until(() -> host.top() instanceof ActivityMain, 5000));
		host.act("menu:action_userAccount");
		assertTrue(host.until(() -> host.top() instanceof ActivityMyAccount && shown("logInForm"), 5000));
	}

	/** Registers a new account (signed in after it) and waits for the account form. */
	private String register(String name) throws Exception {
		String email = email(name);
		host.act("click:sign_up_button");
		host.act("type:email=" + email);
		host.act("type:password=secret1");
		host.act("type:confirm_password=secret1");
		host.act("type:userName=Jan");
		host.act("click:agreement");
		host.act("click:register_button");
		assertTrue(host.until(() -> shown("accountForm") && "Jan".equals(text("accountNameValue")), 5000));
		return email;
	}

	private void signIn(String email, String password) throws Exception {
		host.act("type:email=" + email);
		host.act("type:password=" + password);
		host.act("click:sign_in_button");
	}

	private String registerFails() throws Exception {
		host.act("click:register_button");
		host.until(() -> false, 200);
		assertTrue(shown("registerForm"));
		return text("textView7");
	}

	static String email(String name) {
		return name + "." + System.nanoTime() + "@example.com";
	}

	private boolean shown(String id) {
		return host.find(id).getVisibility() == View.VISIBLE;
	}

	private String text(String id) {
		return ((TextView) host.find(id)).getText().toString();
	}
}
