/*
 * Drives the main screen's menu entries for rides, history and support. Trips reach Realm in one
 * of two ways. put writes rows with a chosen user, status and creation time. book creates a trip
 * on the server through the app's own service, assigns driver D1, sets a status, and then saves
 * the details as the app does. list opens a menu entry and returns the shared list view; open taps
 * the first row; next builds the activity a screen started. Texts are compared as strings joined
 * by "|".
 */
package lct.vdispatch.appBase.activities.history;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import io.realm.Realm;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.TestEnv;
import lct.vdispatch.appBase.activities.bookCab.BookCabActivity;
import lct.vdispatch.appBase.activities.feedback.FeedbackActivity;
import lct.vdispatch.appBase.activities.tripDetails.TripDetailsActivity;
import lct.vdispatch.appBase.busServices.AppDataHelper;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.PlexussService;
import lct.vdispatch.appBase.busServices.plexsuss.models.FeedbackCreateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCreateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsRequestModel;
import lct.vdispatch.appBase.dtos.Trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rides, history, trip details, cancel and feedback, through the main screen's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RidesHistoryTest {
    private TestEnv env;
    private BookCabActivity home;

    @Before
    public void setUp() throws Exception {
        env = new TestEnv().signIn().grantLocation().deviceFix(TestEnv.LAT, TestEnv.LON);
        // home is the main screen whose menu each test uses.
        home = env.home();
    }

    @After
    public void tearDown() {
        env.stop();
    }

    @Test
    public void ridesAndHistoryListTheirTrips() throws Exception {
        ListView rides = list(R.id.menuRides);
        View empty = ((View) rides.getParent()).findViewById(R.id.empty);
        // Before any trip exists, the rides list shows its empty view.
        assertEquals(View.VISIBLE, empty.getVisibility());
        // E and F are one and two minutes after the others, so the newest-first order is visible.
        long at = new DateTime(2024, 5, 6, 14, 30).getMillis();
        // Rows for user 7 with statuses 2 and 7 go to rides, and 9, 11 and 12 go to history.
        // Status 6, the user 8 rows and the row with no time show in neither list.
        put(7, 2, at, "A");
        put(7, 7, at, "B");
        put(7, 6, at, "C");
        put(7, 9, at, "D");
        put(7, 11, at + 60000, "E");
        put(7, 12, at + 120000, "F");
        put(8, 4, at, "G");
        put(8, 10, at, "H");
        put(7, 10, null, "I");
        // The list updates after the Realm writes, so its count is awaited.
        TestEnv.waitFor(() -> rides.getCount() == 2);
        assertEquals(View.GONE, empty.getVisibility());
        // At equal times, the later-stored B comes before A.
        assertEquals("14:30 from B|14:30 from A|", rows(rides));
        ListView history = list(R.id.menuHistory);
        // The cancelled statuses 11 and 12 show a third line; D's does not.
        assertEquals("14:32 from F Cancelled|14:31 from E Cancelled|14:30 from D|", rows(history));
        View row = history.getAdapter().getView(0, null, history);
        // The second line of a history row holds the full date.
        assertEquals("Mon, May 6, 2024", text(row, R.id.tvLine2));
    }

    @Test
    public void tapOpensTripDetails() throws Exception {
        book("5th Avenue", 4);
        ListView rides = list(R.id.menuRides);
        View row = rides.getAdapter().getView(0, null, rides);
        TripDetailsActivity details = open(rides);
        // The details time is the row's first line without " from 5th Avenue", then ", " and the
        // row's second line.
        assertEquals(text(row, R.id.tvLine1).replace(" from 5th Avenue", ", ") + text(row, R.id.tvLine2),
                text(details, R.id.tvTime));
        // Status 4 shows "Driver assigned" and the price marked as estimated. The driver lines
        // come from D1, assigned in book.
        assertEquals("From: 5th Avenue|To: JFK Airport|Driver assigned|$42.50 (estimated)|Carlos Diaz|Toyota Camry - T123456C",
                text(details, R.id.tvFrom, R.id.tvTo, R.id.tvStatus, R.id.tvPrice, R.id.tvDriverName, R.id.tvDriverVehicle));
    }

    @Test
    public void cancelFromDetailsMovesTheTripToHistory() throws Exception {
        String id = book("5th Avenue", 4);
        ListView rides = list(R.id.menuRides);
        TripDetailsActivity details = open(rides);
        details.findViewById(R.id.btnCancelTrip).performClick();
        TestEnv.waitFor(() -> home.getString(R.string.the_trip_cancelled).equals(ShadowToast.getTextOfLatestToast()));
        // Both the server's copy and the Realm row end at status 12.
        assertEquals(12, env.server.getTrip(id).status);
        assertEquals(12, stored(id).getStatus());
        assertEquals("Cancelled", text(details, R.id.tvStatus));
        assertEquals(View.GONE, details.findViewById(R.id.btnCancelTrip).getVisibility());
        // The same ListView object refreshes, so the trip leaves rides without the menu being
        // opened again.
        assertEquals(0, rides.getCount());
        assertTrue(rows(list(R.id.menuHistory)).endsWith(" from 5th Avenue Cancelled|"));
    }

    @Test
    public void refusedCancelAndFailedFeedbackShowTheError() throws Exception {
        String id = book("5th Avenue", 4);
        // The server's status changes after the trip was stored with 4, so the cancel is refused
        // while the local row stays at 4.
        env.server.setTripStatus(id, 7);
        ListView rides = list(R.id.menuRides);
        TripDetailsActivity details = open(rides);
        details.findViewById(R.id.btnCancelTrip).performClick();
        waitForError();
        assertEquals(4, stored(id).getStatus());
        assertEquals(1, rides.getCount());

        // Clears the earlier error dialog, so waitForError sees only the one from feedback.
        ShadowAlertDialog.reset();
        click(details, R.string.trip_details_report_issue);
        FeedbackActivity feedback = next(FeedbackActivity.class, details);
        // A blank access token makes the feedback request fail.
        UserService.getInstance().getCurrentUser().access_token = "";
        ((EditText) feedback.findViewById(R.id.edFeedback)).setText("Late");
        click(feedback, R.string.feedback_send);
        waitForError();
        assertFalse(feedback.isFinishing());
        assertEquals(0, env.server.getFeedback().size());
    }

    @Test
    public void reportIssueAndSupportOpenFeedback() throws Exception {
        // Status 10 puts the trip in history, whose first row open taps.
        book("5th Avenue", 10);
        TripDetailsActivity details = open(list(R.id.menuHistory));
        click(details, R.string.trip_details_report_issue);
        assertEquals(home.getString(R.string.feedback_title_issue_report),
                text(next(FeedbackActivity.class, details), R.id.tvScreenTitle));
        // Support opens the same feedback screen, with the support title.
        shadowOf(home).clickMenuItem(R.id.menuSupport);
        assertEquals(home.getString(R.string.feedback_title_support),
                text(next(FeedbackActivity.class, home), R.id.tvScreenTitle));
    }

    @Test
    public void feedbackIsCheckedAndSent() throws Exception {
        String id = book("5th Avenue", 10);
        TripDetailsActivity details = open(list(R.id.menuHistory));
        click(details, R.string.trip_details_report_issue);
        FeedbackActivity feedback = next(FeedbackActivity.class, details);
        EditText ed = feedback.findViewById(R.id.edFeedback);
        // A string of 300 'a' characters.
        String a300 = new String(new char[300]).replace('\0', 'a');
        // A blank text and 301 characters are each refused with a toast, and no request is sent.
        String[][] bad = {{"  ", "Please write your feedback"},
                {a300 + "b", "Feedback must be at most 300 characters"}};
        for (String[] c : bad) {
            ed.setText(c[0]);
            click(feedback, R.string.feedback_send);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, env.server.requestCount("api/feedback/create"));
        // The spaces are trimmed before the check and the send, so exactly the 300 characters go
        // out.
        ed.setText(" " + a300 + " ");
        send(feedback);
        FeedbackCreateRequestModel sent = env.server.getFeedback().get(0);
        assertEquals(a300, sent.text);
        // Feedback opened from trip details carries the trip id and the driver.
        assertEquals(id, sent.trip.id);
        assertEquals("Carlos Diaz", sent.driver.name);

        shadowOf(home).clickMenuItem(R.id.menuSupport);
        FeedbackActivity support = next(FeedbackActivity.class, home);
        click(support, R.string.feedback_call_support);
        Intent dial = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Calling support starts a dial intent for the support number.
        assertEquals("tel:+12125550100", dial.getDataString());
        ((EditText) support.findViewById(R.id.edFeedback)).setText("Hello");
        send(support);
        sent = env.server.getFeedback().get(1);
        assertEquals("Hello", sent.text);
        // Support feedback carries no trip and no driver.
        assertNull(sent.trip);
        assertNull(sent.driver);
    }

    /**
     * A trip booked from the address through the app's service at the stand-in, taken there by
     * driver D1 and moved to the status, then stored as the app stores trip details.
     */
    private String book(String from, int status) throws Exception {
        // The client is built for the signed-in principal, the same way the app builds it.
        PlexussService api = PlexsussServiceFactory.create(UserService.getInstance().getCurrentPrincipal(env.app));
        TripCreateRequestModel rm = new TripCreateRequestModel();
        rm.init(env.app);
        rm.from_address = from;
        rm.from_lat = TestEnv.LAT;
        rm.from_lon = TestEnv.LON;
        rm.to_address = "JFK Airport";
        rm.estimate_price = 42.5;
        // The trip's server id comes from the create response.
        String id = api.tripCreate(rm).execute().body().trip.id;
        env.server.assignDriver(id, "D1");
        env.server.setTripStatus(id, status);
        TripDetailsRequestModel dm = new TripDetailsRequestModel();
        dm.init(env.app);
        dm.id = id;
        // The details response is saved through AppDataHelper, so the Realm row matches what the
        // app itself would store.
        AppDataHelper.saveTripDetailsResponseModel(api.tripDetails(dm).execute().body());
        return id;
    }

    /** A trip stored straight into Realm. */
    private static void put(long userId, int status, Long createdAt, String from) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            // The object id is drawn inside the transaction.
            long objectId = AppDataHelper.newTripObjectId(r);
            Trip trip = r.createObject(Trip.class);
            trip.setObjectId(objectId);
            // The "X" prefix plus the object id keeps server ids unique across rows.
            trip.setId("X" + objectId);
            trip.setUserId(userId);
            trip.setStatus(status);
            trip.setCreatedAt(createdAt);
            trip.setFromAddress(from);
        });
        // Closes the instance opened here.
        realm.close();
    }

    private static Trip stored(String id) {
        return Realm.getDefaultInstance().where(Trip.class).equalTo("id", id).findFirst();
    }

    private ListView list(int menuId) {
        // Runs the main looper after the menu click so the list is shown. Both menus use
        // R.id.listView, so the current list is returned.
        shadowOf(home).clickMenuItem(menuId);
        shadowOf(Looper.getMainLooper()).idle();
        return home.findViewById(R.id.listView);
    }

    /** Each row's first line, and the third one when shown. */
    private static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            sb.append(text(row, R.id.tvLine1));
            // The third line counts only when it is visible.
            if (row.findViewById(R.id.tvLine3).getVisibility() == View.VISIBLE) {
                sb.append(" ").append(text(row, R.id.tvLine3));
            }
            sb.append("|");
        }
        return sb.toString();
    }

    private TripDetailsActivity open(ListView list) {
        // Taps position 0 with a freshly built row view.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return next(TripDetailsActivity.class, home);
    }

    private static <T extends Activity> T next(Class<T> type, Activity from) {
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** The views' texts, joined by "|". */
    private static String text(Object parent, int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
            // Adds a "|" only between texts, never before the first.
            sb.append(sb.length() > 0 ? "|" : "").append(((TextView) view).getText());
        }
        return sb.toString();
    }

    /** Clicks the activity's view that shows the text. */
    private static void click(Activity activity, int textId) {
        ArrayList<View> views = new ArrayList<>();
        // The view is found by its text rather than by id; the first match is clicked.
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    private static void send(FeedbackActivity feedback) throws Exception {
        click(feedback, R.string.feedback_send);
        // Feedback finishes only after the send succeeds, so finishing is awaited before the
        // thank-you toast is checked.
        TestEnv.waitFor(feedback::isFinishing);
        assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
    }

    private void waitForError() throws Exception {
        TestEnv.waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns the message into a string for the comparison; a null message
            // becomes "null" and never matches.
            return dialog != null && home.getString(R.string.something_wrong_try_again_later)
                    .equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
    }
}
