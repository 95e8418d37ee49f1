/*
 * Activity that owns a LocationConsumerHelper and registers it as a lifecycle listener from the
 * constructor, so the helper receives every callback, including onCreate. Once creation finishes,
 * it asks the helper to start location updates. Subclasses receive each location through the
 * onLocationChanged hook.
 */
package lct.vdispatch.appBase.activities.core;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

public class LocationConsumerActivity extends BaseLCSActivity {
    private LocationConsumerHelper mLocationConsumerHelper;

    public LocationConsumerActivity() {
        mLocationConsumerHelper = createLocationConsumerHelper();
    }

    private LocationConsumerHelper createLocationConsumerHelper() {
        // The owner callbacks supply this activity as the Context and pass each new location on to
        // onLocationChanged.
        LocationConsumerHelper helper = new LocationConsumerHelper(new LocationConsumerHelper.LocationConsumerOwner() {
            @Override
            public void onLocationChanged(LocationConsumerHelper _helper, Location location) {
                LocationConsumerActivity.this.onLocationChanged(location);
            }

            @Override
            public Context getContext(LocationConsumerHelper _helper) {
                return LocationConsumerActivity.this;
            }
        });
        addListener(helper);
        return helper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after the helper's onCreate has built the client. The client is not connected yet,
        // so this mainly sets the request flag, and the actual request is made later in
        // onConnected.
        mLocationConsumerHelper.startRequestUpdateLocation();
    }

    public Location getCurrentLocation() {
        if (mLocationConsumerHelper != null) {
            return mLocationConsumerHelper.getCurrentLocation();
        }
        return null;
    }

    /**
     * Hook for subclasses; the default does nothing. It is called for each fused update, and also
     * once with the last known location on the first connect, which can be null.
     */
    protected void onLocationChanged(Location location) {
    }
}
