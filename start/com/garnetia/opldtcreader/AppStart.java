package com.garnetia.opldtcreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import elm327.Elm327Adapter;

/**
 * Starts the app with Robolectric as its host: ActivityMain as Android would start it, the
 * ELM327 stand-in paired over Bluetooth, and the host's part for the service and the activity
 * stack. Then it runs the user's actions given on the command line and prints the screen after
 * each, and writes the last screen to screen.png. It is no test; the tests use it as their host.
 * Actions: click:ID, button:TEXT (a dialog's or the screen's), pick:TEXT (an entry of the dialog's list, or of the
 * screen's lists and spinners, e.g. a setting or a brand),
 * menu:ID, type:ID=TEXT, back, wait:SECONDS. Options: vin=VIN (empty: a car without VIN), dtc=REPLYID,CODE,TYPE,STATUS (hex).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	public static final String ADAPTER = "00:1D:A5:68:98:8B";
	private static final String CLOSED = "[the app has closed]";
	private final Application app = RuntimeEnvironment.getApplication();
	private final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private ServiceController<ELM327Service> service;
	private final ArrayList<String> intents = new ArrayList<>();
	public BluetoothSocket socket;
	private int toastsBefore = 0;

	public static void main(String[] args) {
		System.setProperty("appstart.args", String.join("\u0001", args));
		// The app may end the process itself, as on Android.
		Thread closed = new Thread(() -> System.out.println(CLOSED));
		Runtime.getRuntime().addShutdownHook(closed);
		org.junit.runner.Result result = JUnitCore.runClasses(AppStart.class);
		Runtime.getRuntime().removeShutdownHook(closed);
		for (org.junit.runner.notification.Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Elm327Adapter car = new Elm327Adapter("W0LGT6E18B1234567");
		ArrayList<String> actions = new ArrayList<>();
		for (String arg : System.getProperty("appstart.args", "").split("\u0001")) {
			if (arg.startsWith("vin=")) {
				car = new Elm327Adapter(arg.length() > 4 ? arg.substring(4) : null);
			} else if (arg.startsWith("dtc=")) {
				String[] d = arg.substring(4).split(",");
				car.addDtc(Integer.parseInt(d[0], 16), Integer.parseInt(d[1], 16), Integer.parseInt(d[2], 16), Integer.parseInt(d[3], 16));
			} else if (!arg.isEmpty()) {
				actions.add(arg);
			}
		}
		start(car);
		System.out.println(screen());
		for (String action : actions) {
			System.out.println("> " + action);
			try {
				act(action);
			} catch (RuntimeException e) {
				System.out.println("  (not done: " + e + ")");
			}
			settle(30000);
			if (stack.isEmpty()) {
				System.out.println(CLOSED);
				return;
			}
			System.out.println(screen());
		}
		png("screen.png");
	}

	/**
	 * Bluetooth on with the adapter paired, the car behind it, and ActivityMain started.
	 */
	public void start(Elm327Adapter car) throws Exception {
		shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bluetooth).setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADAPTER);
		shadowOf(device).setName("OBDII");
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(bluetooth).setBondedDevices(Collections.singleton(device));
		socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		if (car != null) {
			car.start(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
		}
		service = Robolectric.buildService(ELM327Service.class);
		// As on Android, unbinding does not call onServiceDisconnected.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ELM327Service.class),
				service.get().onBind(null));
		stack.add(Robolectric.buildActivity(ActivityMain.class).setup());
		settle(1000);
	}

	public Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	public Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/**
	 * Runs the main looper and the host's part (services, activity stack) until the screen has
	 * not changed for two seconds, or for at most the given time.
	 */
	public void settle(long maxMillis) throws Exception {
		long end = System.currentTimeMillis() + maxMillis;
		long quietSince = System.currentTimeMillis();
		String last = "";
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 2000) {
			step();
			String now = stack.isEmpty() ? "" : screen();
			if (!now.equals(last)) {
				last = now;
				quietSince = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Runs until the condition holds, for at most the given time; returns whether it held.
	 */
	public boolean until(java.util.function.BooleanSupplier condition, long maxMillis) throws Exception {
		long end = System.currentTimeMillis() + maxMillis;
		while (System.currentTimeMillis() < end) {
			step();
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	private void step() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric records binds among the started services; the app starts it once.
		if (shadowOf(app).getNextStartedService() != null && !ELM327Service.isRunning()) {
			service.create().startCommand(0, 1);
		}
		if (shadowOf(app).getNextStoppedService() != null && ELM327Service.isRunning()) {
			service.destroy();
		}
		if (!stack.isEmpty()) {
			Intent next = shadowOf(top()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				stack.get(stack.size() - 1).pause().stop();
				Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				stack.add(Robolectric.buildActivity(screen, next).setup());
			} else if (next != null) {
				intents.add(next.toString() + " " + next.getExtras());
			} else if (top().isFinishing()) {
				stack.remove(stack.size() - 1).pause().stop().destroy();
				if (!stack.isEmpty()) {
					stack.get(stack.size() - 1).restart().resume();
				}
			}
		}
		Thread.sleep(20);
	}

	public void act(String action) throws Exception {
		toastsBefore = ShadowToast.shownToastCount();
		String value = action.substring(action.indexOf(':') + 1);
		if (action.startsWith("click:")) {
			find(value).performClick();
		} else if (action.startsWith("button:")) {
			text(dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView(), value).performClick();
		} else if (action.startsWith("pick:")) {
			ArrayList<AdapterView<?>> lists = new ArrayList<>();
			if (dialog() != null) {
				lists.add(((AlertDialog) dialog()).getListView());
			} else {
				lists(top().getWindow().getDecorView(), lists);
			}
			for (AdapterView<?> list : lists) {
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					if (list.getAdapter().getItem(i).toString().contains(value)) {
						if (list instanceof Spinner) {
							list.setSelection(i);
						} else {
							list.performItemClick(null, i, i);
						}
					}
				}
			}
		} else if (action.startsWith("menu:")) {
			shadowOf(top()).clickMenuItem(id(value));
		} else if (action.startsWith("type:")) {
			((TextView) find(value.substring(0, value.indexOf('=')))).setText(value.substring(value.indexOf('=') + 1));
		} else if (action.equals("back")) {
			top().onBackPressed();
		} else if (action.startsWith("wait:")) {
			settle(Long.parseLong(value) * 1000);
		}
	}

	/**
	 * The shown lists and spinners of the screen.
	 */
	private static void lists(View view, ArrayList<AdapterView<?>> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if ((view instanceof ListView || view instanceof Spinner) && ((AdapterView<?>) view).getAdapter() != null) {
			out.add((AdapterView<?>) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				lists(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	private int id(String name) {
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	/**
	 * A view by its id name, in the dialog in front or else on the screen.
	 */
	public View find(String name) {
		View view = dialog() != null ? dialog().findViewById(id(name)) : null;
		return view != null ? view : top().findViewById(id(name));
	}

	/**
	 * The first shown view with the given text (a line break written as " | ").
	 */
	public static View text(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().replace("\n", " | ").equals(text)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = text(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * What the screen shows: the activity, its shown texts, the dialog in front, the toast of the
 * last action and the
	 * intents that no activity of the app takes.
	 */
	public String screen() {
		StringBuilder out = new StringBuilder("[" + top().getClass().getSimpleName() + "]\n");
		texts(top().getWindow().getDecorView(), out, true);
		Dialog dialog = dialog();
		if (dialog != null) {
			out.append("[dialog]\n");
			texts(dialog.getWindow().getDecorView(), out, false);
			if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
				Adapter items = ((AlertDialog) dialog).getListView().getAdapter();
				for (int i = 0; items != null && i < items.getCount(); i++) {
					out.append("  - ").append(items.getItem(i).toString().replace("\n", " ")).append('\n');
				}
			}
		}
		if (ShadowToast.shownToastCount() > toastsBefore) {
			out.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		for (String intent : intents) {
			out.append("[intent] ").append(intent).append('\n');
		}
		return out.toString();
	}

	private static void texts(View view, StringBuilder out, boolean rows) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && (((TextView) view).getText().length() > 0 || view instanceof CompoundButton)) {
			String kind = view instanceof Button ? "button" : view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "text";
			out.append("  ").append(kind).append(view.isEnabled() ? "" : " (off)")
					.append(view instanceof CompoundButton && ((CompoundButton) view).isChecked() ? " (checked)" : "").append(": ")
					.append(((TextView) view).getText().toString().replace("\n", " | ")).append('\n');
		}
		if (view instanceof ViewGroup && (rows || !(view instanceof ListView))) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out, rows);
			}
		}
	}

	public void png(String file) throws Exception {
		View screen = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		if (dialog() != null) {
			View window = dialog().getWindow().getDecorView();
			canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		try (FileOutputStream stream = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
	}
}
