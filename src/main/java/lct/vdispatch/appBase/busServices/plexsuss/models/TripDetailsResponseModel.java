/*
 * Answer holding one trip, the drivers its driver ids point into, and the server's clock.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import org.joda.time.DateTime;

import java.util.ArrayList;

public class TripDetailsResponseModel extends BaseResponseModel {
    public TripResponse trip;
    public ArrayList<DriverResponse> drivers;
    public DateTime server_time;
}
