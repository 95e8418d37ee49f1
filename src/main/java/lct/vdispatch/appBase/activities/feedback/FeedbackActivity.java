/*
 * Collects a free-text support message, optionally tied to one trip, and sends it to the server.
 * createIntent passes only the trip's objectId, and onCreate reloads that trip from Realm, picks
 * its driver and sets the title. On submit the text is checked, the trip and driver are copied
 * into a FeedbackCreateRequestModel, and SubmitDialogFragment posts it. On success the fragment
 * shows a thanks toast and finishes this activity. The typed text survives recreation through the
 * saved instance state.
 */
package lct.vdispatch.appBase.activities.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Task;
import bolts.TaskCompletionSource;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.models.FeedbackCreateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.FeedbackCreateResponseModel;
import lct.vdispatch.appBase.commonDialogs.BaseAsyncDialogFragment;
import lct.vdispatch.appBase.dtos.Driver;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.BoolUtils;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.ThrowUtils;
import lct.vdispatch.appBase.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedbackActivity extends BaseActivity {

    private TextView mTvScreenTitle; // "Support" or "Report an Issue" depending on whether a trip is given
    private EditText mEdFeedback;
    private Trip mTrip;
    private Driver mDriver;


    /**
     * With a null trip no extra is added, which onCreate reads as 0 and treats as a general
     * support request.
     */
    public static Intent createIntent(Context ctx, Trip trip) {
        Intent intent = new Intent(ctx, FeedbackActivity.class);
        if(trip != null) {
            intent.putExtra("trip_id", trip.getObjectId());
        }
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        mTvScreenTitle = findViewById(R.id.tvScreenTitle);
        mEdFeedback = findViewById(R.id.edFeedback);

        // Restores the draft saved by onSaveInstanceState under "ed_fb".
        if(savedInstanceState != null) {
            mEdFeedback.setText(savedInstanceState.getString("ed_fb", null));
        }

        long tripObjectId = 0;
        mTrip = null;
        mDriver = null;
        if(getIntent() != null) {
            tripObjectId = getIntent().getLongExtra("trip_id", 0); // 0 - not provided
            if (tripObjectId != 0) {
                // Looks up the trip by objectId in the Realm from getRealmForView. If it is not
                // found, mTrip stays null and the screen falls back to the support title.
                mTrip = getRealmForView().where(Trip.class).equalTo("objectId", tripObjectId).findFirst();
                if (mTrip != null) {
                    mDriver = mTrip.getCurrentDriver();
                    // With no current driver the previous one is used; if both are null, no driver
                    // details are sent.
                    if (mDriver == null) {
                        mDriver = mTrip.getPreviousDriver();
                    }
                }
            }
        }

        if(mTrip != null) {
            mTvScreenTitle.setText(R.string.feedback_title_issue_report);
        } else {
            mTvScreenTitle.setText(R.string.feedback_title_support);
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mEdFeedback != null) {
            outState.putString("ed_fb", mEdFeedback.getText().toString());
        }
    }


    /**
     * Validates the trimmed text, builds the request and starts the submit dialog. Only 1 to 300
     * characters after trimming are accepted: spaces alone give the empty message and 301
     * characters give the too-long message, both as toasts with nothing sent.
     */
    public void btnSubmit_Clicked(View view) {
        String text = mEdFeedback.getText().toString().trim();
        if(TextUtils.isEmpty(text)) {
            Toast.makeText(this, R.string.feedback_content_empty, Toast.LENGTH_SHORT).show();
            return;
        } else if(text.length() > 300) {
            Toast.makeText(this, R.string.feedback_content_so_long, Toast.LENGTH_SHORT).show();
            return;
        }

        // Mapping DTOs to server DTOs and preparing to send data to the server
        FeedbackCreateRequestModel.TripDetails tripDetails = null;
        FeedbackCreateRequestModel.DriverDetails driverDetails = null;
        // Trip and driver details stay null when absent, so a plain support message carries only
        // the text.
        if(mTrip != null) {
            tripDetails = new FeedbackCreateRequestModel.TripDetails();
            tripDetails.id = mTrip.getId();
            tripDetails.call_no = mTrip.getCallNo();
            tripDetails.status = mTrip.getStatus();
            tripDetails.from = mTrip.getFromAddress();
            tripDetails.to = mTrip.getToAddress();
            tripDetails.rate = mTrip.getRate();
            tripDetails.comments = mTrip.getComment();
            tripDetails.estimate_price = mTrip.getEstimatePrice();
            tripDetails.price = mTrip.getPrice();
            tripDetails.paid = mTrip.getPaidAmount();
            Long departureAt = mTrip.getDepartureAt();
            // Departure and creation times are optional epoch millis; they are converted to UTC
            // date-times only when present, and the field stays unset otherwise.
            if(departureAt != null) {
                tripDetails.departure_at = DateTimeHelper.fromMillisUtc(departureAt);
            }
            Long createdAt = mTrip.getCreatedAt();
            if(createdAt != null) {
                tripDetails.created_at = DateTimeHelper.fromMillisUtc(createdAt);
            }
        }
        if(mDriver != null) {
            driverDetails = new FeedbackCreateRequestModel.DriverDetails();
            driverDetails.id = mDriver.getId();
            driverDetails.local_id = mDriver.getLocalId();
            driverDetails.company_name = mDriver.getCompanyName();
            driverDetails.company_baseLic = mDriver.getCompanyBaseLic();
            driverDetails.name = mDriver.getName();
            driverDetails.phone = mDriver.getPhone();
            driverDetails.plate = mDriver.getVehiclePlate();
        }
        FeedbackCreateRequestModel rm = new FeedbackCreateRequestModel();
        rm.trip = tripDetails;
        rm.driver = driverDetails;
        rm.text = text;

        // The request model is handed to the fragment directly, and the tag identifies this dialog
        // in the fragment manager.
        SubmitDialogFragment dialogFragment = SubmitDialogFragment.create(rm);
        dialogFragment.show(getSupportFragmentManager(), "support-feedback");
    }


    /**
     * Opens the phone app with the support number from the user's settings. Any error, such as
     * from reading the settings or launching the dialer, is printed and ignored, so the tap never
     * crashes the screen.
     */
    public void btnCallSupport_Clicked(View view) {
        try {
            Utils.openPhoneApp(this, UserService.getInstance().getSettings().support_phone, false);
        } catch (Throwable err) {
            err.printStackTrace();
        }
    }



    //
    // Submit feedback to PLEXSUSS
    // -------------------------------------------------------------------------------------------
    public static class SubmitDialogFragment extends BaseAsyncDialogFragment {

        /**
         * Set only through create; a null model makes executeAsync return a cancelled task.
         */
        private FeedbackCreateRequestModel mRequestModel;


        public static SubmitDialogFragment create(FeedbackCreateRequestModel requestModel) {
            SubmitDialogFragment result = new SubmitDialogFragment();
            result.mRequestModel = requestModel;
            return result;
        }


        @Override
        protected Task<Boolean> executeAsync() {
            if(mRequestModel == null) {
                return Task.cancelled();
            }
            // The Retrofit callback completes this source, turning the enqueued call into the Task
            // the base class waits on. The trySet calls mean a second completion is ignored.
            final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();
            Context ctx = getActivity();

            PlexsussServiceFactory.create(UserService.getInstance().getCurrentPrincipal(ctx))
                    .feedbackCreate(mRequestModel).enqueue(new Callback<FeedbackCreateResponseModel>() {
                @Override
                public void onResponse(Call<FeedbackCreateResponseModel> call, Response<FeedbackCreateResponseModel> response) {
                    try {
                        if (response == null || response.body() == null) {
                            tcs.trySetResult(false);
                            return;
                        }
                        FeedbackCreateResponseModel body = response.body();
                        // Only a body whose code equals 1 counts as success; any other code, a
                        // null response or a null body gives false.
                        boolean success = (body != null) && (body.code == 1);
                        tcs.trySetResult(success);
                    } catch (Throwable err) {
                        tcs.trySetError(ThrowUtils.toException(err));
                    }
                }

                @Override
                public void onFailure(Call<FeedbackCreateResponseModel> call, Throwable t) {
                    tcs.trySetError(ThrowUtils.toException(t));
                }
            });

            return tcs.getTask();
        }


        @Override
        protected void onExecuteFinished(Task<Boolean> task) {
            // A cancelled task ends here with no toast or error dialog.
            if(task.isCancelled()) {
                return;
            }
            Activity act = getActivity();
            // On success the feedback screen is finished; otherwise the user stays on it with the
            // text intact and sees a generic error.
            if(BoolUtils.isTrue(task.getResult())) {
                Toast.makeText(act, R.string.feedback_thanks, Toast.LENGTH_LONG).show();
                act.finish();
            } else {
                DialogUtils.showErrorUnknown(act);
            }
            dismiss();
        }
    }
    // -------------------------------------------------------------------------------------------

}
