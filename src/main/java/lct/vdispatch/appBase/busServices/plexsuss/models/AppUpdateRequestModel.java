/*
 * Request for the app update call: the shared fields, the last known position and a vehicle type.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import android.content.Context;
import android.location.Location;

import lct.vdispatch.appBase.utils.LocationManagerUtils;

public class AppUpdateRequestModel extends BaseRequestModel {
    public Double lat;
    public Double lon;
    public Integer vehicle_type_id;

    /**
     * Also sends the last known device location, when there is one.
     */
    @Override
    public void init(Context context) {
        super.init(context);
        Location location = LocationManagerUtils.getInstance().getLastLocation();
        // Without a known location, lat and lon stay null.
        if (location != null) {
            lat = location.getLatitude();
            lon = location.getLongitude();
        }
    }
}
