/*
 * Lets the user choose a vehicle brand and model from lists read through DtcDbAccess. The matching
 * ModuleInfo is sent to the ELM service with message 25. The spinners are enabled once the service
 * registers the client, and a found module opens ActivityVehicle. Each database read opens and
 * closes the access object around a single query. Most service callbacks do nothing here, and
 * status 3 is the only one that shows a dialog.
 */
package com.garnetia.opldtcreader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.garnetia.bluetooth.AppLog;

import java.util.List;

public class ActivityModelSelector extends ActivityELM327Service {

	/**
	 * Keeps status-3 dialogs from stacking, and the Cancel button clears it.
	 */
	private boolean dialogShown = false;
	private Spinner brandSpinner;
	private Spinner modelSpinner;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		tag = "ActivityModelSelector";
		super.onCreate(savedInstanceState);
		// The service starts right away here, with no licence check as in ActivityMain.
		startElmService();
		setContentView(R.layout.activity_model_selector);

		brandSpinner =(Spinner) findViewById(R.id.brands);
		modelSpinner = (Spinner) findViewById(R.id.models);


		// Must run after both spinner fields are assigned, since it uses both.
		populateBrands();
        loadAds();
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

	@Override
	public void handleElmStatus(Object status) {
		int elmStatus = (int) status;
		AppLog.error(tag, "serviceElmStatus(): " + elmStatus);
		switch (elmStatus) {
			case 3:
				dismissProgress();
				AppLog.error(tag, "ELM_STATUS_NOT_CONNECTED");
				if (!dialogShown) {
					dialogShown = true;
					AlertDialog alertDialog = new AlertDialog.Builder(this).create();
					alertDialog.setTitle( getString(R.string.elm327NotConnectedTitle) );
					alertDialog.setMessage( getString(R.string.elm327NotConnected) );
					alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog
									.dismiss();
							dialogShown = false;
						}
					});

					alertDialog.show();
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onDeviceFound(Object devList) {

	}

	@Override
	public void onDeviceNotSelected() {

	}

	@Override
	public void onWifiNotSelected() {

	}

	@Override
	public void showDeviceSelectionDialog() {

	}

	@Override
	public void onBluetoothUnavailable() {

	}

	@Override
	public void onModuleFound(Object moduleID) {
		Intent vehicleIntent = new Intent(context, ActivityVehicle.class);
		startActivity(vehicleIntent);
	}

	@Override
	public void onClientRegistered() {
		brandSpinner.setEnabled(true);
		modelSpinner.setEnabled(true);
	}

	/**
	 * Copies the list in order. An empty list gives a zero-length array, and a null list throws
	 * NullPointerException at size().
	 */
	private String[] toStringArray(List<String> list){
		String[] out = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			out[i] = list.get(i);
		}
		return out;
	}

	private void populateBrands(){
		DtcDbAccess dtcDbAccess = DtcDbAccess.getInstance(this);
		dtcDbAccess.open();
		String[] itemsString = toStringArray( dtcDbAccess.getBrands() );
		dtcDbAccess.close();

		// With no brands, the model spinner is hidden and the brand spinner is left without an
		// adapter.
		if (itemsString.length > 0) {

			ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, itemsString);
			brandSpinner.setAdapter(adapter);
		} else {
			modelSpinner.setVisibility(View.GONE);
		}

		brandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				AppLog.error(tag, "Selected Brand: " + parent.getItemAtPosition(position));
				// Each brand selection replaces the model adapter with that brand's models.
				populateModels((String) parent.getItemAtPosition(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	private void populateModels(String brand){
		DtcDbAccess dtcDbAccess = DtcDbAccess.getInstance(this);
		dtcDbAccess.open();
		String[] itemsString = toStringArray(dtcDbAccess.getModels(brand));
		dtcDbAccess.close();
		// An empty model list leaves the spinner with no selection, which the button check then
		// catches.
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, itemsString);
		modelSpinner.setAdapter(adapter);
	}

	public void ModelButtonClick(View view) {

		switch (view.getId()){

			case R.id.modelSelect:
				// Both spinners need a selection; with an empty one the button does nothing.
				if (brandSpinner.getSelectedItem() == null || modelSpinner.getSelectedItem() == null) {
					break;
				}
				AppLog.error(tag, "Selected Brand: " + brandSpinner.getSelectedItem().toString());
				AppLog.error(tag, "Selected Model: " + modelSpinner.getSelectedItem().toString());
				DtcDbAccess dtcDbAccess = DtcDbAccess.getInstance(this);
				dtcDbAccess.open();
				// The lookup uses the displayed brand and model strings as they stand.
				ModuleInfo moduleInfo = dtcDbAccess.getModuleInfo( brandSpinner.getSelectedItem().toString(), modelSpinner.getSelectedItem().toString() );
				dtcDbAccess.close();
				// The found module info is handed to the service with message 25.
				sendToService(25, moduleInfo);

				break;
		}
	}
}
