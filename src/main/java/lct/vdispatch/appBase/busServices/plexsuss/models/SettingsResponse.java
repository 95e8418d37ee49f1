/*
 * Server settings: vehicle types, number and currency format, image base URLs, timers, payment
 * options and support contact.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import java.util.ArrayList;

public class SettingsResponse {
    /**
     * True when the server sent the full set of settings.
     */
    public boolean is_all;
    public ArrayList<VehicleTypeResponse> vehicle_types;

    public String currency_code;
    public String currency_symbol;
    public String number_thousands_separator;
    public String number_fraction_separator;
    /**
     * Null when not sent, so the format's own fraction defaults apply.
     */
    public Integer currency_min_fraction_digits;
    public Integer currency_max_fraction_digits;

    public String psg_avatar_base_url;
    public String drv_avatar_base_url;
    public String vehicle_thumbnail_base_url;

    public Double miles_per_hour;
    /**
     * Timer values are in milliseconds; null when the server sends none.
     */
    public Integer app_update_timer_millis;
    public Integer track_trip_timer_millis;
    public Integer track_trip_timeout_millis;

    public Double cc_fee_percent;
    /**
     * Primitive flags read false when absent from the JSON.
     */
    public boolean cash_disabled;
    public boolean cc_disabled;
    /**
     * Boxed, so an absent value stays null, unlike the primitive flags above.
     */
    public Boolean book_later_disabled;
    public String support_phone;

    /**
     * The push token the server no longer accepts, if any.
     */
    public String device_push_token_expired;
}
