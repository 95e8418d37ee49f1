/*
 * A feedback message with copies of the trip and driver it is about, sent as nested objects.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import org.joda.time.DateTime;

public class FeedbackCreateRequestModel extends BaseRequestModel {
    public String text;
    public TripDetails trip;
    public DriverDetails driver;

    /**
     * Trip fields at the time of the report. DateTime values go out as UTC ISO text through
     * GsonFactory.
     */
    public static class TripDetails {
        public String id;
        public Long call_no;
        public int status;
        public String from;
        public String to;
        public Double rate;
        public String comments;
        public Double estimate_price;
        public Double price;
        public Double paid;
        public DateTime departure_at;
        public DateTime created_at;
    }

    /**
     * Driver fields at the time of the report; plate alone stands for the vehicle.
     */
    public static class DriverDetails {
        public String id;
        public String local_id;
        public String company_name;
        public String company_baseLic;
        public String name;
        public String phone;
        public String plate;
    }
}
