/*
 * Completes a trip; CompleteTripActivity sends null rate and comment when none were given.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

public class TripCompleteRequestModel extends BaseRequestModel {
    public String id;
    public Double rate;
    public String comment;
}
