/*
 * Cancels the trip with this server id.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

public class TripCancelRequestModel extends BaseRequestModel {
    public String id;
}
