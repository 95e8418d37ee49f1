/*
 * Shows one trip from the local Realm store, chosen by the objectId passed in the intent. The trip
 * is loaded with an asynchronous query whose change listener calls showTrip, so the views refresh
 * whenever the stored trip is rewritten and the screen finishes once the query holds no trip.
 * showTrip fills every view and keeps the shown trip in mTrip, and the two button handlers act
 * only on that kept trip. The listener is attached in onCreate and detached in onDestroy before
 * the base class tears down.
 */
package lct.vdispatch.appBase.activities.tripDetails;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import org.joda.time.DateTime;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.activities.feedback.FeedbackActivity;
import lct.vdispatch.appBase.activities.history.CancelTripDialogFragment;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;
import lct.vdispatch.appBase.dtos.Driver;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.AppNumberFormats;
import lct.vdispatch.appBase.utils.DateTimeHelper;

/**
 * Shows one stored trip: time, places, status, price and driver. It follows the stored trip, so
 * a change (e.g. a cancel) shows at once, and it closes when the trip is gone.
 */
public class TripDetailsActivity extends BaseActivity {

    private TextView mTvTime, mTvFrom, mTvTo, mTvStatus, mTvPrice, mTvDriverName, mTvDriverVehicle;
    private View mLyDriver, mBtnCancelTrip;
    /**
     * The trip last passed to showTrip, read by the button handlers; null once the trip is gone.
     */
    private Trip mTrip;
    /**
     * Held in a field so the listener stays attached for the screen's lifetime and can be removed
     * in onDestroy.
     */
    private RealmResults<Trip> mResults;
    private RealmChangeListener<RealmResults<Trip>> mResultsListener;


    /**
     * Only the trip's objectId is passed; the screen reloads the trip from Realm.
     */
    public static Intent createIntent(Context ctx, Trip trip) {
        Intent intent = new Intent(ctx, TripDetailsActivity.class);
        // Realm objects are not put in the intent, so only the local key travels.
        intent.putExtra("objectId", trip.getObjectId());
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_details);
        mTvTime = findViewById(R.id.tvTime);
        mTvFrom = findViewById(R.id.tvFrom);
        mTvTo = findViewById(R.id.tvTo);
        mTvStatus = findViewById(R.id.tvStatus);
        mTvPrice = findViewById(R.id.tvPrice);
        mLyDriver = findViewById(R.id.lyDriver);
        mTvDriverName = findViewById(R.id.tvDriverName);
        mTvDriverVehicle = findViewById(R.id.tvDriverVehicle);
        mBtnCancelTrip = findViewById(R.id.btnCancelTrip);

        // A missing extra gives -1, which no trip created through AppDataHelper.newTripObjectId
        // can have, since those ids start at 1.
        long objectId = getIntent().getLongExtra("objectId", -1);
        mResults = getRealmForView().where(Trip.class).equalTo("objectId", objectId).findAllAsync();
        mResultsListener = new RealmChangeListener<RealmResults<Trip>>() {
            @Override
            public void onChange(RealmResults<Trip> results) {
                // The listener can still fire after finish(), so no views are touched on a closing
                // screen.
                if(!isActivityFinishingOrDestroyed()) {
                    showTrip(results.first(null));
                }
            }
        };
        mResults.addChangeListener(mResultsListener);
        showTrip(mResults.first(null));
    }


    @Override
    protected void onDestroy() {
        // Removed before the base class closes the Realm.
        if(mResults != null) {
            mResults.removeChangeListener(mResultsListener);
            mResults = null;
        }
        super.onDestroy();
    }


    private void showTrip(Trip trip) {
        // Kept before the null check so the handlers see null once the trip is deleted.
        mTrip = trip;
        if(trip == null) {
            finish();
            return;
        }

        // Departure time when set, else creation time, as in the history rows.
        Long timeAt = trip.getDepartureAt();
        if(timeAt == null) {
            timeAt = trip.getCreatedAt();
        }
        if(timeAt != null) {
            // The stored time is UTC millis. It is printed as time, then date, joined by a comma.
            DateTime dt = DateTimeHelper.fromMillisUtc(timeAt);
            mTvTime.setText(DateTimeHelper.getTimeFormatterForDisplay().print(dt) + ", "
                    + DateTimeHelper.getDateFormatterForDisplay().print(dt));
        } else {
            mTvTime.setText(null);
        }

        mTvFrom.setText(getString(R.string.trip_details_from, trip.getFromAddress()));
        // An empty destination hides the row rather than showing a blank label.
        if(TextUtils.isEmpty(trip.getToAddress())) {
            mTvTo.setVisibility(View.GONE);
        } else {
            mTvTo.setText(getString(R.string.trip_details_to, trip.getToAddress()));
            mTvTo.setVisibility(View.VISIBLE);
        }

        // One name per status code; an unknown code shows the name of 0.
        String[] statuses = getResources().getStringArray(R.array.trip_details_statuses);
        int status = trip.getStatus();
        // With a names array of length 14, status 13 shows its own name, while status 14 or -1
        // shows the name at index 0.
        mTvStatus.setText(statuses[status >= 0 && status < statuses.length ? status : 0]);

        // The final price when known, else the estimate.
        if(trip.getPrice() != null) {
            mTvPrice.setText(AppNumberFormats.getCurrencyFormat().format(trip.getPrice()));
            mTvPrice.setVisibility(View.VISIBLE);
        } else if(trip.getEstimatePrice() != null) {
            mTvPrice.setText(getString(R.string.trip_details_estimate,
                    AppNumberFormats.getCurrencyFormat().format(trip.getEstimatePrice())));
            mTvPrice.setVisibility(View.VISIBLE);
        } else {
            mTvPrice.setVisibility(View.GONE);
        }

        // A trip whose driver has changed or left still shows the previous one.
        Driver driver = trip.getCurrentOrPreviousDriver();
        if(driver != null) {
            mTvDriverName.setText(driver.getName());
            String vehicle = driver.getVehicleName();
            String plate = driver.getVehiclePlate();
            // Vehicle "Camry" with plate "AB123" gives "Camry - AB123". An empty name shows only
            // the plate, and an empty plate shows only the name.
            if(TextUtils.isEmpty(vehicle)) {
                vehicle = plate;
            } else if(!TextUtils.isEmpty(plate)) {
                vehicle = vehicle + " - " + plate;
            }
            mTvDriverVehicle.setText(vehicle);
            mLyDriver.setVisibility(View.VISIBLE);
        } else {
            mLyDriver.setVisibility(View.GONE);
        }

        // Refreshed on every change, so a stored cancel hides the button at once.
        mBtnCancelTrip.setVisibility(isCancelable(trip) ? View.VISIBLE : View.GONE);
    }


    /**
     * Only statuses 0-5 and 13 can be cancelled, and then only if the server has not said no. The
     * status is checked too because a cancel stores the new status but not the cancelable flag.
     */
    private static boolean isCancelable(Trip trip) {
        switch (trip.getStatus()) {
            case TripStatus.Unknown:
            case TripStatus.Scheduling:
            case TripStatus.Dispatching:
            case TripStatus.Assigning:
            case TripStatus.Assigned:
            case TripStatus.At_Passenger_location:
            case TripStatus.Dispatch_Stopped:
                // A null flag means the server sent none, and it counts as cancelable.
                return trip.isCancelable() == null || trip.isCancelable();
            default:
                return false;
        }
    }


    public void btnReportIssue_Clicked(View view) {
        if(mTrip != null) {
            startActivity(FeedbackActivity.createIntent(this, mTrip));
        }
    }


    public void btnCancelTrip_Clicked(View view) {
        // Checked again at click time, so the dialog opens only for a trip that is cancelable now.
        if(mTrip != null && isCancelable(mTrip)) {
            CancelTripDialogFragment.create(mTrip).show(getSupportFragmentManager(), "cancel-trip");
        }
    }
}
