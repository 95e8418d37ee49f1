/*
 * Copies server trip answers into Realm, so that screens following the stored trip refresh on
 * their own. saveTripDetailsResponseModel finds the trip by its server id, or creates one with a
 * new local objectId, then overwrites every field and links the current and previous drivers.
 * Drivers are matched by id from the answer's driver list through findDriver, and they are updated
 * or created through saveDriver, all inside one transaction on a Realm instance opened and closed
 * per call.
 */
package lct.vdispatch.appBase.busServices;

import android.text.TextUtils;

import io.realm.Realm;
import io.realm.Sort;

import lct.vdispatch.appBase.busServices.plexsuss.models.DriverResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.dtos.Driver;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.DateTimeHelper;

/**
 * Writes server answers into the local store.
 */
public class AppDataHelper {

    /**
     * Stores a trip-details answer in one transaction: the trip's fields, its current and previous
     * driver and the server time. A trip not stored yet is created for the current user; without a
     * user it is dropped.
     */
    public static void saveTripDetailsResponseModel(final TripDetailsResponseModel model) {
        // Without a server id the trip cannot be matched, so nothing is written.
        if (model == null || model.trip == null || TextUtils.isEmpty(model.trip.id)) {
            return;
        }
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    TripResponse tr = model.trip;
                    // Matched on the server id, not the local objectId, so a repeated answer
                    // updates the same row.
                    Trip trip = realm.where(Trip.class).equalTo("id", tr.id).findFirst();
                    if (trip == null) {
                        UserResponse user = UserService.getInstance().getCurrentUser();
                        if (user == null) {
                            // Leaving the transaction early writes nothing, so trips are never
                            // stored without an owner.
                            return;
                        }
                        trip = realm.createObject(Trip.class);
                        // Computed inside the same transaction, so the new id sees every row
                        // committed before it.
                        trip.setObjectId(newTripObjectId(realm));
                        trip.setUserId(user.id);
                        trip.setId(tr.id);
                    }
                    trip.setCallNo(tr.call_no);
                    trip.setStatus(tr.status);
                    trip.setCancelable(tr.cancelable);
                    // Every field is overwritten, so a field the answer leaves null also clears
                    // the stored value.
                    trip.setCreatedAt(DateTimeHelper.toMillisUtc(tr.created_at));
                    trip.setDepartureAt(DateTimeHelper.toMillisUtc(tr.departure_at));
                    trip.setFromAddress(tr.from_address);
                    trip.setFromLat(tr.from_lat);
                    trip.setFromLon(tr.from_lon);
                    trip.setToAddress(tr.to_address);
                    trip.setToLat(tr.to_lat);
                    trip.setToLon(tr.to_lon);
                    trip.setVehicleTypeId(tr.vehicle_type_id);
                    trip.setPaymentMethod(tr.payment_method);
                    trip.setEstimatePrice(tr.estimate_price);
                    trip.setPrice(tr.price);
                    trip.setPaidAmount(tr.paid_amount);
                    trip.setRate(tr.rate);
                    trip.setComment(tr.comment);
                    // A driver id missing from the driver list gives null, which unlinks the
                    // driver from the trip.
                    trip.setCurrentDriver(saveDriver(realm, trip.getCurrentDriver(), findDriver(model, tr.driver_id)));
                    trip.setPreviousDriver(saveDriver(realm, trip.getPreviousDriver(), findDriver(model, tr.previous_driver_id)));
                    trip.setServerTime(DateTimeHelper.toMillisUtc(model.server_time));
                }
            });
        } finally {
            // Closed in finally, so the instance is released even when the transaction throws.
            realm.close();
        }
    }

    /**
     * One more than the highest stored objectId, so newer trips sort first.
     */
    public static long newTripObjectId(Realm realm) {
        // Highest stored objectId 7 gives 8, and an empty store gives 1.
        Trip last = realm.where(Trip.class).findAllSorted("objectId", Sort.DESCENDING).first(null);
        return last == null ? 1 : last.getObjectId() + 1;
    }

    private static DriverResponse findDriver(TripDetailsResponseModel model, String driverId) {
        // No id or no driver list means no match, rather than a failure.
        if (driverId == null || model.drivers == null) {
            return null;
        }
        // Linear scan; the first driver with an equal id wins.
        for (DriverResponse driver : model.drivers) {
            if (driverId.equals(driver.id)) {
                return driver;
            }
        }
        return null;
    }

    /**
     * Updates the stored driver when it is the same one, else stores a new one.
     */
    private static Driver saveDriver(Realm realm, Driver driver, DriverResponse dr) {
        if (dr == null) {
            return null;
        }
        // Stored driver "d1" and answer "d2" create a new Driver object rather than renaming the
        // old one.
        if (driver == null || !TextUtils.equals(driver.getId(), dr.id)) {
            driver = realm.createObject(Driver.class);
            driver.setId(dr.id);
        }
        // Every field is copied, so values the server leaves out become null.
        driver.setLocalId(dr.local_id);
        driver.setName(dr.name);
        driver.setPhone(dr.phone);
        driver.setAvatar(dr.avatar);
        driver.setLat(dr.lat);
        driver.setLon(dr.lon);
        driver.setVehicleName(dr.vehicle_name);
        driver.setVehiclePlate(dr.vehicle_plate);
        driver.setCompanyName(dr.company_name);
        driver.setCompanyBaseLic(dr.company_baseLic);
        return driver;
    }
}
