/*
 * Collects a trip booking's pickup and drop-off places, an optional later date and time, a payment
 * method and notes in a serializable session object, keeps a server price estimate for the chosen
 * vehicle type up to date, and validates everything before handing off to a submit dialog
 * fragment. The session arrives as an intent extra or from saved state. Place and payment pickers
 * return through onActivityResult, which updates the session and restarts the estimate. The
 * estimate runs as an AsyncTask on its own thread and writes the price back on the UI thread.
 * After each change, the price, payment and fee rows are redrawn from the session and the server
 * settings.
 */
package lct.vdispatch.appBase.activities.submitTrip;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.Executor;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.activities.payments.SelectPaymentMethodActivity;
import lct.vdispatch.appBase.activities.placePicker.PlacePickerActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripEstimateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripEstimateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.models.BookCabSessionData;
import lct.vdispatch.appBase.models.PlaceInfo;
import lct.vdispatch.appBase.utils.AppNumberFormats;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.KeyboardUtils;
import lct.vdispatch.appBase.utils.NumberUtils;
import lct.vdispatch.appBase.utils.Utils;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

import retrofit2.Response;

public class SubmitTripActivity extends BaseActivity implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {
    /**
     * Request codes that let onActivityResult tell apart results from the two place pickers and
     * the payment screen.
     */
    private static final int REQUEST_CHOOSE_FROM_ADDRESS = 1001;
    private static final int REQUEST_CHOOSE_TO_ADDRESS = 1002;
    private static final int REQUEST_CHOOSE_PAYMENT_METHOD = 1003;

    /**
     * Booking state shared by every handler here; it is saved in onSaveInstanceState under "data",
     * and if it is missing in onCreate the activity finishes.
     */
    private BookCabSessionData mData;
    /**
     * Set only when the server settings explicitly say true; it makes the day and time rows ignore
     * clicks, so the booking stays at today and now.
     */
    private boolean mBookLaterDisabled;

    private View mLyRoot;
    private RelativeLayout mLyDay, mLyTime, mLyFee;
    private View mLyPaymentMethod;
    private TextView mTvScreenTitle;
    private TextView mTvDayValue;
    private TextView mTvTimeValue;
    private TextView mTvFeeValue;
    private TextView mTvPaymentMethodTitle;
    private TextView mTvPaymentMethodValue;
    private ProgressBar mPgbPrice;
    private ImageView mImgPriceRefresh;
    private TextView mTvPriceValue;
    private TextView mTvVehicleTypeValue;

    private TextView mEtFrom, mEtTo, mEtNotes;
    private Button mBtnSubmit;

    /**
     * The estimate task currently in flight, or null; the refresh click and startEstimateAsyncTask
     * use it to avoid overlapping requests.
     */
    private EstimateAsyncTask mLastEstimateAsyncTask;
    /**
     * True after the latest estimate failed; onPostExecute uses it to show the refresh icon
     * instead of a price.
     */
    private boolean mIsEstimateError;

    private final NumberFormat mCurrencyFormat = AppNumberFormats.getCurrencyFormat();

    /**
     * Starts a new thread for each estimate task rather than using AsyncTask's shared serial
     * executor, so the request does not queue behind other tasks; null runnables are ignored.
     */
    private Executor mLongRunningExecutor = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            if (runnable != null) {
                Thread thread = new Thread(runnable);
                thread.start();
            }
        }
    };

    /**
     * Packs the session under the "data" key, the same key onCreate and onSaveInstanceState use.
     */
    public static Intent createIntent(Context context, BookCabSessionData data) {
        Intent intent = new Intent(context, SubmitTripActivity.class);
        intent.putExtra("data", data);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is checked first so that edits made before the activity was recreated win
        // over the original intent extra.
        if (savedInstanceState != null) {
            mData = (BookCabSessionData) savedInstanceState.getSerializable("data");
        }
        if (mData == null && getIntent() != null) {
            mData = (BookCabSessionData) getIntent().getSerializableExtra("data");
        }
        // With no session there is nothing to show, so it returns before setContentView and no
        // view fields are assigned.
        if (mData == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_submit_trip);
        mLyRoot = findViewById(R.id.lyRoot);
        mEtFrom = findViewById(R.id.etFrom);
        mEtTo = findViewById(R.id.etTo);
        mEtNotes = findViewById(R.id.etNotes);
        mTvScreenTitle = findViewById(R.id.tvScreenTitle);
        mLyDay = findViewById(R.id.lyDay);
        mTvDayValue = findViewById(R.id.tvDayValue);
        mLyTime = findViewById(R.id.lyTime);
        mTvTimeValue = findViewById(R.id.tvTimeValue);
        mLyFee = findViewById(R.id.lyFee);
        mTvFeeValue = findViewById(R.id.tvFeeValue);
        mLyPaymentMethod = findViewById(R.id.lyPaymentMethod);
        mTvPaymentMethodTitle = findViewById(R.id.tvPaymentMethodTitle);
        mTvPaymentMethodValue = findViewById(R.id.tvPaymentMethodValue);
        mTvVehicleTypeValue = findViewById(R.id.tvVehicleTypeValue);
        mPgbPrice = findViewById(R.id.pgbEstimatePrice);
        mTvPriceValue = findViewById(R.id.tvEstimatePriceValue);
        mImgPriceRefresh = findViewById(R.id.imgRefreshEstimatePrice);
        mBtnSubmit = findViewById(R.id.btnSubmit);

        Typeface regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular_0.ttf");

        if (mData.vehicleType != null) {
            mTvVehicleTypeValue.setText(mData.vehicleType.name);
        }

        mTvScreenTitle.setTypeface(regularTypeface);


        KeyboardUtils.makeHideKeyboardOnTouch(mLyRoot);

        if (mData.fromPlace != null) {
            mEtFrom.setText(mData.fromPlace.address);
        }
        if (mData.toPlace != null) {
            mEtTo.setText(mData.toPlace.address);
        }

        updateDateTimeToViews();
        updatePaymentMethodToViews();

        // A fetch starts only when there is no price yet and both places are known; otherwise all
        // three price widgets are hidden and only a stored price is shown, so a trip with just a
        // pickup shows a blank price area.
        if (mData.estimatePrice == null && mData.fromPlace != null && mData.toPlace != null) {
            startEstimateAsyncTask();
        } else {
            mTvPriceValue.setVisibility(View.INVISIBLE);
            mPgbPrice.setVisibility(View.INVISIBLE);
            mImgPriceRefresh.setVisibility(View.INVISIBLE);
            if (mData.estimatePrice != null) {
                mTvPriceValue.setVisibility(View.VISIBLE);
                mTvPriceValue.setText(mCurrencyFormat.format(mData.estimatePrice));
            }
        }

        // The flag is a nullable Boolean; null or false both leave booking for later enabled.
        Boolean bookLaterDisabled = UserService.getInstance().getSettings().book_later_disabled;
        if (bookLaterDisabled != null) {
            if (bookLaterDisabled) {
                mBookLaterDisabled = true;
            }
        }

        configFeeViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes the screen whenever there is no signed-in user on return to it.
        if (UserService.getInstance().getCurrentUser() == null) {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For a non-OK result only the payment screen matters: a card chosen earlier is looked up
        // by its object_ID in the local CreditCard store, and a count of zero clears the method
        // and redraws the row.
        if (resultCode != RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CHOOSE_PAYMENT_METHOD: {
                    // The selected card may have been deleted in the payment screen
                    if (Utils.isCreditCardPaymentMethod(mData.paymentMethod)) {
                        Long cardObjectId = (Long) mData.paymentMethod.data.get("object_ID");
                        if (cardObjectId == null)
                            return;
                        if (getRealmForView().where(CreditCard.class).equalTo("objectId", cardObjectId).count() == 0) {
                            mData.paymentMethod = null;
                            updatePaymentMethodToViews();
                        }
                    }

                }
                break;
            }
            return;
        }
        switch (requestCode) {
            case REQUEST_CHOOSE_FROM_ADDRESS: {
                PlaceInfo info = PlacePickerActivity.getPlace(data);
                if (info != null) {
                    mData.fromPlace = info;
                    // The price must be cleared first, because startEstimateAsyncTask only fetches
                    // when estimatePrice is null.
                    mData.estimatePrice = null;
                    if (mTvPriceValue != null) {
                        mTvPriceValue.setText(null);
                        mEtFrom.setText(info.address);
                    }

                    startEstimateAsyncTask();
                }
            }
            break;
            case REQUEST_CHOOSE_TO_ADDRESS: {
                PlaceInfo info = PlacePickerActivity.getPlace(data);
                if (info != null) {
                    mData.toPlace = info;
                    mData.estimatePrice = null;
                    if (mTvPriceValue != null) {
                        mTvPriceValue.setText(null);
                        mEtTo.setText(info.address);
                    }

                    startEstimateAsyncTask();
                }
            }
            break;

            case REQUEST_CHOOSE_PAYMENT_METHOD: {
                // A null method from the picker is shown as cash, or left blank when cash is
                // disabled, by updatePaymentMethodToViews.
                mData.paymentMethod = SelectPaymentMethodActivity.getPaymentMethod(data);
                updatePaymentMethodToViews();
            }
            break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mData != null) {
            outState.putSerializable("data", mData);
        }
    }

    /**
     * Sets the chosen day on a Calendar that keeps the current time of day; months are zero-based
     * in both the picker and Calendar. Because that Calendar is created before now, picking today
     * is always before now, so date goes back to null, which means today. Any later day is stored.
     * After clearing, a stored time is fed back through onTimeSet so the 15-minute rule for today
     * is checked again.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth);
        Calendar now = Calendar.getInstance();
        if (calendar.equals(now) || calendar.before(now)) {
            mData.date = null;
            if (mData.time != null) {
                LocalTime t = mData.time;
                onTimeSet(null, t.getHourOfDay(), t.getMinuteOfHour(), t.getSecondOfMinute());
            }
        } else {
            mData.date = LocalDate.fromCalendarFields(calendar);
        }
        updateDateTimeToViews();
    }

    /**
     * Builds today's date with the chosen hour, minute and second and compares it with now plus 15
     * minutes, but only when no date is set. Example: at 14:00, picking 14:10 falls before 14:15,
     * so time becomes null and the row shows "now"; picking 14:20 is kept. With a future date, any
     * time is accepted.
     */
    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE, 15);

        if (mData.date == null) {
            if (cal.before(now)) {
                mData.time = null;
            } else {
                mData.time = LocalTime.fromCalendarFields(cal);
            }
        } else {
            mData.time = LocalTime.fromCalendarFields(cal);
        }

        updateDateTimeToViews();
    }

    /**
     * In cash-only mode it clears any chosen method and shows a toast instead of opening the
     * payment screen.
     */
    public void lyPaymentMethod_Clicked(View v) {
        Boolean ccDisabled = UserService.getInstance().getSettings().cc_disabled;
        if (ccDisabled) {
            if (mData != null) {
                mData.paymentMethod = null;
                updatePaymentMethodToViews();
            }
            Toast.makeText(this, R.string.only_accept_cash, Toast.LENGTH_SHORT).show();
        } else {
            startActivityForResult(SelectPaymentMethodActivity.createIntent(this, true), REQUEST_CHOOSE_PAYMENT_METHOD);
        }
    }

    public void etFrom_Clicked(View v) {
        startActivityForResult(new Intent(this, PlacePickerActivity.class), REQUEST_CHOOSE_FROM_ADDRESS);
    }

    public void etTo_Clicked(View v) {
        startActivityForResult(new Intent(this, PlacePickerActivity.class), REQUEST_CHOOSE_TO_ADDRESS);
    }


    /**
     * Minimum date is today, so past days cannot be picked; whether today or a future day was
     * chosen is decided in onDateSet.
     */
    public void lyDay_Clicked(View v) {
        if (mBookLaterDisabled) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog dpd = DatePickerDialog.newInstance(
                this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
        dpd.setMinDate(calendar);
        dpd.vibrate(true);
        dpd.dismissOnPause(true);
        dpd.show(getFragmentManager(), "DatePickerDialog");
    }

    /**
     * 24-hour picker starting at the current time; it sets no minimum, so the lead-time rule is
     * applied in onTimeSet.
     */
    public void lyTime_Clicked(View v) {
        if (mBookLaterDisabled) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        TimePickerDialog tpd = TimePickerDialog.newInstance(
                this,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                true
        );
        tpd.setThemeDark(false);
        tpd.vibrate(true);
        tpd.dismissOnPause(true);
        tpd.enableMinutes(true);
        tpd.show(getFragmentManager(), "TimePickerDialog");
    }


    /**
     * Checks run in order, and the first one that fails shows a message and returns without
     * submitting. The notes are copied into the session first so the dialog receives them.
     */
    public void btnSubmit_Clicked(View v) {
        UserResponse user = UserService.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }
        if (this.mEtNotes != null) {
            mData.notes = this.mEtNotes.getText().toString();
        }

        if (mData.fromPlace == null) {
            Toast.makeText(this, R.string.submit_trip_from_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // A trip with no destination needs no estimate, but once a destination is set the price
        // must have arrived.
        if (mData.toPlace != null) {
            if (mData.estimatePrice == null) {
                DialogUtils.showMessage(this, R.string.submit_trip_wait_for_estimate_price);
                return;
            }
        }
        // Notes are limited to 200 characters.
        if (mData.notes != null && mData.notes.length() > 200) {
            Toast.makeText(this, R.string.submit_trip_notes_so_long, Toast.LENGTH_SHORT).show();
            return;
        }
        // A future date without a time is shown as "?" and is refused here.
        if (mData.date != null) {
            if (mData.time == null) {
                Toast.makeText(this, R.string.submit_trip_time_missing, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        DateTime dateTime = mData.getDateTime();
        if (dateTime != null) {
            // A scheduled date-time must be at least 15 minutes ahead, the same margin onTimeSet
            // uses; at 14:00, a booking for 14:10 is rejected.
            if (DateTime.now().plusMinutes(15).isAfter(dateTime)) {
                Toast.makeText(this, R.string.submit_trip_date_time_wrong, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // When cash is disabled and no card is chosen, the user is offered the payment screen; the
        // result comes back through onActivityResult and submit must be pressed again.
        if (UserService.getInstance().getSettings().cash_disabled) {
            if (!Utils.isCreditCardPaymentMethod(mData.paymentMethod)) {
                final Intent intent = SelectPaymentMethodActivity.createIntent(this, true);
                new AlertDialog.Builder(this)
                        .setMessage(R.string.please_select_payment_method)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SubmitTripActivity.this.startActivityForResult(intent, REQUEST_CHOOSE_PAYMENT_METHOD);
                            }
                        })
                        .show();
                return;
            }
        }

        // The fragment receives the user and the session; the booking itself is sent from there.
        SubmitTripDialogFragment dialog = SubmitTripDialogFragment.create(user, mData);
        dialog.show(getSupportFragmentManager(), "submit-dialog");
    }


    /**
     * A null date is shown as today and a null time as now; a date without a time shows "?", which
     * btnSubmit_Clicked refuses.
     */
    private void updateDateTimeToViews() {
        if ((mData != null) && mTvDayValue != null) {
            if (mData.date != null) {
                mTvDayValue.setText(DateTimeHelper.getDateFormatterForDisplay().print(mData.date));
            } else {
                mTvDayValue.setText(R.string.today);
            }

            if ((mData.date != null) && (mData.time == null)) {
                mTvTimeValue.setText("?");
            } else if (mData.time != null) {
                mTvTimeValue.setText(DateTimeHelper.getTimeFormatterForDisplay().print(mData.time));
            } else {
                mTvTimeValue.setText(R.string.now);
            }
        }
    }

    /**
     * A card shows its description; otherwise the row shows cash, or stays empty when cash is
     * disabled. configFeeViews then recalculates the fee row.
     */
    private void updatePaymentMethodToViews() {
        if ((mData != null) && mLyPaymentMethod != null) {
            if (Utils.isCreditCardPaymentMethod(mData.paymentMethod)) {
                mTvPaymentMethodValue.setText(mData.paymentMethod.description + " ");
            } else {
                boolean cashDisabled = UserService.getInstance().getSettings().cash_disabled;
                if (cashDisabled) {
                    mTvPaymentMethodValue.setText(null);
                } else {
                    mTvPaymentMethodValue.setText(R.string.cash);
                }
                mLyFee.setVisibility(View.GONE);
            }
            configFeeViews();
        }
    }

    /**
     * The fee row is shown only for a card payment when the settings give a positive percent.
     * Example: 3.5 percent on a 20.00 estimate gives 0.70, shown as "+3.5% <booking fee>: "
     * followed by 0.70 in currency format. The "0.#" pattern prints 3.0 as "3". Without a positive
     * estimate only the percent is shown.
     */
    private void configFeeViews() {
        if ((mData != null) && mLyFee != null) {
            if (Utils.isCreditCardPaymentMethod(mData.paymentMethod)) {
                SettingsResponse settings = UserService.getInstance().getSettings();
                if (settings.cc_fee_percent != null && settings.cc_fee_percent > 0) {
                    mLyFee.setVisibility(View.VISIBLE);
                    DecimalFormat decimalFormat = new DecimalFormat("0.#");
                    String feePercent = decimalFormat.format(settings.cc_fee_percent);
                    String title = getString(R.string.booking_fee);
                    if (mData.estimatePrice != null && mData.estimatePrice > 0) {
                        double fee = NumberUtils.round(settings.cc_fee_percent / 100d * mData.estimatePrice, 2);
                        String feeText = mCurrencyFormat.format(fee);
                        mTvFeeValue.setText(String.format("+%s%% %s: %s", feePercent, title, feeText));
                    } else {
                        mTvFeeValue.setText(String.format("+%s%% %s", feePercent, title));
                    }
                } else {
                    mLyFee.setVisibility(View.GONE);
                }
            } else {
                mLyFee.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The refresh icon only re-fetches when no task is running and no price is held, which is the
     * state left after a failed estimate.
     */
    public void imgRefreshEstimatePrice_Clicked(View v) {
        if (mLastEstimateAsyncTask == null) {
            if (mData.estimatePrice == null) {
                startEstimateAsyncTask();
            }
        }
    }

    /**
     * Cancelling the previous task with cancel(true) means AsyncTask skips its onPostExecute, so
     * an older response cannot overwrite a newer one. If either place is missing, the price is
     * cleared and an empty price text is shown instead.
     */
    private void startEstimateAsyncTask() {
        if (mLastEstimateAsyncTask != null) {
            mLastEstimateAsyncTask.cancel(true);
            mLastEstimateAsyncTask = null;
        }
        if (mData != null && mData.estimatePrice == null && mData.fromPlace != null && mData.toPlace != null) {
            Principal principal = UserService.getInstance().getCurrentPrincipal(this);

            PlaceInfo fromPlace = mData.fromPlace;
            PlaceInfo toPlace = mData.toPlace;

            TripEstimateRequestModel requestModel = new TripEstimateRequestModel();
            requestModel.init(this);
            requestModel.from_address = fromPlace.address;
            requestModel.from_lat = fromPlace.lat;
            requestModel.from_lon = fromPlace.lon;
            requestModel.to_address = toPlace.address;
            requestModel.to_lat = toPlace.lat;
            requestModel.to_lon = toPlace.lon;
            // Only the session's vehicle type is estimated, so vehicleType must be set whenever
            // both places are.
            requestModel.vehicle_type_ids = Collections.singletonList(mData.vehicleType.id);

            mLastEstimateAsyncTask = new EstimateAsyncTask();
            // The principal and the request are passed by position and read back as objects[0] and
            // objects[1] in doInBackground.
            mLastEstimateAsyncTask.executeOnExecutor(mLongRunningExecutor, principal, requestModel);
        } else if (mData != null) {
            mData.estimatePrice = null;
            if (mTvPriceValue != null) {
                mTvPriceValue.setText(null);
                mTvPriceValue.setVisibility(View.VISIBLE);
                mPgbPrice.setVisibility(View.INVISIBLE);
                mImgPriceRefresh.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * onPreExecute runs on the UI thread, clears the price and shows the spinner. doInBackground
     * makes the blocking request. onPostExecute chooses the price for the session's vehicle type
     * and picks which price widget to show.
     */
    private class EstimateAsyncTask extends AsyncTask<Object, Void, TripEstimateResponseModel> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mData.estimatePrice = null;
            mIsEstimateError = false;

            mPgbPrice.setVisibility(View.VISIBLE);
            mTvPriceValue.setVisibility(View.INVISIBLE);
            mImgPriceRefresh.setVisibility(View.INVISIBLE);
            configFeeViews();
        }

        @Override
        protected TripEstimateResponseModel doInBackground(Object... objects) {
            // Any exception, missing argument or null response yields null, which onPostExecute
            // treats as an error.
            if (objects == null || objects.length < 2) {
                return null;
            }
            try {
                Principal principal = (Principal) objects[0];
                TripEstimateRequestModel requestModel = (TripEstimateRequestModel) objects[1];
                Response<TripEstimateResponseModel> response = PlexsussServiceFactory.create(principal)
                        .tripEstimate(requestModel).execute();
                if (response != null) {
                    // Retrofit returns a null body for unsuccessful HTTP responses, which also
                    // counts as an error.
                    return response.body();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(TripEstimateResponseModel responseModel) {
            if (mPgbPrice != null) {
                mPgbPrice.setVisibility(View.INVISIBLE);
            }

            // Only a response code of 1 counts as success.
            if (responseModel == null || responseModel.code != 1) {
                mIsEstimateError = true;
            }

            mData.estimatePrice = null;
            // If several results match the vehicle type, the last one wins; if none match, the
            // price stays null and the "so far" text is shown.
            if (!mIsEstimateError && responseModel.results != null) {
                for (TripEstimateResponseModel.EstimateResult estimateResult : responseModel.results) {
                    if (estimateResult.vehicle_type_id == mData.vehicleType.id) {
                        mData.estimatePrice = estimateResult.price;
                    }
                }
            }

            if (mIsEstimateError) {
                mTvPriceValue.setVisibility(View.INVISIBLE);
                mPgbPrice.setVisibility(View.INVISIBLE);
                mImgPriceRefresh.setVisibility(View.VISIBLE);
            } else if (mData.estimatePrice == null) {
                mTvPriceValue.setVisibility(View.VISIBLE);
                mPgbPrice.setVisibility(View.INVISIBLE);
                mImgPriceRefresh.setVisibility(View.INVISIBLE);
                mTvPriceValue.setText(R.string.so_far);
            } else {
                mTvPriceValue.setVisibility(View.VISIBLE);
                mPgbPrice.setVisibility(View.INVISIBLE);
                mImgPriceRefresh.setVisibility(View.INVISIBLE);
                mTvPriceValue.setText(mCurrencyFormat.format(mData.estimatePrice));
            }
            // The field is cleared only if no newer task has replaced this one, so a running
            // request is not forgotten.
            if (mLastEstimateAsyncTask == this) {
                mLastEstimateAsyncTask = null;
            }

            // Redraws the fee row so the fee amount follows the new price, or drops back to the
            // percent alone.
            configFeeViews();
        }
    }
}
