/*
 * Holds one address line and coordinates taken from a geocoder Address or a Places Place. Each
 * update method sets all three fields together, or changes none and returns false, so a failed
 * update keeps the last good place. It is Serializable so it can be put in a Bundle or Intent.
 */
package lct.vdispatch.appBase.models;

import android.location.Address;
import android.text.TextUtils;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class PlaceInfo implements Serializable {
    public String address;
    public double lat;
    public double lon;

    /**
     * Takes the address lines, joined with ", ", and the position. False when the address lacks
     * either.
     */
    public boolean updateFromAddress(Address address) {
        if (address == null || !address.hasLatitude() || !address.hasLongitude()) {
            return false;
        }
        StringBuilder sb = new StringBuilder();
        // getMaxAddressLineIndex is the last index, hence the <=. It is -1 when there are no
        // lines, which skips the loop. For example, lines "5th Ave" and "New York" give "5th Ave,
        // New York".
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(address.getAddressLine(i));
        }
        // Reached when the address has no lines, so a position without any text is refused.
        if (sb.length() == 0) {
            return false;
        }
        this.address = sb.toString();
        this.lat = address.getLatitude();
        this.lon = address.getLongitude();
        return true;
    }

    /**
     * Takes the address, else the name, and the position. False without a position or text.
     */
    public boolean updateFromPlace(Place place) {
        // A null place and a place without a LatLng are both refused before any field changes.
        LatLng latLng = place == null ? null : place.getLatLng();
        if (latLng == null) {
            return false;
        }
        CharSequence text = place.getAddress();
        // A place with an empty address falls back to its name, so a place known only by name
        // still gets text.
        if (TextUtils.isEmpty(text)) {
            text = place.getName();
        }
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        this.address = text.toString();
        this.lat = latLng.latitude;
        this.lon = latLng.longitude;
        return true;
    }
}
