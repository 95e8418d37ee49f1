/*
 * Books a trip from the collected BookCabSessionData. executeAsync fills a TripCreateRequestModel
 * and sends it with the given user's principal. The task completes with true only when the server
 * answers code 1 with a trip, after that trip is saved locally and its id is remembered.
 * onExecuteFinished then finds the trip by that id in Realm, opens tracking and finishes the host,
 * or shows the error dialog. A cancelled task does nothing, and the dialog is dismissed in every
 * case.
 */
package lct.vdispatch.appBase.activities.submitTrip;

import android.app.Activity;

import bolts.Task;
import bolts.TaskCompletionSource;

import lct.vdispatch.appBase.activities.trackingTrip.TrackingTripNavigator;
import lct.vdispatch.appBase.busServices.AppDataHelper;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCreateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCreateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.commonDialogs.BaseAsyncDialogFragment;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.models.BookCabSessionData;
import lct.vdispatch.appBase.utils.BoolUtils;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.ThrowUtils;
import lct.vdispatch.appBase.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends the booking to the server. On success the new trip is stored locally, tracking opens and
 * the host SubmitTripActivity finishes.
 */
public class SubmitTripDialogFragment extends BaseAsyncDialogFragment {

    /**
     * Kept only in fields, so a fragment rebuilt by the framework has none and its task is
     * cancelled.
     */
    private UserResponse mUser;
    private BookCabSessionData mData;
    /**
     * Set in the response callback only on success, and read in onExecuteFinished to look up the
     * saved trip.
     */
    private String mTripId;


    public static SubmitTripDialogFragment create(UserResponse user, BookCabSessionData data) {
        SubmitTripDialogFragment result = new SubmitTripDialogFragment();
        result.mUser = user;
        result.mData = data;
        return result;
    }


    @Override
    protected Task<Boolean> executeAsync() {
        if (mUser == null || mData == null) {
            // A fragment rebuilt without its fields sends nothing; onExecuteFinished then returns
            // early.
            return Task.cancelled();
        }
        // Captured once here and used both to initialise the request model and to build the
        // principal.
        final Activity activity = getActivity();

        final TripCreateRequestModel rm = new TripCreateRequestModel();
        rm.init(activity);
        // Pickup, drop-off and vehicle type are each optional; a missing one leaves the model's
        // own values untouched.
        if (mData.fromPlace != null) {
            rm.from_address = mData.fromPlace.address;
            rm.from_lat = mData.fromPlace.lat;
            rm.from_lon = mData.fromPlace.lon;
        }
        if (mData.toPlace != null) {
            rm.to_address = mData.toPlace.address;
            rm.to_lat = mData.toPlace.lat;
            rm.to_lon = mData.toPlace.lon;
        }
        if (mData.vehicleType != null) {
            rm.vehicle_type_id = mData.vehicleType.id;
        }
        rm.departure_at = mData.getDateTime();
        rm.notes = mData.notes;
        // A card method sends "cc" together with the card's object id, which the payment picker
        // stored under object_ID. Anything else is sent as cash.
        if (Utils.isCreditCardPaymentMethod(mData.paymentMethod)) {
            rm.payment_method = "cc";
            rm.credit_card_id = (Long) mData.paymentMethod.data.get("object_ID");
        } else {
            rm.payment_method = "cash";
        }
        rm.estimate_price = mData.estimatePrice;

        final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();

        PlexsussServiceFactory.create(UserService.getInstance().getPrincipal(activity, mUser))
                .tripCreate(rm).enqueue(new Callback<TripCreateResponseModel>() {
            @Override
            public void onResponse(Call<TripCreateResponseModel> call, Response<TripCreateResponseModel> response) {
                try {
                    // A null response is treated like a missing body and gives false.
                    TripCreateResponseModel body = response != null ? response.body() : null;
                    // Only code 1 with a trip counts as booked.
                    if (body == null || body.code != 1 || body.trip == null) {
                        tcs.trySetResult(false);
                        return;
                    }
                    // Stored before the task completes, so the trip is already in Realm when
                    // onExecuteFinished queries it.
                    AppDataHelper.saveTripDetailsResponseModel(body);
                    mTripId = body.trip.id;
                    tcs.trySetResult(true);
                } catch (Throwable err) {
                    tcs.trySetError(ThrowUtils.toException(err));
                } finally {
                    // Makes sure the task always completes
                    tcs.trySetResult(false);
                }
            }

            @Override
            public void onFailure(Call<TripCreateResponseModel> call, Throwable t) {
                // Network failures complete the task with an error rather than a result.
                tcs.trySetError(ThrowUtils.toException(t));
            }
        });

        return tcs.getTask();
    }


    @Override
    protected void onExecuteFinished(Task<Boolean> task) {
        try {
            if (task.isCancelled()) {
                return;
            }
            Activity activity = getActivity();
            if (BoolUtils.isTrue(task.getResult())) {
                // Looks the trip up in the view's Realm by the id saved on success.
                Trip trip = getRealmForView().where(Trip.class).equalTo("id", mTripId).findFirst();
                TrackingTripNavigator.getInstance().startNextActivity(activity, trip, true);
                // Ends the booking activity, so back does not return to the booking form.
                activity.finish();
            } else {
                DialogUtils.showErrorInternetOrUnknown(activity);
            }
        } finally {
            // Placed in finally, so the progress dialog closes even when the task was cancelled or
            // a step above throws.
            dismiss();
        }
    }
}
