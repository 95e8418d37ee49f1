/*
 * Checks two model rules: how BookCabSessionData combines its date and time into a departure
 * DateTime, and when PlaceInfo accepts an Address or a Place and takes its text and position.
 * Objects are built directly, with no environment.
 */
package lct.vdispatch.appBase.models;

import android.location.Address;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    @Test
    public void departureTime() {
        BookCabSessionData data = new BookCabSessionData();
        // With no time set there is no departure at all.
        assertNull(data.getDateTime());
        data.time = new LocalTime(14, 30);
        // A time alone is taken on today's date; once a date is set, that date is used.
        assertEquals(LocalDate.now().toDateTime(data.time), data.getDateTime());
        data.date = new LocalDate(2026, 12, 24);
        assertEquals(data.date.toDateTime(data.time), data.getDateTime());
    }

    @Test
    public void placeNeedsPositionAndText() {
        PlaceInfo info = new PlaceInfo();
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Main St");
        address.setAddressLine(1, "New York");
        // Address lines without coordinates are refused. With latitude and longitude set, the
        // address is accepted and its lines are joined with a comma and a space.
        assertFalse(info.updateFromAddress(address));
        address.setLatitude(40.75);
        address.setLongitude(-73.98);
        assertTrue(info.updateFromAddress(address));
        assertEquals("1 Main St, New York", info.address);
        assertEquals(-73.98, info.lon, 0);

        // A Place needs both a non-empty name and a position; on success the name becomes the
        // address and the position is copied.
        assertFalse(info.updateFromPlace(new Place("Park", "", null)));
        assertFalse(info.updateFromPlace(new Place("", null, new LatLng(1, 2))));
        assertTrue(info.updateFromPlace(new Place("Park", "", new LatLng(1, 2))));
        assertEquals("Park", info.address);
        assertEquals(2, info.lon, 0);
    }
}
