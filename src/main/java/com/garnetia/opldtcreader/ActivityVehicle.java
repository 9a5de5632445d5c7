/*
 * Shows the vehicle's identity and one button per module the service reports. Once registered, it
 * asks the service with what 16 and 17. onVinData fills the text view, and onModuleFound rebuilds
 * the button list. A tap sends what 7 with the module address and opens ActivityModuleData with
 * that module.
 */
package com.garnetia.opldtcreader;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The vehicle and the modules that answered: tapping a module connects to it and opens its data.
 */
public class ActivityVehicle extends ActivityELM327Service {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so every message carrying tag uses this name.
		tag = "ActivityVehicle";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vehicle);
		startElmService();
	}

	@Override
	public void onClientRegistered() {
		// Sent again on each registration, that is, every time the screen returns to the front.
		sendToService(16, null);
		sendToService(17, null);
	}

	@Override
	public void onVinData(Object vehicle) {
		VehicleId vehicleId = (VehicleId) vehicle;
		DtcDbAccess.VehicleInfo vehicleInfo = vehicleId.getVehicleInfo();
		String text = String.format("%s: %s", getString(R.string.VIN), vehicleId);
		// The brand line is optional; each param adds one "name: value" line.
		if (vehicleInfo.brand != null) {
			text += "\n" + vehicleInfo.brand;
		}
		for (DtcDbAccess.VehicleInfo.ParamInfo param : vehicleInfo.params) {
			text += String.format("\n%s: %s", param.paramName, param.paramValue);
		}
		((TextView) findViewById(R.id.vehicleInfo)).setText(text);
	}

	/**
	 * The database path announces its modules without the list; it comes with the answer to 17.
	 */
	@Override
	public void onModuleFound(Object modules) {
		if (modules == null) {
			return;
		}
		LinearLayout moduleList = (LinearLayout) findViewById(R.id.vehicleModules);
		// Cleared first, so a repeated answer replaces the buttons instead of adding duplicates.
		moduleList.removeAllViews();
		for (final DiagnosticModule module : (ArrayList<DiagnosticModule>) modules) {
			ModuleCategory category = new ModuleCategory(this, module.getCategory());
			Button button = new Button(this);
			// %02X is a minimum width, so 0x7E8 shows as "7E8".
			button.setText(String.format("%s\n%02X", category.getLabel(), module.getModuleAddress()));
			button.setCompoundDrawablesWithIntrinsicBounds(category.getIcon(), null, null, null);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The service is told to connect to the module before its screen opens.
					sendToService(7, module.getModuleAddress());
					Intent moduleData = new Intent(context, ActivityModuleData.class);
					moduleData.putExtra("module", module.getModuleAddress());
					// The virtual address is -1 unless setVirtualAddress was called.
					moduleData.putExtra("vitAddr", module.getVirtualAddress());
					startActivity(moduleData);
				}
			});
			moduleList.addView(button);
		}
	}
}
