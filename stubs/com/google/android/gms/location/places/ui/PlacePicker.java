// Stand-in for Google Play services' PlacePicker (no Play services here): nothing on the device
// answers the picker intent; whoever does (a test) puts the chosen place in the result extras
// named by the EXTRA_ constants.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {
    public static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";
    /** CharSequence extras. */
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_ADDRESS = "address";
    /** double extras; both are needed for a place. */
    public static final String EXTRA_LAT = "lat";
    public static final String EXTRA_LON = "lon";

    /**
     * The place in the result intent's extras, or null when it carries no position.
     */
    public static Place getPlace(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_LAT) || !intent.hasExtra(EXTRA_LON)) {
            return null;
        }
        return new Place(intent.getCharSequenceExtra(EXTRA_NAME), intent.getCharSequenceExtra(EXTRA_ADDRESS),
                new LatLng(intent.getDoubleExtra(EXTRA_LAT, 0), intent.getDoubleExtra(EXTRA_LON, 0)));
    }

    public static class IntentBuilder {
        public IntentBuilder() {
        }

        /** The services are always present here, so neither exception is thrown. */
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(ACTION_PICK_PLACE);
        }
    }
}
