/*
 * Ties a VIN to the VehicleInfo that CarDataLoader loads for it. The load runs inside the
 * constructor, on the calling thread, and toString gives back the VIN.
 */
package com.garnetia.opldtcreader;

import android.content.Context;

/**
 * The vehicle behind a VIN, as the database knows it.
 */
public class VehicleId {
	private final String vin;
	private final DtcDbAccess.VehicleInfo vehicleInfo;

	public VehicleId(String vin, Context context) {
		this.vin = vin;
		this.vehicleInfo = new CarDataLoader(context, vin).load();
	}

	/**
	 * 1 for a vehicle diagnosed as GM, else 0.
	 */
	public int getVehicleType() {
		// Compares with "GM" first, so a null diagnostic gives 0 instead of throwing.
		return "GM".equals(vehicleInfo.diagnostic) ? 1 : 0;
	}

	public DtcDbAccess.VehicleInfo getVehicleInfo() {
		return vehicleInfo;
	}

	@Override
	public String toString() {
		return vin;
	}
}
