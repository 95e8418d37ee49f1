/*
 * Keeps one process-wide record of which trip, identified by its Realm objectId, should be
 * resumed, and decides which tracking screen a trip's status leads to. The id is cached in a field
 * and persisted under the key "objectId" in a private shared-preferences file. In the field, -1
 * means no trip and null means the preferences have not been read yet. startNextActivity saves or
 * drops the record as statuses advance. resumePreviousTrip looks the saved trip up in the default
 * Realm, passes it to startNextActivity, and clears the record whenever no screen is started.
 */
package lct.vdispatch.appBase.activities.trackingTrip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.realm.Realm;

import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;
import lct.vdispatch.appBase.dtos.Trip;

/**
 * Navigator to next trip status
 */
public class TrackingTripNavigator {

    /**
     * Created eagerly, so every caller shares the same cached id.
     */
    private static final TrackingTripNavigator sInstance = new TrackingTripNavigator();

    private static final String PREF_NAME = "TrackingTripNavigator";

    public static TrackingTripNavigator getInstance() {
        return sInstance;
    }

    /**
     * These activities count as tracking screens; startNextActivity uses this to decide whether a
     * tracking request must redirect to PulseEffectActivity.
     */
    private static boolean isTrackingTripActivity(Activity activity) {
        return activity instanceof PulseEffectActivity ||
                activity instanceof TrackDriverActivity ||
                activity instanceof CompleteTripActivity;
    }

    /**
     * Null until first loaded from preferences, then -1 for no trip or the saved objectId.
     */
    private Long mPreviousTripObjectIdToResume;

    private TrackingTripNavigator() {
    }

    public boolean resumePreviousTrip(Activity currentActivity) {
        loadPreviousTripObjectIDIfNeed(currentActivity);
        // The load above guarantees a non-null value here, so the comparison cannot hit a null
        // unboxing.
        if(mPreviousTripObjectIdToResume < 0) {
            return false;
        }
        Realm realm = Realm.getDefaultInstance();
        try {
            // Only a trip with a non-null createdAt and id is resumed. If no such trip exists, or
            // it opens no screen (for example, a finished status or the caller is already that
            // screen), the saved record is cleared.
            Trip trip = realm.where(Trip.class)
                    .equalTo("objectId", mPreviousTripObjectIdToResume)
                    .isNotNull("createdAt")
                    .isNotNull("id")
                    .findFirst();
            if(trip != null && startNextActivity(currentActivity, trip, false)) {
                return true;
            }
            storeTripForResume(currentActivity, null);
        } finally {
            realm.close();
        }
        return false;
    }

    /**
     * Returns true only when it actually started an activity. A null trip or a trip without an id
     * returns false and changes nothing.
     */
    public boolean startNextActivity(Activity currentActivity, Trip trip, boolean needsTracking) {
        if(trip == null) {
            return false;
        }
        if(trip.getId() == null) {
            return false;
        }
        Class<? extends Activity> nextActivity = null;
        switch (trip.getStatus()) {
            case TripStatus.Unknown:
            case TripStatus.Scheduling:
            case TripStatus.Dispatching:
            case TripStatus.Assigning:
            case TripStatus.Dispatch_Stopped:
                // Trips still looking for a driver go to PulseEffectActivity, unless the caller
                // already is that screen.
                if(!(currentActivity instanceof PulseEffectActivity)) {
                    nextActivity = PulseEffectActivity.class;
                }
                break;

            case TripStatus.Assigned:
                // Fall through
            case TripStatus.At_Passenger_location:
                // Fall through
            case TripStatus.Pickup_Passenger:
                // In-progress trips are saved for resume before TrackDriverActivity is opened.
                storeTripForResume(currentActivity, trip);
                nextActivity = TrackDriverActivity.class;
                break;

            case TripStatus.Not_Found_Passenger:
                // Fall through
            case TripStatus.Completed_By_Passenger:
                // Fall through
            case TripStatus.Completed:
                // Fall through
            case TripStatus.Cancelled_By_System:
                // Fall through
            case TripStatus.Cancelled_By_Passenger:
                // Finished or cancelled trips open no screen. They clear the saved record only if
                // it names this same trip; the comparison is skipped when the record has not been
                // loaded yet.
                if(mPreviousTripObjectIdToResume != null && trip.getObjectId() == mPreviousTripObjectIdToResume) { // Current trip isn't needed
                    storeTripForResume(currentActivity, null);
                }
                break;

            case TripStatus.Completed_By_Driver:
                storeTripForResume(currentActivity, trip);
                nextActivity = CompleteTripActivity.class;
                break;

            default:
                break;
        }

        // A tracking request from a non-tracking screen always goes to PulseEffectActivity,
        // overriding any choice above, including a null one.
        if(needsTracking && !isTrackingTripActivity(currentActivity)) {
            nextActivity = PulseEffectActivity.class;
        }

        // Never restarts the screen that is already showing; this case also counts as not started.
        if(currentActivity.getClass().equals(nextActivity)) {
            return false;
        }

        if(nextActivity != null) {
            Intent intent = new Intent(currentActivity, nextActivity);
            // Only the objectId is passed to the next screen.
            intent.putExtra("objectId", trip.getObjectId());
            currentActivity.startActivity(intent);

            return true;
        }
        return false;
    }

    /**
     * Passing null clears the cache and the preference with an asynchronous apply. Saving a trip
     * writes synchronously with commit, and skips the write when the same id is already stored.
     */
    public void storeTripForResume(Context context, Trip trip) {
        if(trip == null) {
            mPreviousTripObjectIdToResume = -1L;
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove("objectId").apply();
            return;
        }
        loadPreviousTripObjectIDIfNeed(context);
        long objectId = trip.getObjectId();
        if(objectId == mPreviousTripObjectIdToResume) {
            return;
        }
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putLong("objectId", objectId).commit();
        mPreviousTripObjectIdToResume = objectId;
    }

    /**
     * Clears the record only when it belongs to the given trip; the record of any other trip is
     * left in place.
     */
    public void clearResumeForTrip(Context context, Trip trip) {
        if(trip == null) {
            return;
        }
        loadPreviousTripObjectIDIfNeed(context);
        if(trip.getObjectId() == mPreviousTripObjectIdToResume) {
            storeTripForResume(context, null);
        }
    }

    public boolean isResumePreviousTripNeeded(Context context) {
        loadPreviousTripObjectIDIfNeed(context);
        return mPreviousTripObjectIdToResume >= 0;
    }

    /**
     * Reads preferences only on first use, defaulting to -1 when nothing is stored; later calls
     * use the cached value.
     */
    private void loadPreviousTripObjectIDIfNeed(Context context) {
        if(mPreviousTripObjectIdToResume == null) {
            mPreviousTripObjectIdToResume = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getLong("objectId", -1);
        }
    }
}
