/*
 * Asks for prices of one route for several vehicle types at once. Its coordinates are primitive
 * doubles, so they can't be null and default to 0.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import java.util.List;

public class TripEstimateRequestModel extends BaseRequestModel {
    public String from_address;
    public double from_lat;
    public double from_lon;
    public String to_address;
    public double to_lat;
    public double to_lon;
    public List<Integer> vehicle_type_ids;
}
