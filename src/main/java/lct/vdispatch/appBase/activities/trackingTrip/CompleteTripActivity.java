package lct.vdispatch.appBase.activities.trackingTrip;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.AppDataHelper;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCompleteRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCompleteResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.AppNumberFormats;
import lct.vdispatch.appBase.utils.DialogUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shown when the trip has arrived (status 8): the fare, an optional rating and comment, and a
 * button that completes the trip. The saved answer has status 10, on which the base class thanks
 * the passenger and closes.
 */
public class CompleteTripActivity extends BaseTrackingTripActivity {

    private TextView mTvFareValue;
    private RatingBar mRatingBar;
    private EditText mEtComment;
    private Button mBtnComplete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class has already finished when there is no trip.
        Trip trip = getTrip();
        if (trip == null) {
            return;
        }

        setContentView(R.layout.activity_complete_trip);
        mTvFareValue = findViewById(R.id.tvFareValue);
        mRatingBar = findViewById(R.id.ratingBar);
        mEtComment = findViewById(R.id.etComment);
        mBtnComplete = findViewById(R.id.btnComplete);
        updateFareToViews(trip);
    }

    @Override
    protected void onTripDetailsChanged(Trip trip) {
        super.onTripDetailsChanged(trip);
        updateFareToViews(trip);
    }

    /**
     * The final price, else the estimate; "?" when neither is known.
     */
    private void updateFareToViews(Trip trip) {
        if (mTvFareValue == null) {
            return;
        }
        Double price = trip.getPrice();
        if (price == null) {
            price = trip.getEstimatePrice();
        }
        String fare = price != null ? AppNumberFormats.getCurrencyFormat().format(price) : "?";
        mTvFareValue.setText(getString(R.string.complete_trip_fare) + ": " + fare);
    }

    public void btnComplete_Clicked(View view) {
        Trip trip = getTrip();
        UserResponse user = UserService.getInstance().getCurrentUser();
        if (trip == null || user == null) {
            return;
        }

        TripCompleteRequestModel rm = new TripCompleteRequestModel();
        rm.init(this);
        rm.id = trip.getId();
        // No stars and an empty comment are sent as null.
        float rating = mRatingBar.getRating();
        rm.rate = rating > 0 ? Double.valueOf(rating) : null;
        String comment = mEtComment.getText().toString().trim();
        rm.comment = TextUtils.isEmpty(comment) ? null : comment;

        // Disabled while the request runs, so the trip is completed once.
        mBtnComplete.setEnabled(false);
        PlexsussServiceFactory.create(UserService.getInstance().getPrincipal(this, user))
                .tripComplete(rm).enqueue(new Callback<TripCompleteResponseModel>() {
            @Override
            public void onResponse(Call<TripCompleteResponseModel> call, Response<TripCompleteResponseModel> response) {
                TripCompleteResponseModel body = response != null ? response.body() : null;
                if (body != null && body.code == 1) {
                    // The base class's Realm listener sees the new status and closes the screen.
                    AppDataHelper.saveTripDetailsResponseModel(body);
                } else {
                    mBtnComplete.setEnabled(true);
                    DialogUtils.showErrorUnknown(CompleteTripActivity.this);
                }
            }

            @Override
            public void onFailure(Call<TripCompleteResponseModel> call, Throwable t) {
                mBtnComplete.setEnabled(true);
                DialogUtils.showErrorUnknown(CompleteTripActivity.this);
            }
        });
    }
}
