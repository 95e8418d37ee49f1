/*
 * Cancel answer: the trip after the cancel, and the server clock.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import org.joda.time.DateTime;

public class TripCancelResponseModel extends BaseResponseModel {
    public TripResponse trip;
    public DateTime server_time;
}
