/*
 * Wraps a GoogleApiClient that uses the fused location API, so a host can forward its lifecycle
 * events and receive high-accuracy location updates. onCreate restores saved state and builds the
 * client. onStart connects and onStop or onDestroy disconnects. onResume and onPause add and
 * remove the update request while connected. On connect, the last known location is fetched if
 * none is held, and updates begin if they were requested. Each new location is stored with a
 * timestamp, passed to the owner and pushed to LocationManagerUtils.
 */
package lct.vdispatch.appBase.activities.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Date;

import lct.vdispatch.appBase.utils.LocationManagerUtils;

public class LocationConsumerHelper implements LifeCircleEventSourceListener {
    private static final String TAG = "LocationConsumerHelper";
    /**
     * Updates arrive about every 10000 ms, and no faster than every 5000 ms.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    private static final String REQUESTING_LOCATION_UPDATES_KEY = "requesting-location-updates-key";
    private static final String LOCATION_KEY = "location-key";
    private static final String LAST_UPDATED_TIME_KEY = "last-updated-time-string-key";

    private final MyConnectionCallbacks mConnectionCallbacks = new MyConnectionCallbacks();
    private final MyOnConnectionFailedListener mConnectionFailedListener = new MyOnConnectionFailedListener();
    private final MyLocationListener mLocationListener = new MyLocationListener();
    private final LocationConsumerOwner mOwner;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Boxed and null until onCreate sets it, so startRequestUpdateLocation, onResume and
     * onSaveInstanceState must run after onCreate or unboxing throws NullPointerException.
     */
    private Boolean mRequestingLocationUpdates;
    private LocationRequest mLocationRequest;
    private Location mCurrentLocation;
    private Date mLastUpdateTime;

    public LocationConsumerHelper(LocationConsumerOwner owner) {
        mOwner = owner;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A repeated onCreate, such as through onCreateView, keeps the existing client and state.
        // If the client could not be built, a later call tries again.
        if (mGoogleApiClient != null) {
            return;
        }

        // Defaults are set before restoring, so missing keys leave updates off and no update time.
        mRequestingLocationUpdates = false;
        mLastUpdateTime = null;

        // Restore the saved request flag, location and update time, if any.
        updateValuesFromBundle(savedInstanceState);

        buildGoogleApiClient();
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        // Fragment hosts map view creation and destruction to create and destroy.
        onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        onDestroy();
    }

    @Override
    public void onStart() {
        if (mGoogleApiClient != null) {
            // Connecting is asynchronous; the result arrives in MyConnectionCallbacks or
            // MyOnConnectionFailedListener.
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onResume() {
        // Within {onPause()}, we pause location updates, but leave the
        // connection to GoogleApiClient intact.  Here, we resume receiving
        // location updates if the user has requested them.

        if (mGoogleApiClient != null
                && mGoogleApiClient.isConnected()
                && mRequestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    @Override
    public void onPause() {
        // Only the update request is removed; the connection stays open until onStop.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
        }
    }

    @Override
    public void onStop() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    /**
     * Updates fields based on data stored in the bundle.
     *
     * @param savedInstanceState The activity state saved in the Bundle.
     */
    private void updateValuesFromBundle(Bundle savedInstanceState) {
        Log.i(TAG, "Updating values from bundle");
        // The bundle is null on a first creation, which leaves the defaults in place.
        if (savedInstanceState != null) {
            // Update the value of mRequestingLocationUpdates from the Bundle.
            if (savedInstanceState.keySet().contains(REQUESTING_LOCATION_UPDATES_KEY)) {
                mRequestingLocationUpdates = savedInstanceState.getBoolean(
                        REQUESTING_LOCATION_UPDATES_KEY);
            }

            // Update the value of mCurrentLocation from the Bundle.
            if (savedInstanceState.keySet().contains(LOCATION_KEY)) {
                mCurrentLocation = savedInstanceState.getParcelable(LOCATION_KEY);
            }

            if (savedInstanceState.keySet().contains(LAST_UPDATED_TIME_KEY)) {
                mLastUpdateTime = (Date) savedInstanceState.getSerializable(LAST_UPDATED_TIME_KEY);
            }
        }
    }

    private synchronized void buildGoogleApiClient() {
        try {
            Context context = getContext();
            // Without a context the client stays null. Lifecycle methods that check for null then
            // do nothing, and the next onCreate retries the build.
            if (context == null) {
                return;
            }

            Log.i(TAG, "Building GoogleApiClient");
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(mConnectionCallbacks)
                    .addOnConnectionFailedListener(mConnectionFailedListener)
                    .addApi(LocationServices.API)
                    .build();
            // The request is built only after the client is built, so both exist together or
            // neither does.
            createLocationRequest();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    public void startRequestUpdateLocation() {
        // The flag makes repeated calls do nothing. If the client is not connected yet,
        // onConnected starts the updates later based on this flag.
        if (!mRequestingLocationUpdates) {
            mRequestingLocationUpdates = true;
            startLocationUpdates();
        }
    }

    public void stopRequestUpdateLocation() {
        if (mRequestingLocationUpdates) {
            mRequestingLocationUpdates = false;
            stopLocationUpdates();
        }
    }

    private void startLocationUpdates() {
        try {
            Context context = getContext();
            if (context == null) {
                return;
            }

            // Updates are only requested when either location permission is granted.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // When the client is not connected, nothing is requested here; onConnected calls
                // this method again once the connection is made.
                if (mGoogleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(
                            mGoogleApiClient,
                            mLocationRequest,
                            mLocationListener);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }
    }

    /**
     * Also reached from stopRequestUpdateLocation while disconnected; any exception is logged, not
     * propagated.
     */
    protected void stopLocationUpdates() {
        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient,
                    mLocationListener);
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }
    }

    public Location getCurrentLocation() {
        return mCurrentLocation;
    }

    /**
     * Stores activity data in the Bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The location and time may be null. The keys are still written, so a restore also brings
        // back the null values.
        savedInstanceState.putBoolean(REQUESTING_LOCATION_UPDATES_KEY, mRequestingLocationUpdates);
        savedInstanceState.putParcelable(LOCATION_KEY, mCurrentLocation);
        savedInstanceState.putSerializable(LAST_UPDATED_TIME_KEY, mLastUpdateTime);
    }

    private Context getContext() {
        if (mOwner != null) {
            return mOwner.getContext(this);
        }
        return null;
    }

    private void raiseOnLocationChanged(Location location) {
        if (mOwner != null) {
            mOwner.onLocationChanged(this, location);
        }
    }

    public interface LocationConsumerOwner {
        Context getContext(LocationConsumerHelper locationConsumerHelper);

        void onLocationChanged(LocationConsumerHelper locationConsumerHelper, Location location);
    }

    private class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            // The location and its time are stored before the owner is notified, so
            // getCurrentLocation already returns the new value inside the callback.
            mCurrentLocation = location;
            mLastUpdateTime = new Date();
            raiseOnLocationChanged(location);

            LocationManagerUtils.getInstance().setLastLocation(mCurrentLocation);
        }
    }

    private class MyOnConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult result) {
            Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
        }
    }

    class MyConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
        @Override
        public void onConnected(Bundle connectionHint) {
            Log.i(TAG, "Connected to GoogleApiClient");

            Context context = getContext();
            if (context == null) {
                return;
            }

            // If no location is known yet, use FusedLocationApi.getLastLocation() to get one.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (mCurrentLocation == null) {
                    // getLastLocation can return null. The null is still stored, time-stamped and
                    // passed on, and because of the null check above, the next connect tries
                    // again.
                    mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                    mLastUpdateTime = new Date();
                    raiseOnLocationChanged(mCurrentLocation);

                    LocationManagerUtils.getInstance().setLastLocation(mCurrentLocation);
                }
            } else {
                // No location permission granted
                return;
            }

            // A request made through startRequestUpdateLocation before the connection existed is
            // carried out here.
            if (mRequestingLocationUpdates) {
                startLocationUpdates();
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            // The connection to Google Play services was lost for some reason. We call connect() to
            // attempt to re-establish the connection.
            Log.i(TAG, "Connection suspended");
            // The client reconnects only if updates are wanted; otherwise it stays suspended until
            // the next onStart.
            if (mRequestingLocationUpdates) {
                mGoogleApiClient.connect();
            }
        }
    }
}
