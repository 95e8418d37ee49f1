/*
 * Keeps one trip on screen up to date and moves on when its status changes. onCreate loads the
 * trip from Realm using an objectId taken from saved state or the intent. Between onStart and
 * onStop, a Handler-driven loop asks the server for trip details, and an async Realm query passes
 * every change of that trip row to onTripDetailsChanged. That method decides whether to finish,
 * complete or hand over to the next screen. cancelTrip sends a cancel request and writes the
 * returned status into Realm before finishing.
 */
package lct.vdispatch.appBase.activities.trackingTrip;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.Arrays;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseLCSActivity;
import lct.vdispatch.appBase.busServices.AppDataHelper;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCancelRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCancelResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.gcm.GcmHelper;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.DialogUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BaseTrackingTripActivity extends BaseLCSActivity {
    /**
     * Current trip row; the change listener replaces it with the newest query result, so it can
     * differ from the instance loaded in onCreate.
     */
    private Trip mTrip;
    /**
     * Set only after onCreate has found a trip with a non-empty id.
     */
    private Long mTripObjectId;
    private RealmResults<Trip> mRealmResults;
    private RealmChangeListener<RealmResults<Trip>> mRealmResultsRealmChangeListener;
    /**
     * Built once in onCreate and reused unchanged by every poll.
     */
    private TripDetailsRequestModel mTripDetailsRequestModel;
    /**
     * The one outstanding details call; it is cancelled before each new call and when the screen
     * stops.
     */
    private Call<TripDetailsResponseModel> mLastTripDetailsTripCall;
    /**
     * Created in onStart and cleared in onStop, so a non-null handler means polling may run.
     */
    private Handler mHandler;
    /**
     * Delay between an answer or failure and the next poll; from settings, or 15 s if missing or
     * not positive.
     */
    private int mTrackTripTimerMillis;
    /**
     * Delay after sending a call before the call is restarted anyway; from settings, or 30 s.
     */
    private int mTrackTripTimeoutMillis;

    /**
     * Both message codes lead to startTripDetailsCall; the names only record why the message was
     * posted.
     */
    private final int MSG_START_TRIP_DETAILS_CALL = 1001;
    private final int MSG_CANCEL_AND_START_TRIP_DETAILS_CALL = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means no id; saved state wins over the intent so a recreated screen keeps its trip.
        long objectId = -1;
        if (savedInstanceState != null) {
            objectId = savedInstanceState.getLong("objectId", -1);
        }
        if (objectId < 0) {
            objectId = getIntent().getLongExtra("objectId", -1);
        }
        if (objectId >= 0) {
            mTrip = getRealmForView().where(Trip.class).equalTo("objectId", objectId).findFirst();
        }
        // Without a stored trip with a server id, nothing can be polled or shown.
        if (mTrip == null || TextUtils.isEmpty(mTrip.getId())) {
            finish();
            return;
        }
        mTripObjectId = objectId;

        mTripDetailsRequestModel = new TripDetailsRequestModel();
        mTripDetailsRequestModel.init(this);
        mTripDetailsRequestModel.id = mTrip.getId();
        mTripDetailsRequestModel.fields = Arrays.asList("drivers", "trip", "prices", "comment", "rate");

        final SettingsResponse settingsResponse = UserService.getInstance().getSettings();
        if (settingsResponse != null) {
            if (settingsResponse.track_trip_timer_millis != null) {
                mTrackTripTimerMillis = settingsResponse.track_trip_timer_millis;
            }
            if (settingsResponse.track_trip_timeout_millis != null) {
                mTrackTripTimeoutMillis = settingsResponse.track_trip_timeout_millis;
            }
        }
        // Example: a settings timer of 0 or null ends up as 15000 ms.
        if (mTrackTripTimerMillis <= 0) {
            mTrackTripTimerMillis = 15 * 1000; // 15 seconds
        }
        if (mTrackTripTimeoutMillis <= 0) {
            mTrackTripTimeoutMillis = 30 * 1000; // 30 seconds
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mHandler == null) mHandler = new MyHandler();
        // Must run after the handler exists, because startTripDetailsCall posts messages to it.
        startTripDetailsCall();
        // onStop clears the results, so each start registers a fresh listener exactly once.
        if (mRealmResults == null) {
            mRealmResults = getRealmForView().where(Trip.class).equalTo("objectId", mTrip.getObjectId()).findAllAsync();
            mRealmResultsRealmChangeListener = new MyRealmChangeListener();
            mRealmResults.addChangeListener(mRealmResultsRealmChangeListener);
        }
        // Pushes the current state at once, since the listener only fires on later changes.
        if (mTrip != null) {
            onTripDetailsChangedCore(mTrip);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A logged-out user closes the screen.
        if (UserService.getInstance().getCurrentUser() == null) {
            finish();
        }
        GcmHelper.getInstance().registerPushNotification(this);
    }

    @Override
    protected void onStop() {
        // Cancels the call, pending messages and the listener so nothing polls or reacts while
        // stopped.
        stopLastTripDetailsCall();
        if (mHandler != null) {
            mHandler.removeMessages(MSG_START_TRIP_DETAILS_CALL);
            mHandler.removeMessages(MSG_CANCEL_AND_START_TRIP_DETAILS_CALL);
            mHandler = null;
        }
        if (mRealmResults != null) {
            mRealmResults.removeChangeListener(mRealmResultsRealmChangeListener);
            mRealmResultsRealmChangeListener = null;
            mRealmResults = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Repeats the onStop cleanup; the null checks make it harmless when onStop already ran.
        super.onDestroy();
        stopLastTripDetailsCall();
        if (mHandler != null) {
            mHandler.removeMessages(MSG_START_TRIP_DETAILS_CALL);
            mHandler.removeMessages(MSG_CANCEL_AND_START_TRIP_DETAILS_CALL);
            mHandler = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mTrip != null) {
            // Lets onCreate reload the same trip after the activity is recreated.
            outState.putLong("objectId", mTrip.getObjectId());
        }
    }

    protected Trip getTrip() {
        // Returns null once the activity is finishing or destroyed.
        if (isActivityFinishingOrDestroyed()) {
            return null;
        }
        return mTrip;
    }

    protected Long getTripObjectId() {
        return mTripObjectId;
    }

    private void onTripDetailsChangedCore(Trip trip) {
        try {
            // Changes arriving while stopped are dropped; onStart replays the current trip.
            if (!isActivityStarted() || isActivityFinishingOrDestroyed()) { return; }
            onTripDetailsChanged(trip);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onTripDetailsChanged(Trip trip) {
        try {
            // Cancellation by the system or a missing passenger shows a toast, passenger
            // cancellation finishes silently, and completion goes to onTripCompleteSuccess. Any
            // other status asks the navigator for the next screen.
            switch (trip.getStatus()) {
                case TripStatus.Cancelled_By_System:
                    Toast.makeText(this, R.string.tracking_trip_finish_cancelled_by_system, Toast.LENGTH_LONG).show();
                    TrackingTripNavigator.getInstance().clearResumeForTrip(this, trip);
                    finish();
                    break;
                case TripStatus.Cancelled_By_Passenger:
                    TrackingTripNavigator.getInstance().clearResumeForTrip(this, trip);
                    finish();
                    break;
                case TripStatus.Completed:
                    onTripCompleteSuccess();
                    break;
                case TripStatus.Not_Found_Passenger:
                    Toast.makeText(this, R.string.tracking_trip_finish_not_found_passenger, Toast.LENGTH_LONG).show();
                    TrackingTripNavigator.getInstance().clearResumeForTrip(this, trip);
                    finish();
                    break;
                default:
                    // Finishes only when the navigator reports that it started another activity.
                    if (TrackingTripNavigator.getInstance().startNextActivity(this, mTrip, false)) {
                        finish();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onTripCompleteSuccess() {
        // Guards against a second completion while finishing or stopped.
        if (!isActivityStarted() || isFinishing()) return;
        try {
            TrackingTripNavigator.getInstance().clearResumeForTrip(this, getTrip());
            Toast.makeText(this, R.string.complete_trip_thanks_message, Toast.LENGTH_LONG).show();
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startTripDetailsCall() {
        if (isActivityFinishingOrDestroyed()) { return; }
        // Cancelling first keeps at most one details call in flight.
        stopLastTripDetailsCall();
        if (mTripDetailsRequestModel == null || mTrip == null) {
            return;
        }
        // Stopped screens do not poll; the next onStart restarts the loop.
        if (!isActivityStarted()) return;

        UserResponse user = UserService.getInstance().getCurrentUser();
        if (user == null) {
            finish();
            return;
        }

        // Clearing both codes keeps a single timer chain. Example with the defaults: an answer at
        // 2 s posts the next poll for 17 s, and that poll removes the restart pending for 30 s.
        mHandler.removeMessages(MSG_START_TRIP_DETAILS_CALL);
        mHandler.removeMessages(MSG_CANCEL_AND_START_TRIP_DETAILS_CALL);
        mLastTripDetailsTripCall = PlexsussServiceFactory.create(UserService.getInstance().getPrincipal(this, user)).tripDetails(mTripDetailsRequestModel);
        mLastTripDetailsTripCall.enqueue(new Callback<TripDetailsResponseModel>() {
            @Override
            public void onResponse(Call<TripDetailsResponseModel> call, Response<TripDetailsResponseModel> response) {
                try {
                    // Only bodies with code 1 are saved; other codes and empty bodies are ignored
                    // but still reschedule.
                    if (response != null && response.body() != null) {
                        if (response.body().code == 1) {
                            AppDataHelper.saveTripDetailsResponseModel(response.body());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs whatever the outcome, so the loop keeps going. If the timer is longer
                    // than the timeout, for example 40 s against 30 s, the restart message fires
                    // first and shortens the wait.
                    if (isActivityStarted()) {
                        mHandler.sendEmptyMessageDelayed(MSG_START_TRIP_DETAILS_CALL, mTrackTripTimerMillis);
                    }
                }
            }

            @Override
            public void onFailure(Call<TripDetailsResponseModel> call, Throwable t) {
                // A call cancelled by a restart leaves the rearming to the call that replaced it.
                if (isActivityStarted() && !call.isCanceled()) {
                    // Posts the next poll after a network failure.
                    mHandler.sendEmptyMessageDelayed(MSG_START_TRIP_DETAILS_CALL, mTrackTripTimerMillis);
                }
            }
        });
        // restart the call if no response arrives in time
        mHandler.sendEmptyMessageDelayed(MSG_CANCEL_AND_START_TRIP_DETAILS_CALL, mTrackTripTimeoutMillis);
    }

    private void stopLastTripDetailsCall() {
        if (mLastTripDetailsTripCall != null) {
            // Cancelling makes Retrofit report onFailure with isCanceled true, and that callback
            // does not reschedule.
            mLastTripDetailsTripCall.cancel();
            mLastTripDetailsTripCall = null;
        }
    }

    protected void cancelTrip() {
        // Sends a cancellation for this trip and finishes once the server confirms a known status.
        UserResponse user = UserService.getInstance().getCurrentUser();
        if (user == null) {
            finish();
            return;
        }
        // With no connection, the helper shows an error and nothing is sent.
        if (DialogUtils.showErrorIfInternetNotAvailable(this)) return;

        Principal principal = UserService.getInstance().getPrincipal(this, user);
        TripCancelRequestModel requestModel = new TripCancelRequestModel();
        requestModel.init(this);
        requestModel.id = mTrip.getId();

        PlexsussServiceFactory.create(principal).tripCancel(requestModel).enqueue(new Callback<TripCancelResponseModel>() {
            @Override
            public void onResponse(Call<TripCancelResponseModel> call, Response<TripCancelResponseModel> response) {
                final TripCancelResponseModel body = response != null ? response.body() : null;
                // An error answer without a body fails like a failed call.
                if (body == null) {
                    onFailure(call, null);
                    return;
                }
                // A missing trip or an Unknown status leaves storage unchanged and the screen
                // open.
                if (body.trip != null && body.trip.status != TripStatus.Unknown) {
                    Realm realm = Realm.getDefaultInstance();
                    try {
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                TripResponse tripResponse = body.trip;
                                // Looks up the row by the stored objectId inside the transaction's
                                // own Realm.
                                Trip trip = realm.where(Trip.class).equalTo("objectId", getTripObjectId()).findFirst();
                                trip.setStatus(tripResponse.status);
                                if (tripResponse.cancelable != null) {
                                    trip.setCancelable(tripResponse.cancelable);
                                }
                                // Stores the server time from the response, converted to UTC
                                // millis.
                                trip.setServerTime(DateTimeHelper.toMillisUtc(body.server_time));
                                // Runs inside the write so the resume data is cleared together
                                // with the status change.
                                TrackingTripNavigator.getInstance().clearResumeForTrip(BaseTrackingTripActivity.this, trip);
                            }
                        });
                        // Reached only after the transaction commits; an exception skips
                        // finishing.
                        if (!isActivityFinishingOrDestroyed()) {
                            finish();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Closes the Realm instance opened for this write.
                        realm.close();
                    }
                }
            }

            @Override
            public void onFailure(Call<TripCancelResponseModel> call, Throwable t) {
                try {
                    // Shown for transport failures and for answers with no body.
                    DialogUtils.showErrorUnknown(BaseTrackingTripActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private class MyHandler extends android.os.Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after stop are ignored.
            if (!isActivityStarted()) return;
            switch (msg.what) {
                case MSG_CANCEL_AND_START_TRIP_DETAILS_CALL:
                case MSG_START_TRIP_DETAILS_CALL:
                    startTripDetailsCall();
                    break;
            }
        }
    }

    private class MyRealmChangeListener implements RealmChangeListener<RealmResults<Trip>> {
        @Override
        public void onChange(RealmResults<Trip> element) {
            if (element != null) {
                // first with a default keeps the previous trip when the results are empty, so
                // mTrip stays non-null.
                mTrip = element.first(mTrip);
            }
            onTripDetailsChangedCore(mTrip);
        }
    }
}
