package lct.vdispatch.appBase.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeHelper {

    /**
     * Null gives null.
     */
    public static DateTime fromMillisUtc(Long millis) {
        return millis == null ? null : new DateTime(millis, DateTimeZone.UTC);
    }

    /**
     * Null gives null.
     */
    public static Long toMillisUtc(DateTime dateTime) {
        return dateTime == null ? null : dateTime.toDateTime(DateTimeZone.UTC).getMillis();
    }

    /**
     * Prints in the device's zone, e.g. "Mon, Dec 17, 2026".
     */
    public static DateTimeFormatter getDateFormatterForDisplay() {
        return DateTimeFormat.forPattern("EEE, MMM d, yyyy").withZone(DateTimeZone.getDefault());
    }

    /**
     * Prints in the device's zone, e.g. "14:30".
     */
    public static DateTimeFormatter getTimeFormatterForDisplay() {
        return DateTimeFormat.forPattern("HH:mm").withZone(DateTimeZone.getDefault());
    }
}
