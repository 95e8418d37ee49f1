// Stand-in for Google Play services' FusedLocationProviderApi (no Play services here): fuses the
// GPS and network providers of android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    /**
     * The LocationManager listeners registered for each fused listener, one per provider, as a
     * LocationManager listener serves one provider at a time.
     */
    private final Map<LocationListener, android.location.LocationListener[]> mRegistrations = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * The newest last-known fix of the GPS and network providers, or null. A missing location
     * permission surfaces as the LocationManager's SecurityException.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = getLocationManager(client);
        Location newest = null;
        for (String provider : PROVIDERS) {
            if (!manager.getAllProviders().contains(provider)) {
                continue;
            }
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /**
     * Fixes of the GPS and network providers reach the listener on the main looper; each
     * provider's fixes come no closer together than the request's fastest interval. Requesting
     * again with the same listener replaces its request.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager manager = getLocationManager(client);
        android.location.LocationListener[] registrations = mRegistrations.get(listener);
        if (registrations == null) {
            registrations = new android.location.LocationListener[PROVIDERS.length];
            for (int i = 0; i < PROVIDERS.length; i++) {
                registrations[i] = new android.location.LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        listener.onLocationChanged(location);
                    }
                };
            }
        }
        for (int i = 0; i < PROVIDERS.length; i++) {
            if (manager.getAllProviders().contains(PROVIDERS[i])) {
                manager.requestLocationUpdates(PROVIDERS[i], request.getFastestInterval(), 0,
                        registrations[i], Looper.getMainLooper());
            }
        }
        mRegistrations.put(listener, registrations);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener[] registrations = mRegistrations.remove(listener);
        if (registrations != null) {
            LocationManager manager = getLocationManager(client);
            for (android.location.LocationListener registration : registrations) {
                manager.removeUpdates(registration);
            }
        }
    }

    private static LocationManager getLocationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
