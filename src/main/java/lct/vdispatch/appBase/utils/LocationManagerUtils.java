package lct.vdispatch.appBase.utils;

import android.location.Location;

/**
 * Holds the newest device location for code that has no location helper of its own.
 */
public class LocationManagerUtils {
    private static final LocationManagerUtils sInstance = new LocationManagerUtils();

    private Location mLastLocation;

    public static LocationManagerUtils getInstance() {
        return sInstance;
    }

    /**
     * A null location keeps the previous one.
     */
    public void setLastLocation(Location location) {
        if (location != null) {
            mLastLocation = location;
        }
    }

    public Location getLastLocation() {
        return mLastLocation;
    }
}
