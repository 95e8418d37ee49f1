/*
 * Request body for a trip lookup: a trip id plus a list of field names.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import java.util.List;

public class TripDetailsRequestModel extends BaseRequestModel {
    public String id;
    public List<String> fields;
}
