package lct.vdispatch.appBase.busServices.plexsuss.models;

import org.joda.time.DateTime;

public class TripCreateRequestModel extends BaseRequestModel {
    public String from_address;
    public Double from_lat;
    public Double from_lon;
    public String to_address;
    public Double to_lat;
    public Double to_lon;
    public Integer vehicle_type_id;
    /**
     * Null books for now.
     */
    public DateTime departure_at;
    public String notes;
    /**
     * "cash" or "cc"; a card payment names the card in credit_card_id.
     */
    public String payment_method;
    public Long credit_card_id;
    public Double estimate_price;
}
