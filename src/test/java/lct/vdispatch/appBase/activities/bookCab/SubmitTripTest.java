/*
 * Exercises SubmitTripActivity reached the way the app reaches it: setUp launches the main screen,
 * picks both places, opens the trip screen through openSubmit, then stores one credit card in
 * Realm. The tests cover the day and time rules, the payment choice and its fee, the notes limit,
 * waiting for a new estimate, a booking stored both locally and on the server, booking with cash
 * disabled, and a failing booking. The pickers' callbacks are called directly through setDay and
 * setTime. Child screens are built from the intents the trip screen started, and their results are
 * handed back by hand.
 */
package lct.vdispatch.appBase.activities.bookCab;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

import io.realm.Realm;

import lct.vdispatch.appBase.CompanyConfig;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.TestEnv;
import lct.vdispatch.appBase.activities.payments.SelectPaymentMethodActivity;
import lct.vdispatch.appBase.activities.submitTrip.SubmitTripActivity;
import lct.vdispatch.appBase.activities.trackingTrip.PulseEffectActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripResponse;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.DateTimeHelper;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static lct.vdispatch.appBase.activities.bookCab.BookCabTest.SEDAN;
import static lct.vdispatch.appBase.activities.bookCab.BookCabTest.TO_LAT;
import static lct.vdispatch.appBase.activities.bookCab.BookCabTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Booking on the trip screen reached from the main screen (Times Square to 2 miles north, Sedan):
 * confirm and book.
 */
@RunWith(RobolectricTestRunner.class)
public class SubmitTripTest {
    /**
     * The label expected, both in the payment list and in the value field, for the card stored in
     * setUp (brand plus last four digits).
     */
    private static final String VISA = "Visa \u2022\u2022\u2022\u2022 4242";
    private TestEnv env;
    private SubmitTripActivity trip;

    @Before
    public void setUp() throws Exception {
        env = new TestEnv().signIn().grantLocation().deviceFix(TestEnv.LAT, TestEnv.LON);
        ActivityController<BookCabActivity> main = BookCabTest.launch();
        BookCabTest.pickBoth(main.get());
        trip = BookCabTest.openSubmit(main);
        // The card is written after the trip screen opens. The payment screen, built later from
        // its intent, still lists it.
        Realm.getDefaultInstance().executeTransaction(r -> {
            CreditCard card = r.createObject(CreditCard.class);
            card.setObjectId(9);
            card.setBrand("Visa");
            card.setLast4("4242");
        });
    }

    @After
    public void tearDown() {
        env.stop();
    }

    @Test
    public void confirmKeepsTheTimeRulesPaymentNotesAndPrice() throws Exception {
        trip.findViewById(R.id.lyDay).performClick();
        trip.findViewById(R.id.lyTime).performClick();
        // The clicks add both picker dialogs as fragments. Pending transactions are run so the
        // lookups by tag find them.
        trip.getFragmentManager().executePendingTransactions();
        DatePickerDialog dpd = (DatePickerDialog) trip.getFragmentManager().findFragmentByTag("DatePickerDialog");
        TimePickerDialog tpd = (TimePickerDialog) trip.getFragmentManager().findFragmentByTag("TimePickerDialog");
        assertTrue(dpd.isAdded() && tpd.isAdded());

        // A later day needs a time; any time of it is kept.
        Calendar day = Calendar.getInstance();
        // A later day with no time yet: the time field shows "?" and submit is refused with the
        // time-missing toast.
        day.add(Calendar.DAY_OF_MONTH, 1);
        setDay(dpd, day);
        assertEquals(DateTimeHelper.getDateFormatterForDisplay().print(LocalDate.fromCalendarFields(day)), text(trip, R.id.tvDayValue));
        assertEquals("?", text(trip, R.id.tvTimeValue));
        submit(R.string.submit_trip_time_missing);
        // A time only 5 minutes ahead is accepted on a later day and shown formatted.
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 5);
        setTime(tpd, soon, shown(soon));
        // Back to today, the same time is too soon: now.
        setDay(dpd, Calendar.getInstance());
        assertEquals(trip.getString(R.string.today), text(trip, R.id.tvDayValue));
        assertEquals(trip.getString(R.string.now), text(trip, R.id.tvTimeValue));
        // 30 minutes ahead is shown as the time while still today. Near midnight, for example at
        // 23:45, it becomes 00:15 on the next day of the year, so the screen shows "now" instead.
        Calendar later = Calendar.getInstance();
        later.add(Calendar.MINUTE, 30);
        boolean today = later.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        setTime(tpd, later, today ? shown(later) : trip.getString(R.string.now));

        // Cash, or the stored card with the booking fee of its price.
        trip.findViewById(R.id.lyPaymentMethod).performClick();
        // Cash is listed first and the card second; pay picks the last entry, the card.
        pay(shadowOf(trip).getNextStartedActivity(), trip.getString(R.string.cash), VISA);
        // The value field ends with a space after the card label.
        assertEquals(VISA + " ", text(trip, R.id.tvPaymentMethodValue));
        // 3.5% of $8.01
        assertEquals("+3.5% booking fee: $0.28", text(trip, R.id.tvFeeValue));

        ((TextView) trip.findViewById(R.id.etNotes)).setText("x".repeat(201));
        // A 201-character note is refused with the notes-too-long toast.
        submit(R.string.submit_trip_notes_so_long);

        // A new destination is being priced.
        BookCabTest.pick(trip, R.id.etTo, "Central Park North", TO_LAT, TestEnv.LON);
        // The notes are still 201 characters, yet the dialog asking to wait for the estimate is
        // what appears, because the re-picked destination has not been priced yet.
        trip.findViewById(R.id.btnSubmit).performClick();
        assertEquals(trip.getString(R.string.submit_trip_wait_for_estimate_price),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void bookStoresTheTripAndOpensTheSearchingScreen() throws Exception {
        ((TextView) trip.findViewById(R.id.etNotes)).setText("Gate 4");
        trip.findViewById(R.id.btnSubmit).performClick();
        // peekNextStartedActivity waits without consuming the intent; getNextStartedActivity then
        // takes it.
        TestEnv.waitFor(() -> shadowOf(trip).peekNextStartedActivity() != null);
        Intent next = shadowOf(trip).getNextStartedActivity();
        assertEquals(PulseEffectActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(trip.isFinishing());

        // The trip is found by the objectId extra passed to the searching screen. -1 is only a
        // default, for when the extra is absent.
        Trip stored = Realm.getDefaultInstance().where(Trip.class)
                .equalTo("objectId", next.getLongExtra("objectId", -1)).findFirst();
        // The server's copy is looked up by the trip's server id, to compare status and price.
        TripResponse sent = env.server.getTrip(stored.getId());
        assertEquals(TestEnv.USER_ID, stored.getUserId());
        assertEquals(sent.status, stored.getStatus());
        assertEquals("Times Square", stored.getFromAddress());
        assertEquals("Central Park North", stored.getToAddress());
        assertEquals(TO_LAT, stored.getToLat(), 0);
        // The price is stored as a number whose text, behind a "$", equals the Sedan fare.
        assertEquals(SEDAN, "$" + stored.getEstimatePrice());
        assertEquals(stored.getEstimatePrice(), sent.estimate_price);
        assertEquals(Integer.valueOf(1), stored.getVehicleTypeId());
        // With no payment chosen, the booking is made in cash.
        assertEquals("cash", stored.getPaymentMethod());
        // The notes go to the server only; the trip's comment is the server's.
        assertNull(stored.getComment());

        // The searching screen, built from the same intent, shows the pickup of the stored trip.
        PulseEffectActivity pulse = Robolectric.buildActivity(PulseEffectActivity.class, next).setup().get();
        assertEquals("Times Square", text(pulse, R.id.tvFromAddress));
    }

    @Test
    public void withoutCashACardIsNeededAndADeletedCardIsDropped() throws Exception {
        SettingsResponse settings = UserService.getInstance().getSettings();
        // The settings are saved before submit, so the trip screen sees cash as disabled and asks
        // for a payment method.
        settings.cash_disabled = true;
        UserService.getInstance().saveSettings(settings);
        trip.findViewById(R.id.btnSubmit).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(trip.getString(R.string.please_select_payment_method), text(ask.getWindow().getDecorView(), android.R.id.message));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the payment screen started by the dialog's button is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // With cash disabled, only the card is listed.
        pay(shadowOf(trip).getNextStartedActivity(), VISA);
        // Picking the card shows the booking fee row.
        assertEquals(View.VISIBLE, trip.findViewById(R.id.lyFee).getVisibility());

        // The card is deleted while the payment screen is open, which is then left.
        Realm.getDefaultInstance().executeTransaction(r -> r.delete(CreditCard.class));
        trip.findViewById(R.id.lyPaymentMethod).performClick();
        // Cancelling the payment screen leaves the trip screen to re-check its card; the deleted
        // card clears the value and hides the fee.
        shadowOf(trip).receiveResult(shadowOf(trip).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("", text(trip, R.id.tvPaymentMethodValue));
        assertEquals(View.GONE, trip.findViewById(R.id.lyFee).getVisibility());
    }

    @Test
    public void failedBookingShowsAnErrorAndStoresNothing() throws Exception {
        // BASE_URL_COMPANY is static, so the booking request sent by submit fails.
        CompanyConfig.BASE_URL_COMPANY = "http://127.0.0.1:1/";
        trip.findViewById(R.id.btnSubmit).performClick();
        String error = trip.getString(R.string.something_wrong_try_again_later);
        TestEnv.waitFor(() -> error.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // A failed booking writes no Trip row, and the screen stays open.
        assertEquals(0, Realm.getDefaultInstance().where(Trip.class).count());
        assertFalse(trip.isFinishing());
    }

    /** Checks the listed payment methods and picks the last one. */
    private void pay(Intent started, String... names) {
        // Checks the count and order of the listed methods, clicks the last one, then hands this
        // screen's result back to the trip screen with the intent that started it.
        SelectPaymentMethodActivity pay = Robolectric.buildActivity(SelectPaymentMethodActivity.class, started).setup().get();
        ListView methods = pay.findViewById(R.id.listView);
        assertEquals(names.length, methods.getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], methods.getItemAtPosition(i));
        }
        methods.performItemClick(null, names.length - 1, 0);
        shadowOf(trip).receiveResult(started, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
    }

    private void submit(int toast) {
        trip.findViewById(R.id.btnSubmit).performClick();
        assertEquals(trip.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    private void setDay(DatePickerDialog dpd, Calendar day) {
        // Calls the screen's listener as the dialog would. Calendar months are 0-based, and that
        // value is passed unchanged.
        trip.onDateSet(dpd, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    }

    private void setTime(TimePickerDialog tpd, Calendar time, String expected) {
        // Seconds are always 0; the expected text is checked at once.
        trip.onTimeSet(tpd, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), 0);
        assertEquals(expected, text(trip, R.id.tvTimeValue));
    }

    private static String shown(Calendar time) {
        // Formats hours and minutes with the app's display formatter, as the time field does.
        return DateTimeHelper.getTimeFormatterForDisplay().print(new LocalTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)));
    }
}
