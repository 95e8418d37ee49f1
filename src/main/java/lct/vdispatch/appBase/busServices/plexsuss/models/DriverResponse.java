/*
 * One driver as the server sends it, copied field by field into a stored Driver by AppDataHelper.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

public class DriverResponse {
    /**
     * Matched against a trip's driver_id and previous_driver_id.
     */
    public String id;
    public String local_id;
    public String name;
    public String phone;
    public String avatar;
    public Double lat;
    public Double lon;
    public String vehicle_name;
    public String vehicle_plate;
    public String company_name;
    public String company_baseLic;
}
