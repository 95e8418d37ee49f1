/*
 * Builds the Gson instance used by the app, where Joda DateTime values are written and read as
 * ISO-8601 text in UTC. The adapter is wrapped with nullSafe, so JSON null maps to a null DateTime
 * in both directions.
 */
package lct.vdispatch.appBase.busServices;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import java.io.IOException;

/**
 * The one JSON format of the app and its server: DateTime as ISO-8601 in UTC.
 */
public class GsonFactory {

    public static Gson create() {
        return new GsonBuilder()
                .registerTypeAdapter(DateTime.class, new DateTimeAdapter().nullSafe())
                .create();
    }

    private static class DateTimeAdapter extends TypeAdapter<DateTime> {
        /**
         * Printing always uses UTC, whatever zone the value carries.
         */
        private final DateTimeFormatter mFormatter = ISODateTimeFormat.dateTime().withZoneUTC();

        @Override
        public void write(JsonWriter out, DateTime value) throws IOException {
            out.value(mFormatter.print(value));
        }

        @Override
        public DateTime read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // Accepts any offset in the text, then converts to UTC: a time sent with +02:00
            // becomes the same instant, two hours earlier on the UTC clock.
            return DateTime.parse(in.nextString(), ISODateTimeFormat.dateTimeParser().withOffsetParsed()).withZone(DateTimeZone.UTC);
        }
    }
}
