/*
 * Checks the number, time, distance and currency helpers. Rounding is expected half up. UTC
 * millisecond conversion round-trips and passes null through. Distances are given in statute miles
 * and in kilometres. The currency format follows the settings UserService saves, so the last test
 * changes the shared settings it then formats with.
 */
package lct.vdispatch.appBase.utils;

import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/**
 * The rules under profile, booking and fare screens.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void roundsHalfUp() {
        // 0.705 and 1.005 are stored just below the half in binary, so these cases show they still
        // round up.
        assertEquals(0.71, NumberUtils.round(0.705, 2), 0);
        assertEquals(1.01, NumberUtils.round(1.005, 2), 0);
        // 2.5 goes to 3, not to the even 2.
        assertEquals(3.0, NumberUtils.round(2.5, 0), 0);
    }

    @Test
    public void utcMillisRoundTrip() {
        DateTime local = new DateTime(2026, 12, 17, 22, 30, DateTimeZone.forOffsetHours(2));
        Long millis = DateTimeHelper.toMillisUtc(local);
        // 22:30 at +02:00 is 20:30 UTC.
        assertEquals(new DateTime(2026, 12, 17, 20, 30, DateTimeZone.UTC).getMillis(), (long) millis);
        DateTime back = DateTimeHelper.fromMillisUtc(millis);
        // Converting back yields a UTC DateTime for the same instant, not one in the original
        // zone.
        assertEquals(DateTimeZone.UTC, back.getZone());
        assertTrue(back.isEqual(local));
        assertNull(DateTimeHelper.toMillisUtc(null));
        assertNull(DateTimeHelper.fromMillisUtc(null));
    }

    @Test
    public void distanceInStatuteMiles() {
        // One degree of latitude is about 69.09 statute miles or 111.19 km, within 0.01.
        assertEquals(69.09, GeoMath.distanceInMiles(40, -73.98, 41, -73.98), 0.01);
        assertEquals(111.19, GeoMath.distanceInKm(40, -73.98, 41, -73.98), 0.01);
        // The same point, where rounding takes the cosine sum just above 1.
        assertEquals(0, GeoMath.distanceInMiles(40.7413, -73.98, 40.7413, -73.98), 0);
    }

    @Test
    public void currencyFormatFollowsSettings() {
        // With no settings saved, the format uses a dollar sign and comma grouping, and 1234.5
        // keeps a single fraction digit.
        assertEquals("$1,234.5", AppNumberFormats.getCurrencyFormat().format(1234.5));
        SettingsResponse settings = new SettingsResponse();
        settings.currency_code = "EUR";
        settings.currency_symbol = "€";
        settings.number_thousands_separator = ".";
        settings.number_fraction_separator = ",";
        settings.currency_min_fraction_digits = 2;
        UserService.getInstance().saveSettings(settings);
        // A minimum of 2 fraction digits pads 1234.5 to ",50", and the saved separators swap dot
        // and comma.
        assertEquals("€1.234,50", AppNumberFormats.getCurrencyFormat().format(1234.5));
    }
}
