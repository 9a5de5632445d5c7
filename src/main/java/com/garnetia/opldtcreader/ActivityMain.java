/*
 * Runs the main screen. On first start it asks the user to accept a licence, and it starts the ELM
 * service only after acceptance, or at once if the acceptance flag is already stored in the
 * default shared preferences. User actions change the inherited connectionConfig and call
 * connectOrTest. The service answers through callbacks such as handleElmStatus, onConnectionTry,
 * onDeviceNotSelected, onWifiNotSelected and onTestFinished, which show progress text or dialogs,
 * and some of those dialogs call reconnect or sendToService. The isDialogShowing flag, shared by
 * the timeout dialog and the status-3 and status-8 dialogs, keeps more than one of them from
 * opening at a time.
 */
package com.garnetia.opldtcreader;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.garnetia.bluetooth.AppLog;
import com.garnetia.bluetooth.CommandResult;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

public class ActivityMain extends ActivityELM327Service {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Crashlytics is set up first, and the static flag is set to true on every onCreate, so
		// each new activity instance can send one user-exception report again.
		Fabric.with(this, new Crashlytics());
		AppLog.crashlyticsEnabled = true;
		// Assigned before super.onCreate, so the base class setup already sees this value.
		tag = "ActivityMain"; //set activity tag
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		myToolbar.setLogo(R.mipmap.ic_launcher);
		setSupportActionBar(myToolbar);
		context = this;

		// Must be assigned before the licence check below and before onPrepareOptionsMenu reads
		// it.
		preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// The flag defaults to false, so the dialog appears on the first run. Declining calls
		// finish without ever starting the service.
		Boolean isLicenceAccepted = preferences.getBoolean("licenceAccepted", false);
		if (!isLicenceAccepted) {

			AlertDialog.Builder licenceDialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.LicenceShort))
					.setMessage(getString(R.string.applicationRights)
							+ '\n'
							+ '\n'
							+ getString(R.string.eula_text)
							+ getString(R.string.EulaAcceptanceQuestion))
					.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							// Storing the flag means the dialog is skipped next time. The service
							// is started only after the flag is written.
							SharedPreferences.Editor editor = preferences.edit();
							editor.putBoolean("licenceAccepted", true);
							editor.apply();
							startElmService();
						}
					})
					.setNegativeButton(R.string.notagree, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							finish();
						}
					})
					.setIcon(android.R.drawable.ic_dialog_info);
			licenceDialog.show();
		} else {
			startElmService();
		}


	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.action_userAccount);
		// A missing userAccount preference counts as false, which hides the account item.
		if (!preferences.getBoolean("userAccount", false)) {
			item.setVisible(false);
		} else {
			item.setVisible(true);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_iTest:
				// Empties the shared response list, so onTestFinished shows only this test's
				// results.
				responses.clear();
				connectionConfig.setInterfaceTest(true);
				connectOrTest(true);
				// Unlike the other cases, this one also passes the item to the superclass and
				// returns its result.
				return super.onOptionsItemSelected(item);
			case R.id.action_settings:
				Intent settingsIntent = new Intent(this, SettingsActivity.class);
				startActivityForResult(settingsIntent, 1000);
				return true;
			case R.id.action_userAccount:
				Intent userAccountIntent = new Intent(this, ActivityMyAccount.class);
				startActivity(userAccountIntent);
				return true;
			case R.id.action_about:
				Intent aboutIntent = new Intent(this, about.class);
				startActivity(aboutIntent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1000 is the one used when opening settings, and nothing is done on return.
		switch (requestCode) {
			case 1000:
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	/**
	 * Unbinds only while bound, then clears serviceBound so another lifecycle path does not unbind
	 * a second time.
	 */
	@Override
	public void onDestroy() {
		AppLog.error(tag, "onDestroy");
		if (serviceBound) {
			sendToService(2, tag);
			unbindService(serviceConnection);
			serviceBound = false;
		}
		if (AppLog.crashlyticsEnabled) {
			logUserException("onDestroy()");
		}

		super.onDestroy();
	}


	@Override
	public void onBackPressed() {
		AppLog.error(tag, "onBackPressed");
		if (serviceBound) {
			sendToService(2, tag);
			sendToService(11, tag);
			unbindService(serviceConnection);
			serviceBound = false;
		}

		if (isServiceRunning()) {
			stopService(serviceIntent);
		}
		// The comment dialog appears only while no user-exception report has been sent yet. It
		// cannot be cancelled, so the user must choose a button, and both buttons end the process.
		if (AppLog.crashlyticsEnabled) {
			dismissProgress();

			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View dialogView = li.inflate(R.layout.comment_layout, (ViewGroup) findViewById(R.id.comment));
			final TextView commentText = (TextView) dialogView.findViewById(R.id.comment_text);
			builder.setTitle(getString(R.string.comment_title));

			builder.setView(dialogView);
			builder.setCancelable(false);
			builder.setNeutralButton(R.string.closewoutsending, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
					System.exit(0);
				}
			});
			builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The comment is attached as a Crashlytics key before logUserException, so it
					// travels with that report.
					Crashlytics.setString("USER COMMENT", commentText.getText().toString());
					AppLog.error(tag, "Comment: " + commentText.getText().toString());
					AppLog.error(tag, "APP FINISH WITH COMMENT");
					logUserException("onBackPressed()");
					finish();
					System.exit(0);
				}
			});

			builder.show();
		} else {
			AppLog.error(tag, "APP FINISH WITH WITHOUT COMMENT");
			finish();
			System.exit(0);
		}
	}

	/**
	 * Only unbinds. Unlike onBackPressed, it neither sends message 11 nor stops the service.
	 */
	@Override
	public void onPause() {
		super.onPause();
		AppLog.error(tag, "onPause");
		if (serviceBound) {
			sendToService(2, tag);
			unbindService(serviceConnection);
			serviceBound = false;
		}
	}

	@Override
	public void showTimeoutDialog() {
		dismissProgress();
		if (!isDialogShowing) {
			isDialogShowing = true;
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(getString(R.string.elm327MessageTimeoutTitle));
			alertDialog.setCancelable(false);
			alertDialog.setMessage(getString(R.string.elm327MessageTimeout));
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (AppLog.crashlyticsEnabled) {
						logUserException("serviceMessageTimeout");
					}
					isDialogShowing = false;
				}
			});

			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.Retry), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (AppLog.crashlyticsEnabled) {
						logUserException("serviceMessageTimeout");
					}
					isDialogShowing = false;
					reconnect();
				}
			});

			alertDialog.show();
		}
		sendToService(29, null);
	}

	@Override
	public void onConnectionTry(Object connectionTry) {
		try {
			// The attempt number arrives zero-based and is shown plus one: attempt 0 with
			// getConnectionTry() of 3 reads "1 / 3". A null attempt fails when unboxed with a
			// NullPointerException and falls back to the message without a count.
			showProgressWithMessage(getString(R.string.ConnectingTitle), String.format(Locale.getDefault(), "%s \n%s: %d / %d",
					getString(R.string.elm327Connecting),
					getString(R.string.trynumber),
					(Integer) connectionTry + 1,
					connectionConfig.getConnectionTry()));
		} catch (NullPointerException ignored) {
			showProgressWithMessage(getString(R.string.ConnectingTitle), String.format(Locale.getDefault(), "%s",
					getString(R.string.elm327Connecting)));
		}
	}

	@Override
	public void onVinRead(Object vin) {
	}

	@Override
	public void onModuleConnected(Object module) {

	}


	@Override
	public void onElmResponse(Object scanResult) {

	}

	/**
	 * Relies on the context field that onCreate set to this activity.
	 */
	@Override
	public void onModuleFound(Object moduleID) {
		Intent vehicleIntent = new Intent(context, ActivityVehicle.class);
		startActivity(vehicleIntent);
	}


	@Override
	public void handleElmStatus(Object status) {
		// The status must be an Integer, since the cast unboxes it.
		int elmStatus = (int) status;
		AppLog.error(tag, "serviceElmStatus(): " + elmStatus);
		// Statuses 1, 2, 4, 5 and 6 only change the progress text. Status 7 and unknown values
		// dismiss the progress. Statuses 3 and 8 dismiss it and open a Retry dialog behind the
		// isDialogShowing guard.
		switch (elmStatus) {
			case 1:
				showProgressWithMessage(getString(R.string.ConnectingTitle), getString(R.string.elm327Connecting));
				break;
			case 5:
				showProgressWithMessage(getString(R.string.vechicleConnecting), getString(R.string.elm327VINReading));
				break;
			case 2:
				showProgressWithMessage(getString(R.string.ConnectingTitle), getString(R.string.elm327Connected));
				break;
			case 4:
				showProgressWithMessage(getString(R.string.ConnectingTitle), getString(R.string.elm327Checking));
				break;
			case 6:
				showProgressWithMessage(getString(R.string.vechicleConnecting), getString(R.string.vechicleModuleSearching));
				break;
			case 7:
				dismissProgress();
				break;
			case 3:
				AppLog.error(tag, "ELM_STATUS_NOT_CONNECTED");
				dismissProgress();
				// Every button clears isDialogShowing so the next failure can show a dialog again.
				if (!isDialogShowing) {
					isDialogShowing = true;
					AlertDialog alertDialog = new AlertDialog.Builder(this).create();
					alertDialog.setTitle(getString(R.string.elm327NotConnectedTitle));
					alertDialog.setMessage(getString(R.string.elm327NotConnected));
					alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							isDialogShowing = false;
						}
					});

					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.Retry), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							isDialogShowing = false;
							reconnect();
						}
					});

					alertDialog.show();
				}
				break;
			case 8:
				dismissProgress();

				if (!isDialogShowing) {
					isDialogShowing = true;
					AlertDialog alertDialog = new AlertDialog.Builder(this).create();
					alertDialog.setTitle(getString(R.string.elm327NotConnectedTitle));
					alertDialog.setMessage(getString(R.string.elm327VINNotReaded));
					alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							isDialogShowing = false;
						}
					});

					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.Retry), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							isDialogShowing = false;
							reconnect();
						}
					});

					// Only the status-8 dialog offers this third choice, which lets the user pick
					// the model by hand instead of retrying.
					alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ManualModelSelect), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							isDialogShowing = false;

							Intent myIntent = new Intent(context, ActivityModelSelector.class);
							startActivity(myIntent);
						}
					});
					alertDialog.show();
				}
				break;
			default:
				dismissProgress();
				break;
		}
	}

	@Override
	public void onDeviceNotSelected() {
		dismissProgress();
		AlertDialog.Builder deviceTypeDialog = new AlertDialog.Builder(this);
		deviceTypeDialog.setTitle(getString(R.string.selectELMTypeTitle));
		deviceTypeDialog.setMessage(getString(R.string.selectELMTypeMessage));
		deviceTypeDialog.setNeutralButton(android.R.string.cancel, null);
		deviceTypeDialog.setNegativeButton(getString(R.string.wifi), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				AppLog.error(tag, "Select WiFi Connection " );
				connectionConfig.setDeviceType(2);
				sendToService(3, connectionConfig);
			}
		});
		deviceTypeDialog.setPositiveButton(getString(R.string.bt), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				AppLog.error(tag, "Select BT Connection " );
				connectionConfig.setDeviceType(1);
				sendToService(3, connectionConfig);
			}
		});
		deviceTypeDialog.show();
	}


	@Override
	public void onWifiNotSelected() {
		AppLog.error(tag, "showWiFiDialog");
		dismissProgress();
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The IP and port fields come from the wifi_list layout and are read only when Connect is
		// pressed.
		final View dialogView = li.inflate(R.layout.wifi_list, (ViewGroup) findViewById(R.id.wifi_list));
		final TextView wifiIP = (TextView) dialogView.findViewById(R.id.WiFiIp);
		final TextView wifiPort = (TextView) dialogView.findViewById(R.id.WiFiPort);
		builder.setTitle("WiFi Connection");
		builder.setView(dialogView);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(R.string.Connect, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				AppLog.error(tag, "Selected WiFi device id: " + wifiIP.getText() + " " + wifiPort.getText());
				// An empty or non-numeric port asks again.
				try {
					// Java evaluates the receiver chain before parseInt runs, so a bad port still
					// leaves device type 2 and the new address set before the dialog reopens. A
					// value too large for an int, such as "99999999999", fails the same way.
					connectionConfig.setDeviceType(2)
							.setDeviceAddress(wifiIP.getText().toString())
							.setTcpPort(Integer.parseInt(wifiPort.getText().toString()));
				} catch (NumberFormatException e) {
					onWifiNotSelected();
					return;
				}
				// Passes the current test flag, so an interface test that was waiting for a WiFi
				// device continues as a test.
				connectOrTest(connectionConfig.isInterfaceTest());
			}
		});
		builder.show();
	}

	@Override
	public void onBluetoothUnavailable() {
		dismissProgress();
		AlertDialog.Builder adapterDialog = new AlertDialog.Builder(this);
		adapterDialog.setTitle(getString(R.string.bt));
		adapterDialog.setMessage(getString(R.string.noBtAdapterMessage));
		adapterDialog.setNegativeButton(android.R.string.cancel, null);
		adapterDialog.setIcon(android.R.drawable.ic_dialog_alert);
		adapterDialog.show();
	}

	@Override
	public void onClientRegistered() {
		// The connect button becomes usable only after the service reports that this client is
		// registered.
		Button connButton = (Button) findViewById(R.id.connectButton);
		connButton.setEnabled(true);
		connButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAdapterNotEnabled() {
		// Shown only when the adapter is not turned on by itself (setting adapterAutoEnable). Title
		// and message are set only for connection type 1.
		if (!connectionConfig.isAdapterAutoEnable()) {
			// For device types other than 1, the dialog shows only a Cancel button.
			dismissProgress();
			AlertDialog.Builder adapterDialog = new AlertDialog.Builder(this);
			if (connectionConfig.getDeviceType() == 1) {
				adapterDialog.setTitle(R.string.btAdapterNotEnabled).setMessage(R.string.btAdapterNotEnabledM);
			}
			adapterDialog.setPositiveButton(android.R.string.cancel, null);
			adapterDialog.show();
		}
	}


	@Override
	public void onConfigurationFailed() {
		dismissProgress();
		AlertDialog.Builder testDialog = new AlertDialog.Builder(this);
		testDialog.setTitle(getString(R.string.elmCOnfigurationFailed));
		testDialog.setMessage(getString(R.string.elmCOnfigurationFailedPrompt));
		testDialog.setNegativeButton(android.R.string.cancel, null);
		testDialog.setPositiveButton(R.string.InterfaceTest, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Sets test mode so that connectOrTest runs the interface test rather than a
				// normal connection.
				connectionConfig.setInterfaceTest(true);
				connectOrTest(connectionConfig.isInterfaceTest());
			}
		});
		testDialog.setIcon(android.R.drawable.ic_dialog_alert);
		testDialog.show();
	}

	public void ButtonPress(View view) {
		AppLog.error(tag, "ButtonPress " + view.getId());
		switch (view.getId()) {
			case R.id.connectButton:
				// Clears test mode and replaces any stored address, for example one entered in the
				// WiFi dialog, with an empty string before a normal connect.
				connectionConfig.setInterfaceTest(false).setDeviceAddress("");
				connectOrTest(connectionConfig.isInterfaceTest());
				break;
			default:
				break;

		}
	}

	@Override
	@SuppressLint("DefaultLocale")
	public void onTestFinished() {
		AppLog.error(tag, "showTestResult");
		dismissProgress();
		final AlertDialog.Builder testResultDialog = new AlertDialog.Builder(this);
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View testData;
		testData = li.inflate(R.layout.testresult, (ViewGroup) findViewById(R.id.testresult));
		LinearLayout testResultLL = (LinearLayout) testData.findViewById(R.id.testresult);
		View testItem;
		// Type 2 counts as failed and any other type counts as accepted. For responses of types 1,
		// 2 and 0, okCount is 2 and failedCount is 1.
		int okCount = 0, failedCount = 0;
		for (Object object : responses) {
			testItem = li.inflate(R.layout.testitem, (ViewGroup) findViewById(R.id.testitem));
			TextView Command = (TextView) testItem.findViewById(R.id.Command);
			TextView Response = (TextView) testItem.findViewById(R.id.Responce);
			CommandResult cr = (CommandResult) object;
			Command.setText(cr.getCommand().toString());
			switch (cr.getType()) {
				case 2:
					Response.setText(String.format("%s ( %s )", getString(R.string.testFailed), cr.getResponse().toString()));
					failedCount++;
					// Context.getColor exists from API 23 (M) onward, and older versions fall back
					// to Resources.getColor.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						Response.setTextColor(getColor(R.color.failedColor));
					} else {
						Response.setTextColor(getResources().getColor(R.color.failedColor));
					}
					break;
				default:
					Response.setText(String.format("( %s )", cr.getResponse().toString()));
					okCount++;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						Response.setTextColor(getColor(R.color.okColor));
					} else {
						Response.setTextColor(getResources().getColor(R.color.okColor));
					}
					break;
			}
			testResultLL.addView(testItem);
		}

		// The two totals reuse the testitem row layout. The rejected total shows in the ok colour
		// when it is zero.
		View okCountView = li.inflate(R.layout.testitem, (ViewGroup) findViewById(R.id.testitem));
		View failedCountView = li.inflate(R.layout.testitem, (ViewGroup) findViewById(R.id.testitem));
		TextView okCountTextName = (TextView) okCountView.findViewById(R.id.Command);
		TextView failedCountTextName = (TextView) failedCountView.findViewById(R.id.Command);
		TextView okCountTextValue = (TextView) okCountView.findViewById(R.id.Responce);
		TextView failedCountTextValue = (TextView) failedCountView.findViewById(R.id.Responce);
		okCountTextName.setText(getString(R.string.commandsAcceptedCount));
		failedCountTextName.setText(getString(R.string.commandsRejectedCount));
		okCountTextValue.setText(String.format("%d", okCount));
		failedCountTextValue.setText(String.format("%d", failedCount));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			okCountTextValue.setTextColor(getColor(R.color.okColor));
			if (failedCount == 0) {
				failedCountTextValue.setTextColor(getColor(R.color.okColor));
			} else {
				failedCountTextValue.setTextColor(getColor(R.color.failedColor));
			}
		} else {
			okCountTextValue.setTextColor(getResources().getColor(R.color.okColor));
			if (failedCount == 0) {
				failedCountTextValue.setTextColor(getResources().getColor(R.color.okColor));
			} else {
				failedCountTextValue.setTextColor(getResources().getColor(R.color.failedColor));
			}
		}
		testResultLL.addView(okCountView);
		testResultLL.addView(failedCountView);

		testResultDialog.setView(testData);
		testResultDialog.setNegativeButton(android.R.string.cancel, null);
		testResultDialog.setTitle(getString(R.string.elmTestResult));
		testResultDialog.show();
	}

	/**
	 * Sends a non-fatal exception tagged with the key, then clears the flag. Every caller checks
	 * the flag first, so at most one such report goes out until onCreate sets it again.
	 */
	private void logUserException(String key) {

		Crashlytics.logException(new Exception(key + " USER LOG"));
		AppLog.crashlyticsEnabled = false;
	}
}
