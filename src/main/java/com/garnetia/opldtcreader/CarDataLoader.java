/*
 * Looks up one vehicle's record by the id given at construction: load opens the DtcDbAccess
 * instance from getInstance, calls getVehicleData, closes it and returns the result.
 */
package com.garnetia.opldtcreader;

import android.content.Context;

public class CarDataLoader {
    private final String vehicleId;
    private final Context context;

    public CarDataLoader(Context context,String vehicleId)
    {
        this.context=context;
        this.vehicleId=vehicleId;
    }

    public DtcDbAccess.VehicleInfo load() {
        DtcDbAccess dtcDbAccess = DtcDbAccess.getInstance(context);
        dtcDbAccess.open();
        DtcDbAccess.VehicleInfo vehicleInfo = dtcDbAccess.getVehicleData(vehicleId);
        dtcDbAccess.close();
        return vehicleInfo;

    }
}
