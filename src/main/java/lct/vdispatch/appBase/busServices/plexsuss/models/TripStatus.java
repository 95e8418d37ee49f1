/*
 * Integer codes for a trip's lifecycle, with two predicates that group them. isAssigned is true
 * from Assigned (4) through Completed (10), so every status after a driver is attached still
 * counts as assigned, including completion. isCancelled covers only the two cancel codes, 11 and
 * 12.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

public class TripStatus {


    public static final int Unknown = 0;

    public static final int Scheduling = 1;
    public static final int Dispatching = 2;
    public static final int Assigning = 3;
    public static final int Assigned = 4;
    public static final int At_Passenger_location = 5;
    public static final int Not_Found_Passenger = 6;
    public static final int Pickup_Passenger = 7;
    public static final int Completed_By_Driver = 8;
    public static final int Completed_By_Passenger = 9;
    public static final int Completed = 10;
    public static final int Cancelled_By_System = 11;
    public static final int Cancelled_By_Passenger = 12;
    /**
     * Unknown (0), Scheduling through Assigning (1 to 3) and Dispatch_Stopped (13) fall in neither
     * group, so both predicates return false for them.
     */
    public static final int Dispatch_Stopped = 13;

    public static boolean isAssigned(int status) {
        switch (status) {
            case Assigned:
            case At_Passenger_location:
            case Not_Found_Passenger:
            case Pickup_Passenger:
            case Completed_By_Driver:
            case Completed_By_Passenger:
            case Completed:
                return true;
        }
        return false;
    }

    public static boolean isCancelled(int status) {
        switch (status) {
            case Cancelled_By_Passenger:
            case Cancelled_By_System:
                return true;
        }
        return false;
    }

}
