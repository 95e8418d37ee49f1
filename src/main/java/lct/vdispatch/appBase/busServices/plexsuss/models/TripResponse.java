/*
 * A trip as the server returns it, with estimate, final price, paid amount and rating side by
 * side. Boxed fields may be null, while status is a primitive int code.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import org.joda.time.DateTime;

public class TripResponse {
    public String id;
    public Long call_no;
    public int status;
    /**
     * Boxed, so it may be null. BoolUtils.isTrue reads null as false.
     */
    public Boolean cancelable;
    public DateTime created_at;
    public DateTime departure_at;
    public String from_address;
    public Double from_lat;
    public Double from_lon;
    public String to_address;
    public Double to_lat;
    public Double to_lon;
    public Integer vehicle_type_id;
    public String payment_method;
    public Double estimate_price;
    public Double price;
    public Double paid_amount;
    public Double rate;
    public String comment;
    /**
     * Ids of the current and previous driver among the response's drivers.
     */
    public String driver_id;
    public String previous_driver_id;
}
