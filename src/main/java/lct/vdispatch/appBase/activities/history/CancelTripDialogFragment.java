/*
 * Asks the server to cancel one trip and, when it agrees, copies the returned status and server
 * time onto the local Realm copy of that trip. executeAsync wraps the enqueued Retrofit call in a
 * Task, and onExecuteFinished reports the outcome and dismisses. mShowSuccessMessage carries one
 * fact from the callback to onExecuteFinished: whether the returned status is a cancelled one.
 */
package lct.vdispatch.appBase.activities.history;

import android.widget.Toast;

import bolts.Task;
import bolts.TaskCompletionSource;

import io.realm.Realm;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCancelRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCancelResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;
import lct.vdispatch.appBase.commonDialogs.BaseAsyncDialogFragment;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.BoolUtils;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.ThrowUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CancelTripDialogFragment extends BaseAsyncDialogFragment {

    private Long mTripObjectId;
    private String mTripId;
    private boolean mShowSuccessMessage;


    /**
     * Only the two identifiers are kept; the callback looks the trip up again by objectId in a
     * fresh Realm instance.
     */
    public static CancelTripDialogFragment create(Trip trip) {
        CancelTripDialogFragment result = new CancelTripDialogFragment();
        result.mTripObjectId = trip.getObjectId();
        result.mTripId = trip.getId();
        return result;
    }


    @Override
    protected Task<Boolean> executeAsync() {
        // A missing identifier yields a cancelled task, which onExecuteFinished ends silently
        // apart from dismissing.
        if(mTripObjectId == null || mTripId == null) {
            return Task.cancelled();
        }

        Principal principal = UserService.getInstance().getCurrentPrincipal(getActivity());
        TripCancelRequestModel tcrm = new TripCancelRequestModel();
        tcrm.init(getActivity());
        tcrm.id = mTripId;

        final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();

        PlexsussServiceFactory.create(principal).tripCancel(tcrm).enqueue(new Callback<TripCancelResponseModel>() {
            @Override
            public void onResponse(Call<TripCancelResponseModel> call, Response<TripCancelResponseModel> response) {
                Realm realm = null;
                try {
                    if (response == null) {
                        tcs.trySetResult(false);
                        return;
                    }
                    TripCancelResponseModel body = response.body();
                    // A reply whose code is not 1 is a refusal: the result is false and the local
                    // trip is left unchanged.
                    if(body == null || body.code != 1) {
                        tcs.trySetResult(false);
                        return;
                    }

                    // Without a trip in the reply the cancel still counts as accepted, but nothing
                    // is written locally and no toast appears.
                    if(body.trip != null) {
                        realm = Realm.getDefaultInstance();
                        // The transaction runs before the task completes, so the stored status is
                        // already updated when onExecuteFinished runs; a trip no longer in Realm
                        // is skipped.
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                Trip trip = realm.where(Trip.class).equalTo("objectId", mTripObjectId).findFirst();
                                if(trip != null) {
                                    trip.setStatus(body.trip.status);
                                    trip.setServerTime(DateTimeHelper.toMillisUtc(body.server_time));
                                }
                            }
                        });

                        // Only the two cancelled statuses turn on the toast; any other returned
                        // status still completes the task with true, but silently.
                        switch (body.trip.status) {
                            case TripStatus.Cancelled_By_System:
                            case TripStatus.Cancelled_By_Passenger:
                                mShowSuccessMessage = true;
                                break;
                        }
                    }
                    tcs.trySetResult(true);

                } catch (Throwable err) {
                    tcs.trySetError(ThrowUtils.toException(err));
                } finally {
                    // Makes sure the task always completes
                    tcs.trySetResult(false);
                    // Closing here covers both the normal path and an exception from the
                    // transaction; the trySetResult(false) above has no effect once a result or
                    // error is set.
                    if (realm != null) {
                        realm.close();
                    }
                }
            }

            @Override
            public void onFailure(Call<TripCancelResponseModel> call, Throwable t) {
                tcs.trySetError(ThrowUtils.toException(t));
            }
        });

        return tcs.getTask();
    }


    @Override
    protected void onExecuteFinished(Task<Boolean> task) {
        try {
            if(task.isCancelled()) {
                return;
            }
            // A true result shows the toast only when the flag was set; any result that
            // BoolUtils.isTrue rejects shows the internet-or-unknown error dialog.
            if(BoolUtils.isTrue(task.getResult())) {
                if(mShowSuccessMessage) {
                    Toast.makeText(getActivity(), R.string.the_trip_cancelled, Toast.LENGTH_SHORT).show();
                }
            } else {
                DialogUtils.showErrorInternetOrUnknown(getActivity());
            }
        } finally {
            // dismiss sits in finally, so the dialog also closes on the cancelled path and if
            // showing a message throws.
            dismiss();
        }
    }
}
