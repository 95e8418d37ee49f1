/*
 * A bookable vehicle type, Serializable so it can be put in a Bundle or Intent.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import java.io.Serializable;

public class VehicleTypeResponse implements Serializable {
    public int id;
    public String name;
    public String thumbnail;
}
