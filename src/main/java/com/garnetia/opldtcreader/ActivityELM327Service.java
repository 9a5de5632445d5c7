/*
 * Base activity for screens that talk to ELM327Service through a Messenger pair. startElmService
 * starts the service once and binds it. On binding, the screen registers with what 1 and its tag,
 * and it unregisters with what 2 in onPause; onResume binds again. Replies arrive on
 * ServiceMessageHandler, which maps each what code to an overridable callback. The defaults mostly
 * manage the shared progress dialog and the device picker. Connect and test requests carry
 * connectionConfig, refreshed from the preferences each time.
 */
package com.garnetia.opldtcreader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import com.garnetia.bluetooth.AppLog;
import com.garnetia.bluetooth.ConnectorParams;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

/**
 * Base of every screen that talks to ELM327Service. It starts and binds the service, registers the
 * screen while it is in front, and turns each service message into one of the callbacks below.
 */
public abstract class ActivityELM327Service extends AppCompatActivity {

	/**
	 * Sent with registering (1) and unregistering (2). ActivityVehicle sets its own before calling
	 * super.onCreate.
	 */
	protected String tag = "ActivityELM327Service";
	protected Context context;
	protected SharedPreferences preferences;
	/**
	 * Sent to the service with connect (3) and the interface test (21).
	 */
	protected ConnectorParams connectionConfig = new ConnectorParams();
	/**
	 * Answers to the interface test commands (22).
	 */
	protected ArrayList<Object> responses = new ArrayList<Object>();
	protected boolean isDialogShowing = false;
	/**
	 * Null until startElmService; onResume binds again only once it is set.
	 */
	protected Intent serviceIntent;
	protected boolean serviceBound = false;
	/**
	 * Null until bound and after an unexpected disconnect; send() drops messages while it is null.
	 */
	private Messenger service;
	/**
	 * Set as replyTo on every outgoing message, so the service's answers reach
	 * ServiceMessageHandler.
	 */
	private final Messenger messenger = new Messenger(new ServiceMessageHandler());
	/**
	 * Created once and reused by every progress call.
	 */
	private ProgressDialog progress;
	/**
	 * Kept parallel to deviceNames, so a click's position indexes this list.
	 */
	private ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	private ArrayAdapter<String> deviceNames;

	protected ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = new Messenger(binder);
			// Registering is the first message after binding; the service's what-1 answer leads to
			// onClientRegistered.
			sendToService(1, tag);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A screen that started the service registers again each time it comes back to front.
		if (serviceIntent != null && !serviceBound) {
			// Bound again after each onPause, which registers the screen again.
			serviceBound = bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only the screen in front is registered, so it alone acts on the service's messages.
		if (serviceBound) {
			// The unregister message goes out before unbinding, while the link can still carry it.
			sendToService(2, tag);
			unbindService(serviceConnection);
			serviceBound = false;
		}
	}

	protected void startElmService() {
		serviceIntent = new Intent(this, ELM327Service.class);
		// Started once; each start command would replace the service's connection.
		if (!isServiceRunning()) {
			startService(serviceIntent);
		}
		// Binding happens on every call, even when the service was already running.
		serviceBound = bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
	}

	public boolean isServiceRunning() {
		return ELM327Service.isRunning();
	}

	public void sendToService(int what, Object obj) {
		send(Message.obtain(null, what, obj));
	}

	public void sendToServiceWithArgs(int what, String obj, int arg1, int arg2) {
		send(Message.obtain(null, what, arg1, arg2, obj));
	}

	private void send(Message msg) {
		if (service != null) {
			// Without replyTo, the service would have no client to answer.
			msg.replyTo = messenger;
			try {
				service.send(msg);
			} catch (RemoteException e) {
				// A failed send is only logged; the message is lost.
				AppLog.error(tag, "sendToService", e);
			}
		}
	}

	/**
	 * The tries and the adapter's switching on come from the settings at each connect.
	 */
	protected void connectOrTest(boolean test) {
		// The stored tries must be a number string, since parseInt throws otherwise; "3" applies
		// when the setting is unset.
		connectionConfig.setConnectionTry(Integer.parseInt(preferences.getString("connectionTries", "3")))
				.setAdapterAutoEnable(preferences.getBoolean("adapterAutoEnable", false));
		// The same config object is sent every time, with what 21 for a test and 3 for a connect.
		sendToService(test ? 21 : 3, connectionConfig);
	}

	protected void reconnect() {
		// Repeats the kind of the last request, test or connect, as recorded in the config.
		connectOrTest(connectionConfig.isInterfaceTest());
	}

	protected void showProgressWithMessage(String title, String message) {
		if (progress == null) {
			progress = new ProgressDialog(this);
		}
		progress.setTitle(title);
		progress.setMessage(message);
		progress.show();
	}

	protected void dismissProgress() {
		// Does nothing if no dialog was ever shown.
		if (progress != null) {
			progress.dismiss();
		}
	}

	/**
	 * Puts the banner at the foot of the screen.
	 */
	protected void loadAds() {
		addContentView(new AdView(this), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	public void onModuleConnected(Object module) {
	}

	public void onElmResponse(Object response) {
	}

	public void onModuleFound(Object modules) {
	}

	public void onDeviceNotSelected() {
	}

	public void onWifiNotSelected() {
	}

	public void onBluetoothUnavailable() {
	}

	/**
	 * Subclasses make their first requests here; it runs each time the screen registers again.
	 */
	public abstract void onClientRegistered();

	public void onVinRead(Object vin) {
	}

	public void onVinData(Object vehicleId) {
	}

	/**
	 * Lists the adapters that discovery reports; picking one connects to it over Bluetooth.
	 */
	public void showDeviceSelectionDialog() {
		dismissProgress();
		devices.clear();
		// A fresh name list per dialog. Before the first dialog, deviceNames is null and
		// onDeviceFound ignores devices.
		deviceNames = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		new AlertDialog.Builder(this)
				.setTitle(R.string.selectDevice)
				.setAdapter(deviceNames, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Device type 1 with the picked address; which lines up with devices
						// because both lists grow in the same order.
						connectionConfig.setDeviceType(1).setDeviceAddress(devices.get(which).getAddress());
						connectOrTest(connectionConfig.isInterfaceTest());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Paired adapters are reported before discovered ones, so one may come twice.
	 */
	public void onDeviceFound(Object device) {
		// A device already in the list is skipped, so each shows once.
		if (deviceNames != null && !devices.contains(device)) {
			devices.add((BluetoothDevice) device);
			deviceNames.add(((BluetoothDevice) device).getName() + "\n" + ((BluetoothDevice) device).getAddress());
		}
	}

	public void handleElmStatus(Object status) {
		// The status must be an Integer, or the cast throws. Status 3 and every status from 7 up
		// close the progress dialog.
		if ((int) status == 3 || (int) status >= 7) {
			dismissProgress();
		}
	}

	public void onConnectionTry(Object connectionTry) {
		// Each try reuses and re-shows the one dialog.
		showProgressWithMessage(getString(R.string.ConnectingTitle), getString(R.string.elm327Connecting));
	}

	public void onAdapterNotEnabled() {
		dismissProgress();
	}

	public void onConfigurationFailed() {
		dismissProgress();
	}

	public void onTestFinished() {
		dismissProgress();
	}

	public void showTimeoutDialog() {
		dismissProgress();
	}

	class ServiceMessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Codes not listed are ignored.
			switch (msg.what) {
				case 0:
					onBluetoothUnavailable();
					break;
				case 1:
					onClientRegistered();
					break;
				case 4:
					showDeviceSelectionDialog();
					break;
				case 5:
					onDeviceFound(msg.obj);
					break;
				case 6:
					handleElmStatus(msg.obj);
					break;
				case 7:
					onModuleFound(msg.obj);
					break;
				case 8:
					onVinRead(msg.obj);
					break;
				case 9:
					onModuleConnected(msg.obj);
					break;
				case 10:
					onElmResponse(msg.obj);
					break;
				case 12:
					onDeviceNotSelected();
					break;
				case 15:
					onWifiNotSelected();
					break;
				case 16:
					onVinData(msg.obj);
					break;
				case 20:
					dismissProgress();
					break;
				case 21:
					// The count of test commands still to go; -1 once all have answered.
					if ((int) msg.obj == -1) {
						onTestFinished();
					}
					break;
				case 22:
					// Grows with every answer; nothing here clears it.
					responses.add(msg.obj);
					break;
				case 24:
					onConfigurationFailed();
					break;
				case 26:
					onConnectionTry(msg.obj);
					break;
				case 27:
					showTimeoutDialog();
					break;
				case 28:
					onAdapterNotEnabled();
					break;
			}
		}
	}
}
