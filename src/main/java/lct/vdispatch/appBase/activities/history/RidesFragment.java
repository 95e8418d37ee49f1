package lct.vdispatch.appBase.activities.history;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;
import lct.vdispatch.appBase.dtos.Trip;

/**
 * Shows the current user's trips still in progress, highest objectId first, with the same rows as
 * history. Tapping a row opens trip details.
 */
public class RidesFragment extends HistoryFragment {

    /**
     * The current user's trips that have an id and a creation time and are not finished: every
     * status but 6, 9, 10, 11 and 12.
     */
    public static RealmQuery<Trip> getRidesQuery(Context ctx, Realm realm) {
        // The principal carries user id 0 when no one is signed in, so then nothing matches.
        long userId = UserService.getInstance().getCurrentPrincipal(ctx).user_id;
        return realm.where(Trip.class)
                .isNotNull("id")
                .equalTo("userId", userId)
                .isNotNull("createdAt")
                .beginGroup()
                    .equalTo("status", TripStatus.Unknown).or()
                    .equalTo("status", TripStatus.Scheduling).or()
                    .equalTo("status", TripStatus.Dispatching).or()
                    .equalTo("status", TripStatus.Assigning).or()
                    .equalTo("status", TripStatus.Assigned).or()
                    .equalTo("status", TripStatus.At_Passenger_location).or()
                    .equalTo("status", TripStatus.Pickup_Passenger).or()
                    .equalTo("status", TripStatus.Completed_By_Driver).or()
                    .equalTo("status", TripStatus.Dispatch_Stopped)
                .endGroup();
    }


    @Override
    protected RealmResults<Trip> findTrips() {
        return getRidesQuery(getActivity(), getRealmForView()).findAllSorted("objectId", Sort.DESCENDING);
    }
}
