/*
 * A list of prices keyed by vehicle type id. The id is a primitive int, but price is a boxed
 * Double and may be null.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import java.util.ArrayList;

public class TripEstimateResponseModel extends BaseResponseModel {
    public ArrayList<EstimateResult> results;

    public static class EstimateResult {
        public int vehicle_type_id;
        public Double price;
    }
}
